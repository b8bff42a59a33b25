package com.belnovio.share;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * A small HTTP server for the share requests of the peers. It binds and starts serving in the
 * constructor, runs each request on its own thread and hands it to
 * ShareHttpResponse.handleResponse.
 */
public class NanoHTTPD {
	private final static int SOCKET_TIMEOUT = 15 * 1000;
	
	/**
	 * Set by stop() once the server socket is closed and the listening thread has ended.
	 */
	public volatile boolean isStoped = false;
	private final ServerSocket _serverSocket;
	private final Thread _listenThread;
	
	/**
	 * An answer: a status line text such as "200 OK", a mime type, a text body and extra headers.
	 */
	public static class Response {
		public String status;
		public String mimeType;
		public byte[] data;
		public Properties header = new Properties();
		
		public Response(String status, String mime, String text)
		{
			this.status = status;
			this.mimeType = mime;
			try {
				this.data = text == null ? new byte[0] : text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				this.data = new byte[0];
			}
		}
		
		/**
		 * A Content-Type header replaces the mime type given to the constructor.
		 */
		public void addHeader(String name, String value)
		{
			header.setProperty(name, value);
		}
	}
	
	public NanoHTTPD(int port) throws IOException
	{
		_serverSocket = new ServerSocket();
		try {
			_serverSocket.setReuseAddress(true);
			_serverSocket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			_serverSocket.close();
			throw e;
		}
		_listenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!_serverSocket.isClosed())
				{
					try {
						final Socket socket = _serverSocket.accept();
						Thread session = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "NanoHTTPD-session");
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						// closed by stop(), or a failed accept: the loop test decides
					}
				}
			}
		}, "NanoHTTPD-listen");
		_listenThread.setDaemon(true);
		_listenThread.start();
	}
	
	/**
	 * Closes the server socket and waits for the listening thread; requests already being served
	 * finish on their own threads.
	 */
	public void stop()
	{
		try {
			_serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if(Thread.currentThread() != _listenThread)
				_listenThread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		isStoped = true;
	}
	
	/**
	 * Reads one request, answers it and closes the connection. A handler that fails gets a 500,
	 * a request that cannot be parsed a 400.
	 */
	private void serve(Socket socket)
	{
		try {
			socket.setSoTimeout(SOCKET_TIMEOUT);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			Response response;
			
			String head = readHead(in);
			String[] lines = head == null ? new String[0] : head.split("\r\n");
			String[] requestLine = lines.length > 0 ? lines[0].trim().split(" +") : new String[0];
			if(requestLine.length < 2)
			{
				response = new Response("400 Bad Request", "text/plain", "Bad Request");
			}
			else
			{
				Properties headers = new Properties();
				for(int i = 1; i < lines.length; i++)
				{
					int pos = lines[i].indexOf(':');
					if(pos > 0)
						headers.setProperty(lines[i].substring(0, pos).trim().toLowerCase(Locale.US), lines[i].substring(pos + 1).trim());
				}
				
				String uri = requestLine[1];
				Properties params = new Properties();
				int pos = uri.indexOf('?');
				if(pos > -1)
				{
					decodeParams(uri.substring(pos + 1), params);
					uri = uri.substring(0, pos);
				}
				uri = decodePercent(uri, false);
				
				byte[] body = null;
				String lengthText = headers.getProperty("content-length");
				long length = 0;
				if(lengthText != null)
				{
					try {
						length = Long.parseLong(lengthText);
					} catch (NumberFormatException e) {
						length = -1;
					}
				}
				if(length < 0 || length > Integer.MAX_VALUE)
				{
					response = new Response("400 Bad Request", "text/plain", "Bad Request");
				}
				else
				{
					if(length > 0)
						body = readBody(in, (int)length);
					try {
						response = ShareHttpResponse.handleResponse(socket.getInetAddress(), uri, headers, params, body);
						if(response == null)
							response = new Response("200 OK", "text/plain", "");
					} catch (Exception e) {
						e.printStackTrace();
						response = new Response("500 Internal Server Error", "text/plain", "Internal Server Error");
					}
				}
			}
			sendResponse(out, response);
		} catch (IOException e) {
			// the peer went away or timed out: nothing to answer
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * The request line and headers up to the empty line, as ISO-8859-1 text; null when the
	 * stream ends first.
	 */
	private static String readHead(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
		int matched = 0;
		while(true)
		{
			int b = in.read();
			if(b < 0)
				return null;
			buffer.write(b);
			// accept both "\r\n\r\n" and bare "\n\n" as the end of the headers
			if(b == '\n')
			{
				matched++;
				if(matched == 2)
					return buffer.toString("ISO-8859-1").replace("\r\n", "\n").replace("\n", "\r\n");
			}
			else if(b != '\r')
			{
				matched = 0;
			}
		}
	}
	
	private static byte[] readBody(InputStream in, int length) throws IOException
	{
		byte[] body = new byte[length];
		int offset = 0;
		while(offset < length)
		{
			int count = in.read(body, offset, length - offset);
			if(count < 0)
				throw new IOException("request body ended early");
			offset += count;
		}
		return body;
	}
	
	/**
	 * Splits "a=1&b=x+y" into properties, decoding UTF-8 percent escapes and '+' as a space.
	 */
	private static void decodeParams(String query, Properties params)
	{
		String[] pairs = query.split("&");
		for(String pair : pairs)
		{
			if(pair.length() == 0)
				continue;
			int pos = pair.indexOf('=');
			if(pos > -1)
				params.setProperty(decodePercent(pair.substring(0, pos), true), decodePercent(pair.substring(pos + 1), true));
			else
				params.setProperty(decodePercent(pair, true), "");
		}
	}
	
	/**
	 * Decodes %XX escapes as UTF-8 bytes; a broken escape is kept as it is.
	 */
	private static String decodePercent(String text, boolean plusAsSpace)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
		int length = text.length();
		for(int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			if(c == '%' && i + 2 < length && hexValue(text.charAt(i + 1)) >= 0 && hexValue(text.charAt(i + 2)) >= 0)
			{
				bytes.write(hexValue(text.charAt(i + 1)) * 16 + hexValue(text.charAt(i + 2)));
				i += 2;
			}
			else if(c == '+' && plusAsSpace)
			{
				bytes.write(' ');
			}
			else
			{
				// plain characters go through as UTF-8, a surrogate pair as one code point
				int codePoint = text.codePointAt(i);
				byte[] encoded;
				try {
					encoded = new String(Character.toChars(codePoint)).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					encoded = new byte[] { (byte)c };
				}
				bytes.write(encoded, 0, encoded.length);
				i += Character.charCount(codePoint) - 1;
			}
		}
		try {
			return bytes.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	private static int hexValue(char c)
	{
		return Character.digit(c, 16);
	}
	
	private static void sendResponse(OutputStream out, Response response) throws IOException
	{
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.0 ").append(response.status == null ? "200 OK" : response.status).append("\r\n");
		boolean hasContentType = false;
		Enumeration<?> names = response.header.propertyNames();
		while(names.hasMoreElements())
		{
			String name = (String)names.nextElement();
			if(name.equalsIgnoreCase("content-length") || name.equalsIgnoreCase("connection"))
				continue;
			if(name.equalsIgnoreCase("content-type"))
				hasContentType = true;
			head.append(name).append(": ").append(response.header.getProperty(name)).append("\r\n");
		}
		if(!hasContentType && response.mimeType != null)
			head.append("Content-Type: ").append(response.mimeType).append("\r\n");
		byte[] data = response.data == null ? new byte[0] : response.data;
		head.append("Content-Length: ").append(data.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		out.write(data);
		out.flush();
	}
}
