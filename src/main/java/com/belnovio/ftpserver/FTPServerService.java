package com.belnovio.ftpserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnovio.scd.Utility;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The receiving side of a share upload: an FTP server on port 2101 that lets the anonymous user
 * write (and append, for resumed uploads) into Defaults.chrootDir. The protocol is handled by
 * Apache FtpServer. Started and stopped by ShareHelper through startService/stopService.
 */
public class FTPServerService extends Service {
	private final static int PORT = 2101;
	private final static String TAG = "FTPServerService";
	
	private static volatile boolean _isRunning = false;
	private FtpServer _server;
	
	/**
	 * True while the server is listening.
	 */
	public static boolean isRunning()
	{
		return _isRunning;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// a second start while listening keeps the running server
		if((_server == null || _server.isStopped()) && !startServer())
			stopSelf();
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		stopServer();
		super.onDestroy();
	}
	
	/**
	 * Builds the server for the current Defaults.chrootDir and starts listening; false when the
	 * folder is not set or the port cannot be bound.
	 */
	private boolean startServer()
	{
		String home = Defaults.chrootDir;
		if(Utility.stringIsEmpty(home))
		{
			Utility.LogE(TAG, "no folder to receive into");
			return false;
		}
		File folder = new File(home);
		if(!folder.exists() && !folder.mkdirs())
		{
			Utility.LogE(TAG, "cannot create " + home);
			return false;
		}
		try {
			FtpServerFactory serverFactory = new FtpServerFactory();
			
			ListenerFactory listenerFactory = new ListenerFactory();
			listenerFactory.setPort(PORT);
			serverFactory.addListener("default", listenerFactory.createListener());
			
			ConnectionConfigFactory connectionFactory = new ConnectionConfigFactory();
			connectionFactory.setAnonymousLoginEnabled(true);
			serverFactory.setConnectionConfig(connectionFactory.createConnectionConfig());
			
			NativeFileSystemFactory fileSystemFactory = new NativeFileSystemFactory();
			fileSystemFactory.setCreateHome(true);
			serverFactory.setFileSystem(fileSystemFactory);
			
			BaseUser user = new BaseUser();
			user.setName("anonymous");
			user.setHomeDirectory(folder.getAbsolutePath());
			user.setEnabled(true);
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			user.setAuthorities(authorities);
			serverFactory.getUserManager().save(user);
			
			_server = serverFactory.createServer();
			_server.start();
			_isRunning = true;
			Utility.LogD(TAG, "listening on " + PORT + ", home " + home);
			return true;
		} catch (FtpException e) {
			Utility.LogE(TAG, "cannot start: " + e.getMessage());
		} catch (RuntimeException e) {
			// a port already in use comes as a runtime exception from the listener
			Utility.LogE(TAG, "cannot start: " + e.getMessage());
		}
		_server = null;
		return false;
	}
	
	private void stopServer()
	{
		if(_server != null)
		{
			_server.stop();
			_server = null;
		}
		_isRunning = false;
	}
}
