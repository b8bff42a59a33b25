package com.belnovio.scd;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Plain HTTP calls over HttpURLConnection. The async calls run on a pool of daemon threads and
 * report there, never on the UI thread. Header names reach callers in lower case.
 */
public class HttpRequest {
	private final static int CONNECT_TIMEOUT = 10000;
	private final static int READ_TIMEOUT = 30000;

	/**
	 * onComplete gets every HTTP answer, error codes included (their body is the error body);
	 * onError gets connection and I/O failures.
	 */
	public interface OnRequestComplete {
		void onComplete(int httpCode, Map<String, List<String>> headers, byte[] buffer);
		void onError(Exception e);
	}

	private final static ExecutorService _executor = Executors.newCachedThreadPool(new ThreadFactory() {
		private int _count = 0;
		@Override
		public synchronized Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "HttpRequest-" + (++_count));
			thread.setDaemon(true);
			return thread;
		}
	});

	/** One finished exchange. */
	private static class Response {
		int code;
		Map<String, List<String>> headers;
		byte[] body;
	}

	/**
	 * Blocking GET of a JSON object. Returns null when the request fails, the answer is not 2xx
	 * or the body is empty; a body that is not a JSON object throws JSONException.
	 */
	public static JSONObject httpRequestJSONObject(String url) throws JSONException
	{
		Response response;
		try
		{
			response = request(url, null);
		}
		catch (Exception e)
		{
			Utility.LogW("HttpRequest", "GET " + url + " failed: " + e);
			return null;
		}
		if (response.code < 200 || response.code >= 300 || response.body == null)
			return null;
		String text;
		try
		{
			text = new String(response.body, "UTF-8").trim();
		}
		catch (IOException e)
		{
			return null;
		}
		if (text.length() == 0)
			return null;
		return new JSONObject(text);
	}

	/**
	 * GET whose answer is ignored (fire and forget).
	 */
	public static void asyncGet(final String url)
	{
		_executor.execute(new Runnable() {
			public void run()
			{
				try
				{
					request(url, null);
				}
				catch (Exception e)
				{
					Utility.LogW("HttpRequest", "GET " + url + " failed: " + e);
				}
			}
		});
	}

	/**
	 * GET when body is null, otherwise POST of the raw bytes; the callback (may be null) runs on
	 * the worker thread.
	 */
	public static void asyncRequest(final String url, final byte[] body, final OnRequestComplete callback)
	{
		_executor.execute(new Runnable() {
			public void run()
			{
				Response response;
				try
				{
					response = request(url, body);
				}
				catch (Exception e)
				{
					Utility.LogW("HttpRequest", "request " + url + " failed: " + e);
					if (callback != null)
						callback.onError(e);
					return;
				}
				if (callback == null)
					return;
				callback.onComplete(response.code, response.headers, response.body);
			}
		});
	}

	private static Response request(String url, byte[] body) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setUseCaches(false);
			if (body != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = connection.getOutputStream();
				try
				{
					out.write(body);
				}
				finally
				{
					out.close();
				}
			}
			else
			{
				connection.setRequestMethod("GET");
			}
			Response response = new Response();
			response.code = connection.getResponseCode();
			response.headers = lowerCaseHeaders(connection.getHeaderFields());
			InputStream in;
			try
			{
				in = connection.getInputStream();
			}
			catch (IOException e)
			{
				in = connection.getErrorStream();
			}
			response.body = readAll(in);
			return response;
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** Copies the header map with lower-case names, dropping the status line's null name. */
	private static Map<String, List<String>> lowerCaseHeaders(Map<String, List<String>> fields)
	{
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		if (fields == null)
			return headers;
		for (Map.Entry<String, List<String>> entry : fields.entrySet())
		{
			if (entry.getKey() == null || entry.getValue() == null)
				continue;
			String key = entry.getKey().toLowerCase(Locale.US);
			List<String> values = headers.get(key);
			if (values == null)
			{
				values = new ArrayList<String>();
				headers.put(key, values);
			}
			values.addAll(entry.getValue());
		}
		return headers;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		if (in == null)
			return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		}
		finally
		{
			in.close();
		}
		return out.toByteArray();
	}
}
