/*
 * Runs HttpRequestTask through a TaskPool against an HttpServer on a free loopback port and
 * records every status the task reports, together with the thread that reported it. A successful
 * GET must report LOADING then COMPLETED on a QueueWorker, send the request headers, and expose
 * the answer's headers and body. A refused connection or a 404 must give three LOADING/ERROR
 * rounds, leave the error on the task and let the task start again. With no active network the
 * task must report NETWORK_NOT_AVAILABLE alone and send nothing.
 */
package com.dradara.hz.p.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
	private HttpServer server;
	/**
	 * The server's handler threads add to this list while the test thread reads it, so it is
	 * synchronized.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port, so tests read the real one from
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Records method, URI and the X-Client header, then answers 200 with the body "payload"
		// and a "Served: yes" header.
		server.createContext("/data", x -> {
			seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Client"));
			byte[] body = "payload".getBytes("UTF-8");
			x.getResponseHeaders().add("Served", "yes");
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/missing", x -> {
			seen.add(x.getRequestMethod() + " " + x.getRequestURI());
			// A length of -1 sends the 404 with no body.
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Submits the task to a pool and collects each status the listener hears, with its thread, until its worker ends. */
	private static List<Integer> submit(HttpRequestTask task, List<Thread> threads) throws InterruptedException {
		// The listener runs on the worker thread, so the list it fills is synchronized.
		List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
		CountDownLatch done = new CountDownLatch(1);
		task.setListener((t, status) -> {
			statuses.add(status);
			threads.add(Thread.currentThread());
			// Any status other than LOADING releases the wait. When a task retries, the first
			// ERROR already releases it, before the later rounds have run.
			if (status != BaseTask.STATUS_LOADING)
				done.countDown();
		});
		new TaskPool().submit(task);
		assertTrue("no final status", done.await(20, TimeUnit.SECONDS));
		// Joining the thread that reported the first status waits for the remaining retries. For
		// example, after LOADING, ERROR the two further LOADING/ERROR pairs are recorded before
		// the list is returned.
		threads.get(0).join(20000);
		return statuses;
	}

	@Test
	public void getRunsOnAQueueWorkerWithTheRequestHeaders() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RequestBuilder request = new RequestBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/data");
		request.addHeader("X-Client", "player");
		HttpRequestTask task = new HttpRequestTask(context, request);
		List<Thread> threads = new ArrayList<>();
		List<Integer> statuses = submit(task, threads);

		assertEquals(List.of(BaseTask.STATUS_LOADING, BaseTask.STATUS_COMPLETED), statuses);
		// Index 1 is the thread that reported COMPLETED; it must be a QueueWorker and not the test
		// thread.
		assertTrue(threads.get(1) instanceof QueueWorker);
		assertNotSame(Thread.currentThread(), threads.get(1));
		// Exactly one request reached the server, and it carried the added X-Client header.
		assertEquals(List.of("GET /data player"), seen);
		// The task exposes the answer's headers, and its stream yields the body.
		assertEquals("yes", task.getHeaders().get("Served"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = task.getStream()) {
			in.transferTo(body);
		}
		assertEquals("payload", body.toString("UTF-8"));
	}

	@Test
	public void unreachableServerOrErrorAnswerGivesErrorAfterRetriesAndNoNetworkGivesNotAvailable() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		int closed;
		// Binding to port 0 and closing the socket at once leaves a port with nothing listening,
		// so connecting to it is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		HttpRequestTask task = new HttpRequestTask(context, new RequestBuilder("http://127.0.0.1:" + closed + "/data"));
		// Three tries, each reported as LOADING followed by ERROR.
		List<Integer> tries = List.of(BaseTask.STATUS_LOADING, BaseTask.STATUS_ERROR,
				BaseTask.STATUS_LOADING, BaseTask.STATUS_ERROR, BaseTask.STATUS_LOADING, BaseTask.STATUS_ERROR);
		assertEquals(tries, submit(task, new ArrayList<Thread>()));
		// A refused connection leaves an IOException as the task's error; the message shows the
		// actual error if the check fails.
		assertTrue(String.valueOf(task.getError()), task.getError() instanceof IOException);
		// After giving up, the task can be started again.
		assertTrue(task.canStart());

		task = new HttpRequestTask(context, new RequestBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/missing"));
		assertEquals(tries, submit(task, new ArrayList<Thread>()));
		// The server saw one GET per try, three in all, and the error carries the 404 status.
		assertEquals(List.of("GET /missing", "GET /missing", "GET /missing"), seen);
		assertEquals(404, ((HttpResponseException)task.getError()).getStatusCode());
		assertTrue(task.canStart());
		// Clearing the list lets the no-network case prove that no request is sent at all.
		seen.clear();

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the task ends at once with NETWORK_NOT_AVAILABLE, as its only
		// status.
		shadowOf(cm).setActiveNetworkInfo(null);
		task = new HttpRequestTask(context, new RequestBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/data"));
		assertEquals(List.of(BaseTask.STATUS_NETWORK_NOT_AVAILABLE), submit(task, new ArrayList<Thread>()));
		assertEquals(List.of(), seen);
	}
}
