package com.belnovio.ftpclient;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The client side of a share upload: connects to the peer's FTP server in passive mode and sends
 * one file at a time. The protocol itself is handled by commons-net.
 */
public class FTPClient {
	private final static int BUFFER_SIZE = 32 * 1024;
	/**
	 * The monitor hears at most this often during a transfer, and once more at its end.
	 */
	private final static long PROGRESS_INTERVAL = 200;
	
	private final org.apache.commons.net.ftp.FTPClient _client;
	private FTPProgressMonitor _monitor;
	private volatile boolean _cancelled;
	private volatile OutputStream _dataStream;
	
	/**
	 * Connects to host:port; timeoutMs bounds the connect and each wait for the server.
	 */
	public FTPClient(String host, int port, int timeoutMs, String encoding) throws IOException, FTPException
	{
		_client = new org.apache.commons.net.ftp.FTPClient();
		if(encoding != null)
			_client.setControlEncoding(encoding);
		_client.setConnectTimeout(timeoutMs);
		_client.setDefaultTimeout(timeoutMs);
		_client.setDataTimeout(Duration.ofMillis(timeoutMs));
		_client.connect(host, port);
		_client.setSoTimeout(timeoutMs);
		int reply = _client.getReplyCode();
		if(!FTPReply.isPositiveCompletion(reply))
		{
			String text = _client.getReplyString();
			_client.disconnect();
			throw new FTPException("connection refused: " + text);
		}
		_client.enterLocalPassiveMode();
	}
	
	public void login(String user, String password) throws IOException, FTPException
	{
		if(!_client.login(user, password))
			throw new FTPException("login failed: " + _client.getReplyString());
	}
	
	public void setType(FTPTransferType type) throws IOException, FTPException
	{
		int fileType = FTP.BINARY_FILE_TYPE;
		if(type != FTPTransferType.BINARY)
			fileType = FTP.ASCII_FILE_TYPE;
		if(!_client.setFileType(fileType))
			throw new FTPException("type refused: " + _client.getReplyString());
	}
	
	public void setProgressMonitor(FTPProgressMonitor monitor)
	{
		_monitor = monitor;
	}
	
	/**
	 * Sends the stream to the remote file, appending (resuming) or replacing it, and reports the
	 * bytes sent to the monitor. The stream is read to its end but not closed. After
	 * cancelTransfer the copy stops and put returns without error.
	 */
	public void put(InputStream in, String remote, boolean append) throws IOException, FTPException
	{
		if(in == null)
			throw new IOException("no data to send");
		if(_cancelled)
			return;
		OutputStream out = append ? _client.appendFileStream(remote) : _client.storeFileStream(remote);
		if(out == null)
			throw new FTPException("transfer refused: " + _client.getReplyString());
		_dataStream = out;
		long sent = 0;
		long reported = System.currentTimeMillis();
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while(!_cancelled && (count = in.read(buffer)) >= 0)
			{
				out.write(buffer, 0, count);
				sent += count;
				long now = System.currentTimeMillis();
				if(_monitor != null && now - reported >= PROGRESS_INTERVAL)
				{
					reported = now;
					_monitor.bytesTransferred(sent);
				}
			}
		} catch (IOException e) {
			// closing the data stream in cancelTransfer breaks a blocked write
			if(!_cancelled)
			{
				closeQuietly(out);
				_dataStream = null;
				_client.completePendingCommand();
				throw e;
			}
		}
		closeQuietly(out);
		_dataStream = null;
		boolean completed = _client.completePendingCommand();
		if(_cancelled)
			return;
		if(!completed)
			throw new FTPException("transfer failed: " + _client.getReplyString());
		if(_monitor != null)
		{
			_monitor.bytesTransferred(sent);
			_monitor.fileUploadFinish();
		}
	}
	
	/**
	 * Sends a local file, replacing the remote one.
	 */
	public void put(String localPath, String remote) throws IOException, FTPException
	{
		InputStream in = new FileInputStream(localPath);
		try {
			put(in, remote, false);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Stops the running transfer, if any, from another thread; later puts on this client send
	 * nothing.
	 */
	public void cancelTransfer()
	{
		_cancelled = true;
		OutputStream out = _dataStream;
		if(out != null)
			closeQuietly(out);
	}
	
	/**
	 * Logs out and closes the connection; the connection is closed even when the server refuses
	 * to log out.
	 */
	public void quit() throws IOException, FTPException
	{
		boolean loggedOut = true;
		try {
			if(_client.isConnected())
				loggedOut = _client.logout();
		} finally {
			if(_client.isConnected())
				_client.disconnect();
		}
		if(!loggedOut)
			throw new FTPException("logout refused: " + _client.getReplyString());
	}
	
	private static void closeQuietly(OutputStream out)
	{
		try {
			out.close();
		} catch (IOException e) {
		}
	}
}
