/*
 * Holds the shared state of one network request: the RequestBuilder, status code, response stream,
 * headers and last error, while subclasses do the work in execute and cancel. Status changes go
 * through setStatus, which tells the registered TaskListener only when the value differs from the
 * current one. canStart lets a task run again when it is new, failed, or found no network.
 * getProxy and isNetworkAvailable ask the system ConnectivityManager, so the Context must be able
 * to supply that service.
 */
package com.dradara.hz.p.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.strings.EncodedStrings;

import java.io.InputStream;
import java.util.Map;

public abstract class BaseTask
{
	/**
	 * Also the status HttpRequestTask.cancel leaves behind, so a cancelled task counts as
	 * restartable.
	 */
	public final static int STATUS_ERROR = -3;
	
	public final static int STATUS_NOT_LOAD = -1;
	
	/** 正在下载 */
	public final static int STATUS_LOADING = -2;
	
	/** 网络不可用 */
	public final static int STATUS_NETWORK_NOT_AVAILABLE = -4;
	
	/** 下载完成 */
	public final static int STATUS_COMPLETED = 200;

	protected Context context;
    
	/** 请求 */
	private RequestBuilder request;
	
	/** 代理 */
	private ProxyHost proxy;
	
	/** 超时时间 */
	private float timeout;
	
	/** 请求返回的数据流 */
	private InputStream stream;
	
	/** 请求返回的消息头 */
	private Map headers;
	
	/** 状态 */
	private int status;

	/** 请求返回的错误 */
	private Exception error;
	
	/** 状态发生变化时的回调函数 */
	private TaskListener listener;
	
	public BaseTask(Context context, RequestBuilder request)
	{
		this.context = context;
		this.request = request;
		status = STATUS_NOT_LOAD;
		timeout = 30;	// 默认30秒
	}

	protected void setStatus(int status)
	{
		// Setting the same status twice is ignored, so a listener sees each transition once.
		if (status != this.status)
		{
			this.status = status;
			if (listener != null)
				listener.onStatusChanged(this, status);
		}
	}
	
	public void setListener(TaskListener listener)
	{
		this.listener = listener;
	}

	protected void setStream(InputStream stream)
	{
		this.stream = stream;
	}

	protected void setError(Exception error)
	{
		this.error = error;
	}

	protected void setHeaders(Map headers)
	{
		this.headers = headers;
	}

	public abstract boolean execute();
	
	public abstract void cancel();
	
	/**
	 * 是否能够开始执行
	 * 
	 * @return 是否能够开始执行
	 */
	public boolean canStart()
	{
		// LOADING and COMPLETED fall through to false, so a finished task cannot run again until
		// its status is reset, as TaskPool.submit and reset do.
		switch (status)
		{
		case STATUS_NOT_LOAD:
		case STATUS_NETWORK_NOT_AVAILABLE:
		case STATUS_ERROR:
			return true;
		}
		return false;
	}

	/**
	 * 获取请求
	 * 
	 * @return 请求
	 */
	public RequestBuilder getRequest()
	{
		return request;
	}
	
	/**
	 * 停止正在执行的请求，还原请求状态
	 */
	public void reset()
	{
		// cancel runs first while the old status still decides whether there is anything to stop.
		// The status is then written directly rather than through setStatus, so the listener is
		// not told about the return to STATUS_NOT_LOAD.
		cancel();
		status = STATUS_NOT_LOAD;
	}
	
	/**
	 * 获取请求得到的返回流
	 * 
	 * @return 请求得到的返回流
	 */
	public InputStream getStream()
	{
		return stream;
	}

	/**
	 * 获取请求得到的返回消息头
	 * 
	 * @return 请求得到的返回消息头
	 */
	public Map getHeaders()
	{
		return headers;
	}

	/**
	 * 获取请求的状态
	 * 
	 * @return 请求的状态
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * 获取请求得到的错误
	 * 
	 * @return 请求得到的错误
	 */
	public Exception getError()
	{
		return error;
	}

	/**
	 * 获取超时时间
	 * 
	 * @return 超时时间
	 */
	public float getTimeout()
	{
		// Seconds; HttpRequestTask converts this to milliseconds for both the socket and the
		// connect timeout.
		return timeout;
	}

	/**
	 * 获取代理
	 * 
	 * @return 代理
	 */
	public ProxyHost getProxy()
	{
		// A matching proxy is returned without being stored in the field, so each call repeats the
		// lookup. No active network, no matching access point name, or any exception leaves the
		// result null, meaning a direct connection.
		if (proxy == null)
		{
			try
			{
				ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				if (info != null)
				{
					String extra = info.getExtraInfo();
					// These names are compared case-sensitively; the single name in the next
					// branch is matched ignoring case, and both branches use port 80.
					if ((EncodedStrings.text090.equals(extra) == true) || (EncodedStrings.text095.equals(extra) == true) ||
							(EncodedStrings.text090.equals(extra) == true) || (EncodedStrings.text096.equals(extra) == true))
					{
						return new ProxyHost(EncodedStrings.text091, 80);
					}
					else if (EncodedStrings.text092.equalsIgnoreCase(extra) == true)
					{
						return new ProxyHost(EncodedStrings.text093, 80);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		return proxy;
	}
	
	public boolean isNetworkAvailable()
	{
		try
		{
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network info means offline. If the service lookup throws, the network is
			// assumed available so the request is still tried.
			return manager.getActiveNetworkInfo() != null;
		}
		catch (Exception e)
		{
			return true;
		}
	}
}
