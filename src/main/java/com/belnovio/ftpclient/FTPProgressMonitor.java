package com.belnovio.ftpclient;

/**
 * Told about the progress of an upload by FTPClient.put.
 */
public interface FTPProgressMonitor {
	/**
	 * The bytes sent so far by the current put, counted from its start.
	 */
	void bytesTransferred(long cumulative);
	
	/**
	 * The current put has sent all its data and the server has confirmed it.
	 */
	void fileUploadFinish();
}
