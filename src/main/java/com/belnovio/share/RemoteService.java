package com.belnovio.share;

import com.belnovio.scd.Setting;

import java.net.Inet4Address;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

/**
 * A peer device that shares files with this one, found by Bonjour, announced by an access point
 * or known from its own requests.
 */
public class RemoteService {
	/**
	 * An access-point service is probed every 30 s; it counts as expired after three missed probes.
	 */
	private final static long EXPIRED_INTERVAL = 90 * 1000;
	
	private String _name;
	private String _nick;
	private String _ip = "";
	private int _port;
	private String _token;
	private boolean _connected;
	private boolean _offline;
	private String _deviceType;
	private String _version;
	private long _refreshTime;
	
	public RemoteService()
	{
		_refreshTime = System.currentTimeMillis();
	}
	
	/**
	 * Takes the name of the event and the first IPv4 address and port of its info. An event for a
	 * service JmDNS already holds has no address; its JmDNS resolves it. An unresolved service
	 * leaves the IP empty and the port 0.
	 */
	public RemoteService(ServiceEvent event)
	{
		this();
		if(event == null)
			return;
		_name = event.getName();
		ServiceInfo info = event.getInfo();
		if((info == null || info.getInet4Addresses().length == 0) && event.getDNS() != null)
			info = event.getDNS().getServiceInfo(event.getType(), event.getName());
		if(info != null)
		{
			Inet4Address[] addresses = info.getInet4Addresses();
			if(addresses != null && addresses.length > 0 && addresses[0] != null)
				_ip = addresses[0].getHostAddress();
			_port = info.getPort();
		}
	}
	
	/**
	 * The name this device announces and sends to its peers: the share name of the settings.
	 */
	public static String getServiceName()
	{
		return Setting.getShareName();
	}
	
	public String getId()
	{
		return _name;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	/**
	 * The nick name the peer reports in its info; null while unknown.
	 */
	public String getNick()
	{
		return _nick;
	}
	
	public void setNick(String nick)
	{
		_nick = nick;
	}
	
	public String getIP()
	{
		return _ip;
	}
	
	/**
	 * Accepts a bare address or the text of InetAddress.toString() ("host/1.2.3.4" or
	 * "/1.2.3.4") and keeps only the address.
	 */
	public void setIP(String ip)
	{
		if(ip == null)
		{
			_ip = "";
			return;
		}
		int pos = ip.lastIndexOf('/');
		_ip = pos > -1 ? ip.substring(pos + 1) : ip;
	}
	
	public int getPort()
	{
		return _port;
	}
	
	public void setPort(int port)
	{
		_port = port;
	}
	
	public String getToken()
	{
		return _token;
	}
	
	public void setToken(String token)
	{
		_token = token;
	}
	
	public boolean getConnected()
	{
		return _connected;
	}
	
	public void setConnected(boolean connected)
	{
		_connected = connected;
	}
	
	public boolean getOffline()
	{
		return _offline;
	}
	
	public void setOffline(boolean offline)
	{
		_offline = offline;
	}
	
	/**
	 * "iPad", "iPhone" or "Android" as the peer reports it; null while unknown.
	 */
	public String getDeviceType()
	{
		return _deviceType;
	}
	
	public void setDeviceType(String deviceType)
	{
		_deviceType = deviceType;
	}
	
	public void setVersion(String version)
	{
		_version = version;
	}
	
	/**
	 * True once no announcement has refreshed this service for longer than three probe periods.
	 */
	public boolean isExpired()
	{
		return System.currentTimeMillis() - _refreshTime > EXPIRED_INTERVAL;
	}
	
	public void resetExpired()
	{
		_refreshTime = System.currentTimeMillis();
	}
}
