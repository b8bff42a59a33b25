/*
 * Manages sharing files with peer devices on the local network. It advertises this device over
 * mDNS (JmDNS) and runs a NanoHTTPD server on port 8070. Peers are found through mDNS events or,
 * when Reachability reports the access point enabled, by probing its client list over HTTP, and
 * are kept in a name-keyed map. Connecting, announcing uploads, cancelling and the periodic poke
 * are HTTP requests to the peer that carry tokens, while file bytes go over FTP. All state lives
 * in one lazily created instance, and UI work is posted to a main-looper Handler that shows and
 * closes dialogs and moves the progress bar.
 */
package com.belnovio.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.belnovio.ftpclient.FTPClient;
import com.belnovio.ftpclient.FTPException;
import com.belnovio.ftpclient.FTPProgressMonitor;
import com.belnovio.ftpclient.FTPTransferType;
import com.belnovio.ftpserver.Defaults;
import com.belnovio.ftpserver.FTPServerService;
import com.belnovio.scd.FileItem;
import com.belnovio.scd.HttpRequest;
import com.belnovio.scd.HttpRequest.OnRequestComplete;
import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.MyDialog;
import com.belnovio.scd.PlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.Reachability;
import com.belnovio.scd.Reachability.ClientScanResult;
import com.belnovio.scd.Setting;
import com.belnovio.scd.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONObject;

public class ShareHelper {
	/**
	 * mDNS service type that start registers under and BonjourListener browses for.
	 */
	public final static String REMOTE_TYPE = "_moli._tcp.local.";
	/**
	 * Port of the local NanoHTTPD server. Every outgoing request also sends it as the port query
	 * parameter so the peer can call back.
	 */
	public final static int HTTPSERVER_PORT = 8070;
	/**
	 * Values held by _shareStatus. start sets WAITING, a granted connection sets CONNECTED, and
	 * stop, disconnect and failed connection attempts set CLOSED.
	 */
	public final static int SHARESTATUS_CLOSED = 1;
	public final static int SHARESTATUS_WAITING = 2;
	public final static int SHARESTATUS_CONNECTING = 3;
	public final static int SHARESTATUS_CONNECTED = 4;
	public final static int SHARESTATUS_ASKFORUPLOADING = 5;
	public final static int SHARESTATUS_UPLOADING = 6;
	public final static int SHARESTATUS_DOWNLOADING = 7;
	
	/**
	 * Message codes handled by messageListener on the main thread; TASK_AUTO_COMPLETED ends an
	 * automatic upload run and resets its state.
	 */
	public final static int TASK_SHOWALERT = 1;
	public final static int TASK_CLOSEALERT = 2;
	public final static int TASK_AUTO_COMPLETED = 3;
	public final static int TASK_SHOW_CONFIRMATALERT = 4;
	
	/**
	 * Codes sent to the ShareActivity and SendListActivity handlers to make them reload the device
	 * list or the log view.
	 */
	public final static int MESSAGE_GETDEVICELIST = 100;
	public final static int MESSAGE_SHOWLOG = 101;
	
	/**
	 * Singleton reference. It is created only by getInstance, and only while an
	 * MReliPlayerActivity is current, and it is cleared by dispose.
	 */
	private static ShareHelper _instance;
	/**
	 * Discovered peers keyed by service name. BonjourListener and addApService fill it;
	 * stopBrowsing empties it but may keep the access-point peer.
	 */
	public HashMap<String, RemoteService> _serviceList = new HashMap<String, RemoteService>();;
	private JmDNS _jmdns;
	private WifiManager.MulticastLock _multicastLock;
	private RemoteService _remoteService;
	/**
	 * Random long as decimal text. start creates it and connectCancel replaces it; it is sent as
	 * the token on connection and access-point probes, and stop sets it to null.
	 */
	private String _token;
	public boolean isStarting = false;
	public boolean isStopping = false;
	private BonjourListener _serviceListener;
	public int _shareStatus;
	private FTPClient _ftpClient;
	private int _autoRemoteServiceStatus;//0:idle;1:connecting for auto upload;2:upload requested;3:ftp uploading
	/**
	 * Files handed to the automatic upload entry point. They are announced once the connection is
	 * granted, and TASK_AUTO_COMPLETED clears and drops them.
	 */
	private ArrayList<FileItem> _pendingForUpload;
	private NanoHTTPD _httpServer;
	/**
	 * Files named in the last _moli_upload announcement that are not yet refused or finished.
	 * While this is non-null, askForUploading(ArrayList) announces nothing new.
	 */
	private ArrayList<FileItem> _waitingForUpload;
	/**
	 * The one dialog that TASK_CLOSEALERT can dismiss; shouldIgnoreRequest treats it being visible
	 * as busy.
	 */
	public Dialog _closableDialog;
	/**
	 * Copy of the closable dialog saved when a TASK_SHOWALERT message carries a "confirmation"
	 * key; TASK_SHOW_CONFIRMATALERT shows it again.
	 */
	private Dialog _confirmationDialog;
	private Timer _apTimer;
	private Timer _pokeTimer;
	/**
	 * Count of consecutive failed pokes. A successful poke and setRemoteService reset it, and
	 * reaching MAX_POKEFAILEDTIMES marks the remote offline.
	 */
	public int pokeFailedTimes;
	public final static int MAX_POKEFAILEDTIMES = 3;
	public boolean isBrowsing;
	
	/**
	 * Peer found through the access-point probe. It survives stopBrowsing while not expired and
	 * while its IP equals the gateway address.
	 */
	private RemoteService _apService;
	/**
	 * Cached display name. It is static, so it outlives dispose and is computed only once per
	 * process.
	 */
	private static String _apName;

	private ArrayList<ShareLog> _shareLogs = new ArrayList<ShareLog>();
	
	private Intent _ftpServerIntent;
	/**
	 * Files waiting for FTP upload. The head element is the one being sent, and startFtpUploading
	 * removes it and moves on to the next.
	 */
	private ArrayList<FileItem> _uploadingQueue = new ArrayList<FileItem>();
	/**
	 * Progress bar placed inside the current upload dialog and updated by TASK_PROGRESS_CHANGED
	 * messages.
	 */
	private ProgressBar _currentProgressBar;
	
	public ArrayList<FileItem> getPendingForUplaod()
	{
		return _pendingForUpload;
	}
	
	public int getAutoRemoteSericeStatus()
	{
		return _autoRemoteServiceStatus;
	}
	
	public void setAutoRemoteSericeStatus(int value)
	{
		_autoRemoteServiceStatus = value;
	}
	
	public void setApService(RemoteService apService)
	{
		// The same name, compared case-insensitively, only refreshes the expiry of the held
		// object; any other name replaces it.
		if(_apService != null && _apService.getName().equalsIgnoreCase(apService.getName()))
		{
			_apService.resetExpired();
		}
		else
		{
			_apService = apService;
		}
	}
	
	public ArrayList<FileItem> getUploadingQueue()
	{
		return _uploadingQueue;
	}
	
	public void removeUploadingQueue(FileItem item)
	{
		// A null item means clear the whole queue; this is how poke empties it after repeated
		// failures.
		if(item != null)
		{
			_uploadingQueue.remove(item);
		}
		else
		{
			_uploadingQueue.clear();
		}
	}
	
	public ArrayList<FileItem> getUploadingFiles()
	{
		return _waitingForUpload;
	}
	
	public void removeUploadingFiles()
	{
		// Clears the list in place before dropping it, so every other reference to the same list
		// object also sees it empty.
		if(_waitingForUpload != null)
		{
			_waitingForUpload.clear();
			_waitingForUpload = null;
		}
	}
	
	public ArrayList<ShareLog> getShareLogs()
	{
		return _shareLogs;
	}

	/**
	 * Returns null when no MReliPlayerActivity is current, because the messageListener field
	 * initializer reads that activity's main looper at construction. Callers must check for null.
	 */
	public static synchronized ShareHelper getInstance() {
		if (_instance == null && MReliPlayerActivity.getCurrentInstance() != null) {
			_instance = new ShareHelper();
		}
		return _instance;
	}

	public void dispose() {
		// Only forgets the static reference; timers, mDNS and the HTTP server are shut down by
		// stop, not here.
		_instance = null;
	}
	
	public HashMap<String, RemoteService> getServiceList()
	{
		return _serviceList;
	}

	private void clearServiceList() {
		if (_serviceList != null && _serviceList.size() > 0) {
			_serviceList.clear();
		}
	}

	public RemoteService getRemoteService() {
		return _remoteService;
	}

	public void setRemoteService(RemoteService remoteService) {
		this._remoteService = remoteService;
		pokeFailedTimes = 0;
	}

	public String getToken() {
		return _token;
	}

	public static String getApName() {
		// Computed on first use. The access-point name from Reachability wins; otherwise the share
		// name, a dot and Utility.getRnd(100) are joined, e.g. share name "Den" and random 42 give
		// "Den.42".
		if (Utility.stringIsEmpty(_apName)) {
			String curApName = Reachability.getInstance().getMoliWifApName();
			if(curApName != null)
				_apName = curApName;
			else
				_apName = Setting.getShareName() + "." + String.valueOf(Utility.getRnd(100));
		}
		return _apName;
	}
	
	public boolean isStarted()
	{
		// Sharing counts as started exactly while the HTTP server object exists.
		return _httpServer != null;
	}

	public void start(Context context) {
		try {
			// Any of these three means start already ran or is running, so a second call does
			// nothing.
			if (_jmdns != null || isStarting || _httpServer != null)
				return;
			isStarting = true;
			
		    // A running FTPServerService is stopped before sharing begins, through a new intent
		    // for that service class.
		    if (FTPServerService.isRunning()){
				MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
				if(instance != null)
				{
					Intent intent = new Intent(instance, FTPServerService.class);
					instance.stopService(intent);
				}
			}
		    
			if(_multicastLock != null)
			{
				return;
			}
			
			try{
				// A failure here is swallowed and _jmdns stays null. The device then neither
				// advertises nor browses over mDNS, but the HTTP server is still created.
				_jmdns = JmDNS.create();
			}catch(Exception e)
			{
				
			}
			Random r = new Random();
			// A fresh token on each start, so peers can tell this session from an earlier one.
			_token = Long.toString(r.nextLong());
			
			if(_jmdns != null)
			{
				try{
					WifiManager wifi = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
					// The lock lets the Wi-Fi stack pass multicast packets through to mDNS. It is
					// reference-counted, so each acquire needs one release, which stop does.
					_multicastLock = wifi.createMulticastLock("HeeereDnssdLock");
					_multicastLock.setReferenceCounted(true);
					_multicastLock.acquire();
					
					// Advertises this device under RemoteService.getServiceName() on the HTTP
					// port, with an empty text record.
					ServiceInfo pairservice = ServiceInfo.create(REMOTE_TYPE,
						RemoteService.getServiceName(), HTTPSERVER_PORT, "");
					_jmdns.registerService(pairservice);
				}catch(Exception e)
				{
					
				}
			}
			// An IOException from here on leaves the try block; the steps after it, such as
			// browsing, poke and status, still run.
			_httpServer = new NanoHTTPD(HTTPSERVER_PORT);
			
			// A remote still marked connected means a session from before this start. The user is
			// asked to reconnect through connectTo or to drop it through disconnect.
			if(_remoteService != null && _remoteService.getConnected())
			{
				MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
				if(instance != null)
				{
					String message = String.format(instance.getString(R.string.share_connection_reconnect), _remoteService.getNick() == null ? _remoteService.getName() : _remoteService.getNick());
					OnClickListener yesClick = new OnClickListener() {
						@Override
						public void onClick(View v) {
							connectTo(_remoteService);
						}
						
					};
					
					OnClickListener noClick = new OnClickListener() {
						@Override
						public void onClick(View v) {
							disconnect();
						}
						
					};
					
					ShareHelper.createDialog(R.string.share_disconnection_title, message, true, null, yesClick, noClick, R.string.ok, R.string.cancel);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Browsing is resumed if it was on before, so a restart keeps discovery running.
		if(isBrowsing)
		{
			startBrowsing();
		}

		// A null sender schedules the first keep-alive check three seconds from now.
		poke(null);
		
		_shareStatus = ShareHelper.SHARESTATUS_WAITING;
		isStarting = false;
		if(ShareActivity.getInstance() != null && !ShareActivity.getInstance().isFinishing())
			ShareActivity.getInstance().MessageListener.sendEmptyMessage(ShareActivity.TASK_REFRESHSERVICE);
	}

	public void stop() {
		try {
			// Reentrancy guard; the flag is cleared after the finally block.
			if(isStopping)
			{
				return;
			}
			isStopping = true;
			try
			{
				// Dismissal errors are ignored so the rest of the teardown still runs.
				if (_closableDialog != null && _closableDialog.isShowing())
					_closableDialog.dismiss();
				_closableDialog = null;
			}
			catch(Exception ex)
			{
				
			}
				
			// Browsing is stopped while _jmdns still exists, because stopBrowsing removes the
			// listener from it.
			this.stopBrowsing();
			if(_pokeTimer != null)
			{
				_pokeTimer.cancel();
				_pokeTimer.purge();
				_pokeTimer = null;
			}
			
			stopApTimer();
			_token = null;
			if (_jmdns != null) {
				_jmdns.close();
				_jmdns = null;
			}
			if (_multicastLock != null) {
				_multicastLock.release();
				_multicastLock = null;
			}
			if (_httpServer != null) {
				// Blocks the calling thread, checking once a second, until the server reports
				// isStoped.
				_httpServer.stop();
				while (_httpServer != null && !_httpServer.isStoped) {
					try {
						Utility.LogD("Debug", "_httpServer is stopping...");
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				_httpServer = null;
			}
			stopFtp();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			// Runs even after an IOException: logs are cleared, the connection is dropped and the
			// status is set to CLOSED.
			if(_shareLogs != null)
				_shareLogs.clear();
			closeCurrentConnection();
			_shareStatus = ShareHelper.SHARESTATUS_CLOSED;
		}
		isStopping = false;
	}

	public void startBrowsing() {
		// The listener is added only once per JmDNS instance, but the access-point timer is
		// restarted on every call.
		if(_serviceListener == null && _jmdns != null)
		{
			_serviceListener = new BonjourListener();
			_jmdns.addServiceListener(REMOTE_TYPE, _serviceListener);
		}
		this.startApTimer();
		isBrowsing = true;
	}
	
	public void stopBrowsing()
	{
		this.stopApTimer();
		// The whole list is dropped first; only the access-point peer is put back.
		clearServiceList();
		if(_jmdns != null && _serviceListener != null)
		{
			try {
				InetAddress gatewayIp = Reachability.getInstance().getGatewayIp();
				// The access-point peer is kept only when it is not expired and its IP equals the
				// current gateway address; otherwise it is forgotten.
				if(_apService != null && !_apService.isExpired() && gatewayIp != null && _apService.getIP().equals(gatewayIp.getHostAddress()))
				{
					_serviceList.put(_apService.getName(), _apService);
				}
				else
				{
					_apService = null;
				}
				_jmdns.removeServiceListener(REMOTE_TYPE, _serviceListener);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			_serviceListener = null;
		}
		isBrowsing = false;
	}
	
	public void startFtp()
	{
		if (!FTPServerService.isRunning()) {
			// The chroot is set before the service starts, so received files land in the incoming
			// folder.
			Defaults.chrootDir = Setting.getIncomingFolder();
			MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
			if(instance != null)
			{
				// The intent is kept so stopFtp stops the same service this method started.
				_ftpServerIntent = new Intent(instance, FTPServerService.class);
				instance.startService(_ftpServerIntent);
			}
		}
	}
	
	public void stopFtp()
	{
		if (FTPServerService.isRunning()) {
			MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
			// Without the intent from startFtp, nothing is stopped, so a service started elsewhere
			// keeps running.
			if(instance != null && _ftpServerIntent != null)
			{
				instance.stopService(_ftpServerIntent);
				_ftpServerIntent = null;
			}
		}
	}

	public void startApTimer() {
		// Cancels any earlier timer so only one probe schedule runs.
		stopApTimer();
		
		// Probes run only when Reachability reports the access point enabled: first after one
		// second, then every 30 seconds.
		if (Reachability.getInstance().isAPEnabled()) {
			_apTimer = new Timer();
			_apTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					ArrayList<ClientScanResult> clients = Reachability
							.getInstance().getClientList(true);
					// Falls back to "Android" if URL-encoding the service name fails.
					String nick = "Android";
					try {
						nick = URLEncoder.encode(RemoteService.getServiceName(), "utf-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					for (ClientScanResult client : clients) {
						// Final so the callback can remove or tag services by this client's IP.
						final String ip = client.getIpAddress();

						if (!Utility.stringIsEmpty(ip)) {
							String url = "";
							url = String.format(
									"http://%1$s:%2$d/%3$s?name=%4$s&port=%5$d&token=%6$s", ip,
									HTTPSERVER_PORT, "_moi_askap", nick,
									HTTPSERVER_PORT, _token);
							HttpRequest.asyncRequest(url, null, new OnRequestComplete() {									
								@Override
								public void onComplete(int httpCode, Map<String, List<String>> headers,
										byte[] buffer) {
									if(headers != null)
									{
										// The reply's name, token and port headers build a peer at
										// the client's IP. A missing or non-numeric port makes
										// parseInt throw, and that client is skipped this round.
										RemoteService service = null;
										try
										{
											String name = getHeader(headers, "name");
											String token = getHeader(headers, "token");
											String portStr = getHeader(headers, "port");
											service = new RemoteService();
											service.setName(name);
											service.setToken(token);
											service.setPort(Integer.parseInt(portStr));
											service.setIP(ip);
										}
										catch(Exception e)
										{
											service = null;
										}
										if(service != null)
											addApService(service);
									}
								}
								
								@Override
								public void onError(Exception e) {
									//fail
									removeApService(ip);
								}
							});
						}
					}
				}
			}, 1000, 30000);
		}
	}
	
	public void addApService(RemoteService service)
	{
		if(service != null)
		{
			String serviceName = service.getName();
			// A new name is added, its info is fetched and both lists refresh; a known name is
			// only marked online again, without a refresh message.
			if(!_serviceList.containsKey(serviceName))
			{
				_serviceList.put(serviceName, service);
				getInfo(service);
				ShareActivity shareinstance = ShareActivity.getInstance();
				SendListActivity sendListinstance = SendListActivity.getInstance();
				if(shareinstance != null)
				{
					shareinstance.MessageListener.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
				}
				if(sendListinstance != null)
				{
					sendListinstance.MessageListener.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
				}
			}
			else
			{
				RemoteService ser = _serviceList.get(serviceName);
				if(ser != null)
				{
					ser.setOffline(false);
				}
			}
		}
	}
	
	public void removeApService(String ip)
	{
		boolean refresh = false;
		// Walks the keys through the iterator so entries can be removed during the walk; every
		// service with a matching IP is removed.
		Iterator<String> names = _serviceList.keySet().iterator();
		while(names.hasNext()) {
			String name= names.next();
			RemoteService service = _serviceList.get(name);
			if(service.getIP().equals(ip))
			{
				RemoteService currentRemoteService = ShareHelper.getInstance().getRemoteService();
				// If the removed peer is the connected one, an offline log is written and the
				// keep-alive cycle restarts.
				if(currentRemoteService != null && currentRemoteService.getConnected() && currentRemoteService.getName().equals(service.getName()))
				{
					service.setOffline(true);
					MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
					if(instance != null)
					{
						createShareLogs(
								instance.getString(R.string.share_message_offline),
								0);
					}
					poke(null);
				}
				refresh = true;
				names.remove();
			}
		}
		
		if(refresh)
		{
			ShareActivity shareinstance = ShareActivity.getInstance();
			SendListActivity sendListinstance = SendListActivity.getInstance();
			if(shareinstance != null)
			{
				shareinstance.MessageListener.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
			}
			if(sendListinstance != null)
			{
				sendListinstance.MessageListener.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
			}
		}
	}
	
	private String getHeader(Map<String, List<String>> headers, String key)
	{
		// Returns the first value of a header, or null when the map, the key or its list is empty.
		if(headers != null && headers.size() != 0)
		{
			List<String> result = headers.get(key);
			if(result != null && result.size() > 0)
			{
				return result.get(0);
			}
		}
		return null;
	}
	
	public void stopApTimer() {
		if (_apTimer != null) {
			_apTimer.cancel();
			_apTimer.purge();
			_apTimer = null;
		}
	}

	public void connectTo(RemoteService rs) {
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if (instance != null && rs != null) {
			// A manual connect (status 0) shows a "connecting" dialog whose cancel calls
			// connectCancel; the automatic path already shows its own progress dialog.
			if (this._autoRemoteServiceStatus == 0) {
				if (_closableDialog != null && _closableDialog.isShowing()) {
					_closableDialog.dismiss();
					_closableDialog = null;
				}
				String message = instance.getString(R.string.share_connection_cancel);
				if(message != null)
				{
					message = String.format(message, rs.getName());
				}
				
				OnClickListener clickCancel = new OnClickListener() {

					@Override
					public void onClick(View v) {
						connectCancel();
					}
				};

				// Both handlers are clickCancel, and a negative text of 0 makes the dialog show
				// only one button.
				ShareHelper.createDialog(R.string.share_connection_title, message, true, null, clickCancel, clickCancel, R.string.cancel,
						0);
			}
			
			String nick = "Android";
			try {
				nick = URLEncoder.encode(RemoteService.getServiceName(), "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Utility.LogD("test", "_token=" + _token);
			String url = String.format(
					"http://%1$s:%2$d/%3$s?name=%4$s&port=%5$d&token=%6$s", rs.getIP(),
					rs.getPort(), "_moli_connection", nick, HTTPSERVER_PORT, _token);
			// The peer becomes current but not connected until an agree reply arrives. Because a
			// later connectTo replaces _remoteService, the "_remoteService == rs" check drops
			// replies that arrive for an earlier attempt.
			rs.setConnected(false);
			_remoteService = rs;
			HttpRequest.asyncRequest(url, null, new OnRequestComplete() {

				@Override
				public void onComplete(int httpCode, Map<String, List<String>> headers,
						byte[] buffer) {
					if(headers != null)
					{
						List<String> results = headers.get("connect-result");
						if(results != null && results.size() > 0 && results.get(0) != null)
						{
							// The connect-result header is parsed as an int and compared with
							// ShareHttpResponse codes; a non-numeric value throws inside the
							// callback.
							int result = Integer.parseInt(results.get(0));
							if(result == ShareHttpResponse.SHAREMESSAGE_CONNECTIONBUSY)
							{
								//busy
								_remoteService = null;
								_shareStatus = ShareHelper.SHARESTATUS_CLOSED;	
								
								MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
								if(instance != null)
								{
									ShareHelper.createDialog(R.string.share_connectionanswer_title, instance.getString(R.string.share_connection_busy), false, null, null, null, R.string.ok,
											0);
								}
								
								if(_autoRemoteServiceStatus != 0)
								{
									messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
								}
							}
							else if(result == ShareHttpResponse.SHAREMESSAGE_CONNECTIONAGREE && _remoteService == rs)
							{
								//success
								List<String> tokens = headers.get("connect-token");
								// The token the peer returns replaces the stored one, and later
								// upload, sample, poke and disconnect requests send it.
								if(tokens != null && tokens.size() > 0)
								{
									_remoteService.setToken(tokens.get(0));
								}
								_remoteService.setConnected(true);
								MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
								if(instance != null)
								{
									instance.SendMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED, 0, 0);
								}
								
								// In the automatic path the queue is reset, the status moves to 2
								// and the pending files are announced on a separate thread.
								if(_autoRemoteServiceStatus == 1)
								{
									_uploadingQueue.clear();
									//uploading
									setAutoRemoteSericeStatus(2);
									Thread asyncRequestThread = new Thread(new Runnable() {
										@Override
										public void run() {
											ShareHelper.this.askForUploading(getPendingForUplaod());
										}
									});
									asyncRequestThread.start();
								}
								else
								{
									// In the manual path the head of any queued uploads is resumed
									// before the connected log and status are set.
									if(_uploadingQueue != null && _uploadingQueue.size() > 0)
										upload(_uploadingQueue.get(0));
									if(instance != null)
									{
										ShareHelper.this.createShareLogs(
												instance.getString(R.string.share_message_connected), 0);
									}
									_shareStatus = ShareHelper.SHARESTATUS_CONNECTED;	
									Utility.LogD("Debug", "sendEmptyMessage TASK_CLOSEALERT");
									messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
								}
							}
						}
					}
				}

				public void onError(Exception ex) {
					// A failed request clears the peer, closes the status, shows an error dialog
					// and ends any automatic run.
					_remoteService = null;
					_shareStatus = ShareHelper.SHARESTATUS_CLOSED;	
					MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
					if(instance != null)
					{
						ShareHelper.createDialog(R.string.share_connectionanswer_title, 
								instance.getString(R.string.share_connection_error), 
								false, 
								null, 
								null, 
								null, 
								R.string.ok, 
								0);
					}
					if(_autoRemoteServiceStatus != 0)
					{
						messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
					}
				};
			});
		}
	}

	private void connectCancel()
	{
		ShareHelper instance = ShareHelper.getInstance();
		// Needs both the singleton and a current peer; otherwise it does nothing.
		if(instance == null || _remoteService == null)
			return;
		String nick = "Android";
		try {
			nick = URLEncoder.encode(RemoteService.getServiceName(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String url = String
				.format("http://%1$s:%2$d/%3$s?name=%4$s&port=%5$s&_token=%6$s",
						_remoteService.getIP(), _remoteService.getPort(),
						"_moli_connection_cancel", nick,
						HTTPSERVER_PORT, instance.getToken());
		// Fire-and-forget cancel to the peer, followed by dropping the connection locally.
		HttpRequest.asyncGet(url);
		closeCurrentConnection();
		
		Random r = new Random();
		// A new token, so requests after the cancel no longer carry the token the peer saw for
		// this attempt.
		_token = Long.toString(r.nextLong());
		
		messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
		if(_autoRemoteServiceStatus != 0)
		{
			messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
		}
	}

	public void disconnect() {
		// Only a connected peer is told; the disconnect request is sent without waiting for the
		// answer.
		if (_remoteService != null && _remoteService.getConnected()) {
			String url = String.format(
					"http://%1$s:%2$d/%3$s?port=%4$d&token=%5$s", _remoteService
							.getIP(), _remoteService.getPort(),
					"_moli_disconnection", HTTPSERVER_PORT, _remoteService
							.getToken());
			HttpRequest.asyncGet(url);
			_shareStatus = ShareHelper.SHARESTATUS_CLOSED;
			closeCurrentConnection();
		}
	}

	public void getInfo(final RemoteService rs) {
		if (rs != null) {
			String url = String.format("http://%1$s:%2$d/%3$s?id=%4$s", rs
					.getIP(), rs.getPort(), "_moli_getinfo", rs.getId());
			HttpRequest.asyncRequest(url, null, new OnRequestComplete() {

				@Override
				public void onComplete(int httpCode, Map<String, List<String>> headers,
						byte[] buffer) {
					try {
						// The body is parsed as JSON. All three keys are read before anything is
						// set, so one missing key throws and leaves every field of rs unchanged.
						String result = new String(buffer, "utf-8");
						
						JSONObject jObject = new JSONObject(result);
						if (rs != null) {
							String type = jObject.getString("type");
							String nick = jObject.getString("nick");
							String version = jObject.getString("version");
							rs.setDeviceType(type);
							
							if (nick != null && !nick.equals("")) {
								// The nick arrives URL-encoded and is decoded before it is stored;
								// an empty nick keeps the previous one.
								nick = URLDecoder.decode(nick);
								rs.setNick(nick);
							}
							rs.setVersion(version);
							if (SendListActivity.getInstance() != null)
								SendListActivity.getInstance().MessageListener.sendEmptyMessage(MESSAGE_GETDEVICELIST);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Exception ex) {
				};
			});
		}
	}


	/**
	 * Entry point for automatic upload: it stores the files, resets the queues, sets status 1,
	 * shows a progress dialog and then connects. An empty list, a finishing activity or an already
	 * connected peer makes it return at once.
	 */
	public void askForUploading(final ArrayList<FileItem> files, RemoteService remoteService) {
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance == null || instance.isFinishing())
		{
			return;
		}
		
		if (files == null || files.size() == 0 || (_remoteService != null && _remoteService.getConnected()))
			return;
		
		_pendingForUpload = files;
		
		if(_waitingForUpload != null)
		{
			_waitingForUpload.clear();
			_waitingForUpload = null;
		}
		_uploadingQueue.clear();

		setAutoRemoteSericeStatus(1);
		String message = String.format(instance.getString(R.string.share_uploading_cancel), files.get(0).getFileName());
		_currentProgressBar = (ProgressBar)LayoutInflater.from(Utility.getCurrentContext()).inflate(R.layout.progressbar, null);
		
		OnClickListener yesClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single cancel button acts on the current phase: 1 cancels the connection, 2
				// the announcement, 3 the FTP transfer. Every case then ends the run.
				if(ShareHelper.this._autoRemoteServiceStatus == 1)
				{
					connectCancel();
				}
				else if(ShareHelper.this._autoRemoteServiceStatus == 2)
				{
					uploadCancel();
				}
				else if(ShareHelper.this._autoRemoteServiceStatus == 3)
				{
					cancelFtpUploading();
				}
				messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
			}
			
		};
		
		ShareHelper.createDialog(R.string.share_uploading_title, message, true, _currentProgressBar, yesClick, yesClick, R.string.cancel, 0);
		this.connectTo(remoteService);
	}
	
	public void askForUploading(ArrayList<FileItem> fs) {
		// Announces only over a live connection, and only when no earlier announcement is still
		// waiting.
		if (fs == null || fs.size() == 0 || _remoteService == null || !_remoteService.getConnected() || _waitingForUpload != null)
			return;
		ArrayList<FileItem> tempUploads = new ArrayList<FileItem>(fs.size());
		FileItem sampleItem = null;
		// New files are those whose Id is not already queued, e.g. ids 1,2,3 against queued 2 give
		// 1,3. The first new file with a non-empty Sample becomes the sample. An empty queue uses
		// fs itself and the first file.
		if(_uploadingQueue != null && _uploadingQueue.size() > 0)
		{
			boolean contains;
			for(FileItem item:fs)
			{
				contains = false;
				for (FileItem uploadingItem : _uploadingQueue)
				{
					if(item.Id == uploadingItem.Id)
					{
						contains = true;
						break;
					}
				}
	 
				if(!contains)
				{
					if(sampleItem == null)
					{
						if(!Utility.stringIsEmpty(item.Sample))
							sampleItem = item;
					}
					tempUploads.add(item);
				}
			}
		}
		else
			tempUploads = fs;
		
		if(tempUploads.size() == 0)
		{
			if(_autoRemoteServiceStatus != 0)
			{
				messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
			}
			return;
		}
		
		FileItem file;
		if(sampleItem != null)
			file = sampleItem;
		else
			file = tempUploads.get(0);
		byte[] buffer = null;
		
		// The sample file is read in one call into a buffer sized to the whole file and sent as
		// the request body.
		if(file != null && !Utility.stringIsEmpty(file.Sample))
		{
			File sampleFile = new File(file.Sample);
			if(sampleFile.exists())
			{
				try{
					buffer = new byte[(int) sampleFile.length()];
					FileInputStream fi = new FileInputStream(sampleFile);
					try {
						fi.read(buffer);
					} finally {
						fi.close();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		String fileName = "";
		try {
			fileName = URLEncoder.encode(file.getFileName(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// size is the chosen file's FileSize and count is the number of new files, e.g. two new
		// files give count=2.
		final String url = String.format(
				"http://%1$s:%2$d/%3$s?port=%4$d&file=%5$s&size=%6$d&count=%7$s&token=%8$s",
				_remoteService.getIP(), _remoteService.getPort(),
				"_moli_upload", HTTPSERVER_PORT, fileName, file.FileSize, tempUploads.size(), _remoteService.getToken());
		
		// An empty sample is sent as no body at all.
		if(buffer != null && buffer.length == 0)
			buffer = null;
		// Captured so a refusal message names the peer the request went to, even if _remoteService
		// changes first.
		final RemoteService remoteService = _remoteService;
		HttpRequest.asyncRequest(url, buffer, new OnRequestComplete() 
		{
			@Override
			public void onComplete(int httpCode, Map<String, List<String>> headers,
					byte[] buffer) {
				if(headers == null || headers.size() == 0)
					return;
				
				List<String> results = headers.get("connect-result");
				if(results == null || results.size() <= 0 || results.get(0) == null)
				{
					return;
				}
				
				MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
				if(instance != null)
				{
					int result = Integer.parseInt(results.get(0));
					// Positive codes mean the upload will not happen: the alert closes, a message
					// is shown for busy, refused or completed, a refusal log names the first
					// waiting file, the waiting list is dropped and any automatic run ends.
					if(result > 0)
					{
						ShareHelper.this.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
						String message = null;
						if(result == ShareHttpResponse.SHAREMESSAGE_CONNECTIONBUSY)
						{
							//busy
							message = instance.getString(R.string.share_message_busy);
						}
						else if(result == ShareHttpResponse.SHAREMESSAGE_UPLOADREFUSE)
						{
							//refused
							message = instance.getString(R.string.share_uploadanswer_refused);
							message = String.format(message, remoteService.getNick() == null ? remoteService.getName() : remoteService.getNick());
						}
						else if(result == ShareHttpResponse.SHAREMESSAGE_UPLOADREFUSE_COMPLETED)
						{
							//completed
							message = instance.getString(R.string.share_uploadanswer_completed);
						}
						
						if(message != null)
						{
							ShareHelper.createDialog(R.string.share_uploadanswer_title, message, true, null, null, null, R.string.ok, 0);
						}
						
						if(ShareHelper.this._waitingForUpload != null && ShareHelper.this._waitingForUpload.size() > 0)
						{
							ShareHelper.this.createShareLogs(instance.getString(R.string.share_message_refuseduploading, ShareHelper.this._waitingForUpload.get(0).getFileName()), 0);
						}
						ShareHelper.this.removeUploadingFiles();
						
						if(ShareHelper.this._autoRemoteServiceStatus != 0)
						{
							ShareHelper.this.messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
						}
					}
				}
			}

			@Override
			public void onError(Exception ex) {
				//fail
			}
			
		});

		// Files count as waiting from the moment the request is issued; the response callback may
		// clear them again.
		if (_waitingForUpload == null)
		{
			_waitingForUpload = tempUploads;
		}
		else
		{
			_waitingForUpload.addAll(tempUploads);
		}
		
		MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
		if(instance != null)
		{
			this.createShareLogs(
					instance.getString(R.string.share_message_askforuploading, file.getFileName()),
					1);
		}
		// Status 2 means the automatic path, whose progress dialog stays open; otherwise a cancel
		// dialog is shown here.
		if(instance != null && _autoRemoteServiceStatus != 2)
		{
			String message = String.format(instance.getString(R.string.share_upload_cancel), fs.get(0).getFileName());
			
			OnClickListener yesClick = new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					ShareHelper instance = ShareHelper.getInstance();
					if(instance != null)
					{
						instance.uploadCancel();
					}
				}
				
			};
			ShareHelper.createDialog(R.string.share_upload_title, message, true, null, yesClick, yesClick, R.string.cancel, 0);
		}
	}
	
	public void createShareLogs(String message, int from)
	{
		ShareLog shareLog = new ShareLog();
		shareLog.message = message;
		// Stored as the log direction: this class passes 1 for its own upload actions and 0 for
		// connection and peer events.
		shareLog.direction = from;
		_shareLogs.add(shareLog);

		ShareActivity instance = ShareActivity.getInstance();
		if(instance != null)
			instance.MessageListener.sendEmptyMessage(ShareHelper.MESSAGE_SHOWLOG);
	}
	
	public void uploadCancel()
	{
		// Requires a current peer, because its IP, port and token go into the URL.
		String url = String.format(
				"http://%1$s:%2$d/%3$s?port=%4$d&token=%5$s",
				_remoteService.getIP(), _remoteService.getPort(),
				"_moli_upload_cancel", HTTPSERVER_PORT, _remoteService.getToken());
		HttpRequest.asyncGet(url);

		removeUploadingFiles();
		
		if(_autoRemoteServiceStatus != 0)
		{
			messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
		}
	}
	
	/**
	 * fi should be the head of _uploadingQueue, because startFtpUploading sends that element
	 * whatever is passed here.
	 */
	public void upload(FileItem fi) {
		String fileName = "";
		try {
			fileName = URLEncoder.encode(fi.getFileName(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Asks the peer how many bytes of this file it already has before any FTP transfer starts.
		final String url = String.format(
				"http://%1$s:%2$d/%3$s?port=%4$d&file=%5$s&size=%6$d&token=%7$s",
				_remoteService.getIP(), _remoteService.getPort(),
				"_moli_getfilesize", HTTPSERVER_PORT, fileName, fi.FileSize, _remoteService.getToken());
		HttpRequest.asyncRequest(url, null, new OnRequestComplete() {
			@Override
			public void onComplete(int httpCode, Map<String, List<String>> headers,
					byte[] buffer) {
				if(headers == null || headers.size() == 0)
					return;
				
				List<String> results = headers.get("file-size");
				if (results != null && results.get(0) != null)
				{
					long receivedSize = Long.parseLong(results.get(0));
					// A file-size of -1 means no upload happens, and an automatic run ends. Any
					// other value is the resume offset, e.g. 4096 makes the upload skip its first
					// 4096 bytes.
					if(receivedSize == -1)
					{
						if (_autoRemoteServiceStatus != 0)
						{
							messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
						}
					}
					else
					{
						startFtpUploading(receivedSize);
					}
				}
			}
			
			@Override
			public void onError(Exception ex) {
				// fail
				if (_autoRemoteServiceStatus != 0)
				{
					messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
				}
			}
		});
	}
	
	public void cancelFtpUploading()
	{
		// Stops a running transfer; startFtpUploading then reaches its cleanup and moves on to the
		// next queued file.
		if(_ftpClient != null)
			_ftpClient.cancelTransfer();
	}
	
	public void startFtpUploading(final long position)
	{
		// Runs on its own thread because the FTP calls block until the transfer ends.
		Thread asyncRequestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(_uploadingQueue.size() == 0)
					return;
				final FileItem fi = _uploadingQueue.get(0);
				MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
				if(instance != null)
				{
					String defaultLog = instance.getString(R.string.share_message_uploading);
					ShareHelper.this.createShareLogs(String.format(defaultLog, fi.getFileName()), 1);
				}
				
				// An earlier client is quit first so only one FTP session is open.
				if(_ftpClient != null)
				{
					
					try {
						_ftpClient.quit();
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (FTPException e1) {
						e1.printStackTrace();
					}
					_ftpClient = null;
				}
				try {
					// Connects to port 2101 of the peer with a 10000 timeout and UTF-8, logs in as
					// anonymous and uses binary mode. If the constructor throws, _ftpClient stays
					// null and both put calls below are skipped.
					_ftpClient = new FTPClient(_remoteService.getIP(),
							2101, 10000, "UTF-8");
					_ftpClient.login("anonymous", "anonymous");
					_ftpClient.setType(FTPTransferType.BINARY);
					_ftpClient.setProgressMonitor(new FTPProgressMonitor() {
						@Override
						public void fileUploadFinish() {
							
						}

						@Override
						public void bytesTransferred(long count) {
							// Progress counts the resume offset. For example, offset 4096, 2048
							// bytes sent and a size of 8192 give 6144*100/8192 = 75.
							long sent = position + count;
							long total = fi.FileSize;
							int progress = (int) (sent * 100 / total);
							Utility.LogD("Debug", String.format("progress: %d", progress));
							MReliPlayerActivity instance =MReliPlayerActivity.getCurrentInstance();
							if(instance != null)
							{
								instance.SendMessage(MReliPlayerActivity.TASK_PROGRESS_CHANGED, progress, 0);
							}
							ShareHelper helper = ShareHelper.getInstance();
							if(helper != null)
							{
								Message message = new Message();
								message.what = MReliPlayerActivity.TASK_PROGRESS_CHANGED;
								message.arg1 = progress;
								// Also posted to this handler so the dialog's progress bar moves,
								// not only the activity's.
								helper.messageListener.sendMessage(message);
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				} catch (FTPException e) {
					e.printStackTrace();
				}
						
				if(instance != null)
				{
					// A manual upload gets its own progress dialog here; an automatic one keeps
					// the dialog from askForUploading.
					if (_autoRemoteServiceStatus == 0)
					{
						String message = String.format(instance.getString(R.string.share_uploading_cancel), fi.getFileName());
						_currentProgressBar = (ProgressBar)LayoutInflater.from(Utility.getCurrentContext()).inflate(R.layout.progressbar, null);
			
						OnClickListener yesClick = new OnClickListener() {
							@Override
							public void onClick(View v) {
								cancelFtpUploading();
							}
						};
					
						ShareHelper.createDialog(R.string.share_uploading_title, message, true, _currentProgressBar, yesClick, yesClick, R.string.cancel, 0);
					}
					
					// The screen is kept on for the transfer and released afterwards, whether or
					// not the upload failed.
					instance.SendMessage(MReliPlayerActivity.TASK_KEEPSCREENON, 1, 0);

					boolean uploadError = false;
					// Resuming opens the file, skips the offset bytes and hands the positioned
					// stream to put; a fresh upload passes the path.
					if (position > 0)
					{
						InputStream fis = null;
						try {
							fis = new FileInputStream(new File(fi.FilePath));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						
						if (fis != null)
						{
							try {
								fis.skip(position);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						try {
							if (_ftpClient != null) 
							{
								_ftpClient.put(fis, Utility.getVideoName(fi.FilePath), true);
							}
						} catch (IOException e) {
							e.printStackTrace();
							uploadError = true;
						} catch (FTPException e) {
							e.printStackTrace();
							uploadError = true;
						}						
					}
					else
					{
						try {
							if (_ftpClient != null)
							{
								_ftpClient.put(fi.FilePath, Utility.getVideoName(fi.FilePath));
							}
						} catch (IOException e) {
							e.printStackTrace();
							uploadError = true;
						} catch (FTPException e) {
							e.printStackTrace();
							uploadError = true;
						}						
					}
					
					// cancelTransfer and quit run after every attempt, so the session is always
					// closed before the next file.
					if (_ftpClient != null)
					{
						_ftpClient.cancelTransfer();
						try {
							_ftpClient.quit();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (FTPException e) {
							e.printStackTrace();
						}
					}

					if (uploadError)
					{
						ShareHelper.createDialog(R.string.share_uploading_title, instance.getString(R.string.share_uploading_error), false, null, null, null, R.string.ok, 0);
					}
					
					instance.SendMessage(MReliPlayerActivity.TASK_KEEPSCREENON, 0, 0);
					instance.SendMessage(MReliPlayerActivity.TASK_PROGRESS_CHANGED, 0, 0);
					
					ShareHelper helper = ShareHelper.getInstance();
					if (helper != null)
					{
						// The finished item leaves the queue. The next head goes back through
						// upload, which asks the peer for its offset again; with an empty queue
						// and status 3, the automatic run ends.
						helper.removeUploadingQueue(fi);
						helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
						ArrayList<FileItem> queue = helper.getUploadingQueue();
						if (queue.size() > 0)
						{
							helper.upload(queue.get(0));
						}
						else if (helper.getAutoRemoteSericeStatus() == 3)
						{
							helper.messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
						}
					}
				}
			}
			});
		asyncRequestThread.start();
	}
	
	public void sample(Point pos)
	{
		// No body and no file: file is sent empty and size as 0.
		sample(pos, null, null);
	}

	
	public void sample(Point pos, byte[] buffer, FileItem item) {
		String fileName = "";
		if(item != null)
		{
			try {
				fileName = URLEncoder.encode(item.getFileName(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String url = String.format(
				"http://%1$s:%2$d/%3$s?port=%4$d&file=%5$s&size=%6$d&x=%7$d&y=%8$d&token=%9$s",
				_remoteService.getIP(), _remoteService.getPort(),
				"_moli_sample", HTTPSERVER_PORT, fileName, (item == null ? 0 : item.FileSize), pos.x, pos.y, _remoteService.getToken());
		OnRequestComplete callBack = new OnRequestComplete() {
			@Override
			public void onComplete(int httpCode, Map<String, List<String>> headers,
					byte[] buffer) {
				MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
				if(instance != null)
				{
					instance.SendMessage(MReliPlayerActivity.TASK_SAMPLE_END);
				}
			}

			@Override
			public void onError(Exception ex) {
				//fail
			}
		};
		// A body means a request with a callback that posts TASK_SAMPLE_END. Both coordinates
		// equal to 0xffff send a plain get with no callback. Anything else is a bodiless request
		// with the callback.
		if(buffer != null && buffer.length > 0)
		{
			HttpRequest.asyncRequest(url, buffer, callBack);
		}
		else if(pos.x == 0xffff && pos.y == 0xffff)
		{
			HttpRequest.asyncGet(url);
		}
		else
		{
			HttpRequest.asyncRequest(url, null, callBack);
		}
	}

	public void closeCurrentConnection() {
		// The automatic status is reset on every call, even when no peer is held.
		setAutoRemoteSericeStatus(0);
		if (_remoteService != null) {
			_remoteService = null;
			if(_uploadingQueue != null)
				_uploadingQueue.clear();
			// The waiting list is dropped without clearing it, unlike removeUploadingFiles, so
			// other holders keep its contents.
			_waitingForUpload = null;
			MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
			if(instance != null)
			{
				
				// arg1 of 1 marks the change as a disconnect; connectTo sends 0 when a connection
				// succeeds.
				instance.SendMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED, 1, 0);
				if(_shareLogs.size() > 0)
					_shareLogs.clear();
				
				cancelFtpUploading();
	
				ShareActivity share = ShareActivity.getInstance();
				if(share != null)
					share.MessageListener.sendEmptyMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED);
			}
		}
	}

	/**
	 * Packs the dialog arguments into a map and posts TASK_SHOWALERT to the main-looper handler,
	 * so callbacks and timer threads can call it. Nothing is shown without a current activity and
	 * helper. no of 0 means no negative button, and closable makes it the _closableDialog.
	 */
	public static void createDialog( int title,
			String message, boolean closable,View view,  OnClickListener yesClick, OnClickListener noClick, int yes, int no) {
		MReliPlayerActivity instance = MReliPlayerActivity
				.getCurrentInstance();
		if (instance  == null)
			return;
		
		ShareHelper helper = ShareHelper.getInstance();
		if(helper != null)
		{
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("title", title);
			hashMap.put("message", message);
			if(yesClick != null)
				hashMap.put("yes_click", yesClick);
			if(noClick != null)
				hashMap.put("no_click", noClick);
			hashMap.put("closable", closable);
			hashMap.put("yes", yes);
			hashMap.put("no", no);
			if(view!=null){
				hashMap.put("view", view);
				
			}
			Message showMessage = new Message();
			showMessage.what = ShareHelper.TASK_SHOWALERT;
			showMessage.obj = hashMap;
			
			helper.messageListener.sendMessage(showMessage);
	
		}
	}	
	
	public static void keepScreenOn(boolean keepScreenOn)
	{
		Context context = Utility.getCurrentContext();
		// Does nothing for a PlayerActivity context; any other current context is cast to
		// Activity.
		if(context == null || (context instanceof PlayerActivity))
			return;
		if(keepScreenOn )
			((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public static boolean shouldIgnoreRequest()
	{
		// Requests are ignored while a PlayerActivity exists, when there is no helper, or while a
		// closable dialog is showing.
		boolean ignore = true;
		if(PlayerActivity.getInstance() == null)
		{
			ShareHelper helper = getInstance();
			if(helper != null && (helper._closableDialog == null || !helper._closableDialog.isShowing()))
				ignore = false;
		}
		return ignore;
	}
	
	/**
	 * Runs on the current activity's main looper, read when the instance is built; that is why
	 * getInstance requires a current MReliPlayerActivity.
	 */
	public Handler messageListener = new Handler(MReliPlayerActivity.getCurrentInstance().getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {		
			case MReliPlayerActivity.TASK_PROGRESS_CHANGED:
				if(_currentProgressBar != null)
					_currentProgressBar.setProgress(msg.arg1);
				break;
			case TASK_SHOWALERT: {
				Utility.LogD("Debug","TASK_SHOWALERT");
				HashMap<String, Object> hashMap = (HashMap<String, Object>)msg.obj;
				int title = (Integer)hashMap.get("title");
				String message = (String)hashMap.get("message");
				OnClickListener yesClick = null;
				if(hashMap.containsKey("yes_click"))
					yesClick = (OnClickListener)hashMap.get("yes_click");
								
				OnClickListener noClick = null;
				if(hashMap.containsKey("no_click"))
					noClick = (OnClickListener)hashMap.get("no_click");				
				
				int yes = (Integer)hashMap.get("yes");
				int no = 0;
				if(hashMap.containsKey("no"))
					no = (Integer)hashMap.get("no");
				Context context = Utility.getCurrentContext();
				if(context != null)
				{
					MyDialog myDialog =
							new MyDialog(context)
							.setIcon(R.drawable.dialog_info)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(yes, yesClick);
							
					if(no != 0)
					{
						myDialog.setNegativeButton(no, noClick);
					}
					
					View view = null;
					if(hashMap.containsKey("view"))
						view = (View)hashMap.get("view");
					if(view!=null)
					{
						myDialog.addView(view);
					}
					
					boolean closable = false;
					if(hashMap.containsKey("closable"))
						closable = (Boolean)hashMap.get("closable");
					
					boolean showconfirmationDialog = false;
					if(hashMap.containsKey("confirmation"))
						showconfirmationDialog = true;
					
					// A "confirmation" key saves the closable dialog about to be replaced, unless
					// one is already saved, so TASK_SHOW_CONFIRMATALERT can show it again.
					if(showconfirmationDialog && _confirmationDialog == null)
						_confirmationDialog = _closableDialog;
					
					// At most one closable dialog is tracked: a new alert dismisses it.
					// Non-closable dialogs are not tracked, so TASK_CLOSEALERT leaves them open.
					if (_closableDialog != null && _closableDialog.isShowing())
						_closableDialog.dismiss();
					_closableDialog = null;
					Dialog dialog = myDialog.create(noClick);
					if(closable)
					{
						_closableDialog = dialog;
					}
					dialog.show();
				}
				break;
			}
			case TASK_CLOSEALERT: {
				Utility.LogD("Debug","TASK_CLOSEALERT");
				if (_closableDialog != null && _closableDialog.isShowing())
					_closableDialog.dismiss();
				_closableDialog = null;
				
				if(_confirmationDialog != null && _confirmationDialog.isShowing())
				{
					_confirmationDialog.dismiss();
				}
				_confirmationDialog = null;
				break;
			}
			case TASK_AUTO_COMPLETED:
				// Ends an automatic run: it disconnects a connected peer, clears the pending,
				// waiting and queued files and sets the status back to 0.
				if(_remoteService != null && _remoteService.getConnected())
					disconnect();
				
				if(_pendingForUpload != null)
				{
					_pendingForUpload.clear();
					_pendingForUpload = null;
				}
				if(_waitingForUpload != null)
				{
					_waitingForUpload.clear();
					_waitingForUpload = null;
				}
				_uploadingQueue.clear();
	
				setAutoRemoteSericeStatus(0);
				break;
			case TASK_SHOW_CONFIRMATALERT:
				if(_confirmationDialog != null)
					_confirmationDialog.show();
				break;
			}
		}
	};
	
	public void poke(Object sender)
	{
		// A null sender only schedules one check three seconds later, replacing any pending one.
		// The timer calls back with a non-null sender, which runs the check.
		if(sender == null)
		{
			if(_pokeTimer != null)
			{
				_pokeTimer.cancel();
				_pokeTimer.purge();
				_pokeTimer = null;
			}
			
			_pokeTimer = new Timer();
			_pokeTimer.schedule(new TimerTask() { 
				@Override
				public void run() {
					poke("_moli_poke");
				}
			}, 3000);
		}
		else
		{
			if(_pokeTimer != null)
			{
				_pokeTimer.cancel();
				_pokeTimer.purge();
				_pokeTimer = null;
			}
			// With no singleton the cycle stops here; with no peer it only reschedules.
			if (_instance != null) {
				
				ShareHelper helper = ShareHelper.getInstance();
				if(helper == null || helper.getRemoteService() == null)
				{
					poke(null);
					return;
				}
				final RemoteService remoteService = helper.getRemoteService();
				// A connected peer is dropped with a dialog when Reachability.checkWifiwork()
				// returns false.
				if(remoteService.getConnected() && !Reachability.getInstance().checkWifiwork())
				{
					helper.disconnect();
						
					MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
					if (instance != null) {
						String nick = remoteService.getNick() == null ? remoteService.getName() : remoteService.getNick();
						String message = instance.getString(R.string.share_disconnectionwifi_message);
						message = String.format(message, nick);
						createDialog(R.string.share_disconnection_title, message, false, null, null, null, R.string.ok, 0);
					}
					
					poke(null);
				}
				else
				{
					String url = String.format("http://%s:%d/%s?port=%d&token=%s", helper.getRemoteService().getIP(), helper.getRemoteService().getPort(), "_moli_poke", HTTPSERVER_PORT, helper.getRemoteService().getToken());
					HttpRequest.asyncRequest(url,null,new OnRequestComplete() {			
						@Override
						public void onComplete(int httpCode, Map<String, List<String>> headers,
								byte[] buffer) {
							ShareHelper helper = ShareHelper.getInstance();
							if(helper != null)
							{
								helper.pokeFailedTimes = 0;
							}
							// Any completed response counts as alive: the failure count resets and
							// the next check is scheduled.
							poke(null);
						}
						
						@Override
						public void onError(Exception ex) {
							//fail
							ShareHelper helper = ShareHelper.getInstance();
							MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
							if(helper != null && instance != null)
							{
								helper.pokeFailedTimes++;
								// Failures are counted: the first two only reschedule. The third
								// marks the peer offline once, forgets a peer that is not
								// connected, cancels FTP, empties the queue, resets progress and
								// sets the count back to 0.
								if(helper.pokeFailedTimes >= MAX_POKEFAILEDTIMES)
								{
									helper.pokeFailedTimes = 0;
									RemoteService remoteService = helper.getRemoteService();
									if(remoteService != null && !remoteService.getOffline())
									{
										remoteService.setOffline(true);
										helper.createShareLogs(
												instance.getString(R.string.share_message_offline),
												0);
									}
									//no connected
									if(remoteService != null && !remoteService.getConnected())
									{
										helper.setRemoteService(null);
									}
									helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
									helper.cancelFtpUploading();
									helper.removeUploadingQueue(null);
									instance.SendMessage(MReliPlayerActivity.TASK_PROGRESS_CHANGED, 0, 0);
									
									ShareActivity shareinstance = ShareActivity.getInstance();
									if(shareinstance != null)
										shareinstance.MessageListener.sendEmptyMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED);
								}
								poke(null);
							}
						}
					});
				}
			}
		}
	}
	/**
	 * Handles JmDNS service events, on threads owned by JmDNS, and keeps the shared service map in
	 * step with them.
	 */
	class BonjourListener implements ServiceListener {

		public void serviceAdded(javax.jmdns.ServiceEvent event) {
			Utility.LogD("test","Service added   : " + event.getName() + "."
					+ event.getType());

			ShareActivity shareinstance = ShareActivity.getInstance();
			SendListActivity sendListinstance = SendListActivity.getInstance();

			ShareHelper sh = ShareHelper.getInstance();
			HashMap<String, RemoteService> serviceList = sh.getServiceList();
			
			if (!serviceList.containsKey(event.getName())) {
				// A peer without an IP or a positive port is not added; both list screens are
				// asked to start their refresh timers instead.
				RemoteService rs = new RemoteService(event);
				if(rs == null || Utility.stringIsEmpty(rs.getIP()) || rs.getPort() <= 0)
				{
					if (shareinstance != null) {
						shareinstance.startRefreshServiceTimer();
					}
					if(sendListinstance != null)
					{
						sendListinstance.startRefreshServiceTimer();
					}
					return ;
				}
				// This device's own advertised name is skipped so it never lists itself.
				if (!event.getName().equals(
						RemoteService.getServiceName())) {
					serviceList.put(event.getName(), rs);
					getInfo(rs);
				}
			}
			else
			{
				RemoteService ser = serviceList.get(event.getName());
				if(ser != null)
				{
					ser.setOffline(false);
				}
			}
			if (shareinstance != null)
				shareinstance.MessageListener
						.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
			if(sendListinstance != null)
				sendListinstance.MessageListener
						.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
		}

		public void serviceRemoved(
				javax.jmdns.ServiceEvent event) {
			Utility.LogD("test","Service removed : " + event.getName() + "."
					+ event.getType());
			HashMap<String, RemoteService> serviceList = ShareHelper.getInstance().getServiceList();
			
			if (serviceList.containsKey(event.getName())) {
				RemoteService ser = serviceList.get(event.getName());
				// The connected peer stays in the map, marked offline, and the keep-alive cycle
				// restarts; any other peer is removed.
				if(ser == ShareHelper.getInstance().getRemoteService())
				{
					ser.setOffline(true);
					MReliPlayerActivity instance = MReliPlayerActivity.getCurrentInstance();
					if(instance != null)
					{
						ShareHelper.this.createShareLogs(
								instance.getString(R.string.share_message_offline),
								0);
					}
					poke(null);
				}
				else
				{
					serviceList.remove(event.getName());
				}

				// The lists refresh only when the removed name was known.
				if (ShareActivity.getInstance() != null) {
					ShareActivity.getInstance().MessageListener
							.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
				}
				if (SendListActivity.getInstance() != null) {
					SendListActivity.getInstance().MessageListener
							.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
				}
			}
		}

		public void serviceResolved(
				javax.jmdns.ServiceEvent event) {
			Utility.LogD("test","Service resolved: " + event.getInfo());
			HashMap<String, RemoteService> serviceList = ShareHelper.getInstance().getServiceList();
			// Same as serviceAdded, except that a peer still lacking an address is ignored without
			// starting refresh timers.
			if (!serviceList.containsKey(event.getName())) {
				RemoteService rs = new RemoteService(event);
				if(rs == null || Utility.stringIsEmpty(rs.getIP()) || rs.getPort() <= 0)
				{
					return;
				}
				if (!event.getName().equals(
						RemoteService.getServiceName())) {
					serviceList.put(event.getName(), rs);
					getInfo(rs);
				}
			}
			else
			{
				RemoteService ser = serviceList.get(event.getName());
				if(ser != null)
				{
					ser.setOffline(false);
				}
			}
			if (ShareActivity.getInstance() != null)
				ShareActivity.getInstance().MessageListener
						.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
			if(SendListActivity.getInstance() != null)
				SendListActivity.getInstance().MessageListener
						.sendEmptyMessage(ShareHelper.MESSAGE_GETDEVICELIST);
		}

	}
}
