package com.dradara.hz.p.request;

/**
 * An HTTP proxy: host name and port.
 */
public class ProxyHost
{
	private final String host;
	
	private final int port;
	
	public ProxyHost(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return port;
	}
}
