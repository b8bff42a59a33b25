package com.belnovio.ftpclient;

/**
 * A refusal of the FTP server, such as a failed login or a rejected transfer command; the message
 * holds the server's reply. Network failures come as IOException instead.
 */
public class FTPException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public FTPException(String message)
	{
		super(message);
	}
}
