/*
 * Runs a RequestBuilder synchronously on the calling thread with Apache HttpClient and moves the
 * task through the BaseTask statuses. execute checks canStart and the network, builds a fresh
 * client with timeouts and an optional carrier proxy, then sends a GET with the query appended or
 * a POST with the encoded parameters as its body. Response headers and the body stream are stored.
 * A 2xx code completes the task; any other code, or an exception, records the error and sets
 * STATUS_ERROR. cancel shuts down the client's connection manager and clears the stored results.
 */
package com.dradara.hz.p.request;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class HttpRequestTask extends BaseTask
{
	private HttpClient client;

	public HttpRequestTask(Context context, RequestBuilder request)
	{
		super(context, request);
	}
	
	@Override
	public boolean execute()
	{
		if (canStart() == false)
			return false;
		
		if (isNetworkAvailable() == false)
		{
			setStatus(STATUS_NETWORK_NOT_AVAILABLE);
			return false;
		}
		
		// The old error is cleared before the switch to LOADING, so a listener reacting to LOADING
		// does not see a stale error.
		setError(null);
		setStatus(STATUS_LOADING);
		client = new DefaultHttpClient();
		float timeout = getTimeout();
		if (timeout > 0)
		{
			// With the default timeout, 30 seconds becomes 30000 ms here and in the connect
			// timeout below.
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, (int)(timeout * 1000));
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, (int)(timeout * 1000));
		}
		
		ProxyHost proxy = getProxy();
		if (proxy != null)
		{
			HttpHost host = new HttpHost(proxy.getHost(), proxy.getPort(), "http");
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
		}
		
		HttpUriRequest req;
		RequestBuilder request = getRequest();
		// Only the GET constant takes this branch. Any other method value is sent as a POST.
		if (request.getMethod() == RequestBuilder.GET)
		{
			req = new HttpGet(request.toString());
		}
		else
		{
			HttpPost post = new HttpPost(request.getUrl());
			try
			{
				// If the encoding is not supported, the trace is printed and the POST goes out
				// with no body.
				post.setEntity(new StringEntity(request.getEncodedParams()));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			req = post;
		}
		
		Map headers = request.getHeaders();
		for (Object key : headers.keySet())
		{
			req.addHeader((String)key, headers.get(key).toString());
		}
		
		try
		{
			HttpResponse response = client.execute(req);
			int statusCode = response.getStatusLine().getStatusCode();
			Map responseHeaders = new HashMap();
			for (Header header : response.getAllHeaders())
			{
				responseHeaders.put(header.getName(), header.getValue());
			}
			setHeaders(responseHeaders);
			// The body stream is stored even for non-2xx answers, so error bodies stay readable
			// through getStream.
			setStream(response.getEntity().getContent());
			String code = statusCode + "";
			// Only the first digit of the decimal code is checked. For example, 200 or 204
			// complete the task, while 304 or 404 produce an HttpResponseException with the reason
			// phrase.
			if (code.startsWith("2"))
			{
				setStatus(STATUS_COMPLETED);
				return true;
			}
			setError(new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase()));
			setStatus(STATUS_ERROR);
		}
		catch (Exception e)
		{
			setError(e);
			setStatus(STATUS_ERROR);
		}
		
		return false;
	}
	
	@Override
	public void cancel()
	{
		// A task that is new, failed or offline has nothing to stop. A completed task is not
		// skipped: its stream and headers are dropped and it becomes STATUS_ERROR, which lets it
		// run again.
		if (canStart() == true)
			return;
		
		if (client != null)
		{
			client.getConnectionManager().shutdown();
		}
		
		setHeaders(null);
		setStream(null);
		setError(null);
		setStatus(STATUS_ERROR);
	}
}
