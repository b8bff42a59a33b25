package com.belnovio.ftpserver;

/**
 * Settings of the receiving FTP server, set before FTPServerService starts.
 */
public class Defaults {
	/**
	 * The folder the anonymous FTP user is rooted at: the incoming folder of the share;
	 * null until the share sets it.
	 */
	public static String chrootDir;
}
