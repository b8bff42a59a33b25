package com.belnovio.ftpserver;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address helpers for the Wi-Fi values of the platform.
 */
public class Util {
	/**
	 * Turns an IPv4 address packed the WifiManager way, lowest byte first, into an address. For
	 * example, 0x0101A8C0 becomes 192.168.1.1. Null only if the bytes cannot form an address.
	 */
	public static InetAddress intToInet(int value)
	{
		byte[] bytes = new byte[4];
		for(int i = 0; i < 4; i++)
		{
			bytes[i] = (byte)((value >> (i * 8)) & 0xff);
		}
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
