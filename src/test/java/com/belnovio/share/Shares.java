package com.belnovio.share;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belnovio.scd.HttpRequest;
import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.Setting;
import com.belnovio.scd.host.Phone;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** What the sharing tests share: waiting on the phone, and a peer phone on the loopback. */
final class Shares {
	/** Runs the phone (and the services it starts) until the condition holds or time runs out. */
	static boolean until(Phone phone, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		do {
			phone.run(100);
			phone.services();
			if (condition.getAsBoolean())
				return true;
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/**
	 * From now on, the first exception that an answer's callback of the app's HTTP requests lets
	 * through (which on a phone ends the app); null while there is none.
	 */
	static AtomicReference<Throwable> crashes() {
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			if (thread.getName().startsWith("HttpRequest-"))
				crash.compareAndSet(null, e);
		});
		return crash;
	}

	/** A button of the dialog that names the given text, once it is shown. */
	static View button(Phone phone, String text, int id) {
		assertTrue(text, until(phone, 5000, () -> Phone.dialog() != null && Phone.texts(Phone.dialog().getWindow().getDecorView()).toString().contains(text)));
		return Phone.dialog().findViewById(id);
	}

	/** Starts the main list with sharing on, on the loopback's Wi-Fi. */
	static MReliPlayerActivity start(Phone phone) {
		Phone.wifi(true);
		Phone.space(1L << 30);
		MReliPlayerActivity main = phone.start(MReliPlayerActivity.class, null);
		phone.run(1500);
		phone.back();
		Setting.setIsOpenShare(true);
		assertTrue(until(phone, 10000, () -> ShareHelper.getInstance().isStarted()));
		return main;
	}

	/** The peer asks to connect and the user agrees; the app's token comes back. */
	static String connect(Phone phone, Peer peer) throws Exception {
		peer.send("_moli_connection?name=Peer&port=" + peer.port() + "&token=" + peer.token, null);
		button(phone, "Peer", R.id.DialogButton1).performClick();
		return peer.next(phone, "_moli_connection_answer", 5000).get("_token");
	}

	/**
	 * The other phone: its share server (on its own port, as the app's 8070 is taken on this
	 * machine) records each request and answers with the headers set for that request's name;
	 * it sends its requests to the app with the app's own HttpRequest.
	 */
	static final class Peer implements AutoCloseable {
		final HttpServer server;
		final String token = "peer-token";
		final Map<String, Map<String, String>> answers = new ConcurrentHashMap<>();
		final Map<String, String> texts = new ConcurrentHashMap<>();
		private final LinkedBlockingQueue<String> _requests = new LinkedBlockingQueue<>();
		final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
		/** How long the answer to a request of that name takes, as a slow phone on Wi-Fi would. */
		final Map<String, Long> delays = new ConcurrentHashMap<>();

		Peer() throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", (HttpExchange ex) -> {
				String name = ex.getRequestURI().getPath().substring(1);
				byte[] body = ex.getRequestBody().readAllBytes();
				if (body.length > 0)
					bodies.put(name, body); // the last body sent with a request of that name
				_requests.add(name + "?" + ex.getRequestURI().getRawQuery());
				try {
					Thread.sleep(delays.getOrDefault(name, 0L));
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				answers.getOrDefault(name, Map.of()).forEach((k, v) -> ex.getResponseHeaders().add(k, v));
				byte[] text = texts.getOrDefault(name, "").getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, text.length == 0 ? -1 : text.length);
				ex.getResponseBody().write(text);
				ex.close();
			});
			server.start();
		}

		int port() {
			return server.getAddress().getPort();
		}

		/** The parameters of the next request of that name the app sends here, null if none comes. */
		Map<String, String> next(Phone phone, String name, long millis) {
			String[] found = new String[1];
			until(phone, millis, () -> {
				for (String r; (r = _requests.poll()) != null; )
					if (r.startsWith(name + "?"))
						return (found[0] = r) != null;
				return false;
			});
			return found[0] == null ? null : params(found[0].substring(name.length() + 1));
		}

		/** Sends a request to the app's share server; the answer's headers come back. */
		Map<String, List<String>> send(String nameAndQuery, byte[] body) throws Exception {
			CompletableFuture<Map<String, List<String>>> done = new CompletableFuture<>();
			HttpRequest.asyncRequest("http://127.0.0.1:" + ShareHelper.HTTPSERVER_PORT + "/" + nameAndQuery, body, new HttpRequest.OnRequestComplete() {
				public void onComplete(int code, Map<String, List<String>> headers, byte[] buffer) {
					done.complete(headers);
				}
				public void onError(Exception e) {
					done.completeExceptionally(e);
				}
			});
			return done.get(20, TimeUnit.SECONDS);
		}

		static Map<String, String> params(String query) {
			Map<String, String> out = new HashMap<>();
			for (String pair : query.split("&"))
				if (pair.indexOf('=') > 0)
					out.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			return out;
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}
}
