/*
 * Handles requests from a peer device in a file-sharing session served through NanoHTTPD, picking
 * a handler from the last path segment of the request. Most handlers first pass verifyRequest,
 * which accepts the request only when its token parameter equals ShareHelper's own token. They
 * then update the single RemoteService held by the ShareHelper singleton, post messages to the
 * main activity or to ShareHelper's listener, and show dialogs. Agree and refuse listeners in
 * those dialogs answer the peer with GET requests to its stored IP and port. A session starts in
 * connect, the peer confirms it through connectAnswer, and after that upload, getFileSize and
 * uploadAnswer run the file transfer.
 */
package com.belnovio.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.ImageView;

import com.belnovio.scd.FileItem;
import com.belnovio.scd.HttpRequest;
import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.Reachability;
import com.belnovio.scd.Setting;
import com.belnovio.scd.Utility;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The token rule holds in both directions: an outgoing request carries the receiver's token as
 * "token", and the receiver's verifyRequest compares it with its own helper token.
 */
public class ShareHttpResponse {
	/**
	 * Replaced by a new one-element list holding the offered file name each time upload gets past
	 * its checks.
	 */
	private static ArrayList<String> _incomingFiles = null;
	/**
	 * Path names, compared without regard to case against the last URL segment in handleResponse.
	 * CONNECTION_ANSWER, UPLOAD_ANSWER and DISALLOW are also used to build the URLs sent back to
	 * the peer.
	 */
	public static final String MOLIURL_CONNECTION		= "_moli_connection";
	public static final String MOLIURL_CONNECTION_ANSWER= "_moli_connection_answer";
	public static final String MOLIURL_CONNECTION_CANCEL= "_moli_connection_cancel";
	public static final String MOLIURL_UPLOAD			= "_moli_upload";
	public static final String MOLIURL_UPLOAD_ANSWER	= "_moli_upload_answer";
	public static final String MOLIURL_UPLOAD_CANCEL	= "_moli_upload_cancel";
	public static final String MOLIURL_GETFILESIZE		= "_moli_getfilesize";
	public static final String MOLIURL_POKE				= "_moli_poke";
	public static final String MOLIURL_DISCONNECTION	= "_moli_disconnection";
	public static final String MOLIURL_SAMPLE			= "_moli_sample";
	public static final String MOLIURL_GETINFO			= "_moli_getinfo";
	public static final String MOLIURL_ASKAP			= "_moi_askap";
	public static final String MOLIURL_DISALLOW			= "_moli_disallow";
	
	
	/**
	 * Result codes sent as decimal strings in the Connect-Result header. For example, BUSY goes
	 * out as "2" and UPLOADREFUSE_COMPLETED as "9".
	 */
	public static final int SHAREMESSAGE_CONNECTIONAGREE	= 1;
	public static final int SHAREMESSAGE_CONNECTIONREFUSE	= 0;
	public static final int SHAREMESSAGE_CONNECTIONBUSY		= 2;
	public static final int SHAREMESSAGE_UPLOADREFUSE		= 3;
	public static final int SHAREMESSAGE_UPLOADAGREE		= 4;
	public static final int SHAREMESSAGE_DISCONNECT			= 5;
	public static final int SHAREMESSAGE_LOGCHANGED			= 6;
	public static final int SHAREMESSAGE_GETINFO			= 7;
	public static final int SHAREMESSAGE_DEVICECHANGED		= 8;
	public static final int SHAREMESSAGE_UPLOADREFUSE_COMPLETED		= 9;
	
	/**
	 * Returns whatever the chosen handler returns. It returns null when the segment matches no
	 * known name, because res is never assigned.
	 */
	public static NanoHTTPD.Response handleResponse(InetAddress addr, String url, Properties header, Properties parms, byte[] data) {
		NanoHTTPD.Response res = null;
		// the handler is chosen by the last path segment of the request
		String handlerName = url;
		int pos = handlerName.indexOf("/");
		// Only the text after the last slash is kept, so "/a/b/_moli_upload" becomes
		// "_moli_upload". A url with no slash is compared as it is.
		if(pos > -1){
			handlerName = handlerName.substring(handlerName.lastIndexOf("/") + 1);
		}
		if(handlerName == null){
			return null;
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_CONNECTION)){
			res = connect(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_CONNECTION_ANSWER)){
			res = connectAnswer(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_CONNECTION_CANCEL)){
			res = connectCancel(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_UPLOAD)){
			res = upload(addr, url, header, parms, data);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_UPLOAD_ANSWER)){
			res = uploadAnswer(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_UPLOAD_CANCEL)){
			res = uploadCancel(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_DISCONNECTION)){
			res = disconnect(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_DISALLOW)){
			res = disallow(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_GETFILESIZE)){
			res = getFileSize(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_SAMPLE)){
			res = sample(addr, url, header, parms, data);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_POKE)){
			res = poke(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_GETINFO)){
			res = getInfo(addr, url, header, parms);
		}
		else if(handlerName.equalsIgnoreCase(MOLIURL_ASKAP)){
			res = askAP(addr, url, header, parms);
		}
		return res;
	}
	
	/**
	 * With no connected service, it either answers busy or stores a new service and asks the user.
	 * With a connected service, it re-admits the same peer or answers busy. The agree and refuse
	 * paths reply to the peer later from a dialog, so this path returns null.
	 */
	private static NanoHTTPD.Response connect(InetAddress addr, String url, Properties header, Properties parms){
		NanoHTTPD.Response res = null;
		ShareHelper helper = ShareHelper.getInstance();
		if(helper == null)
			return null;
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity == null)
			return null;
		String name = parms.getProperty("name");
		String token = parms.getProperty("token");
		RemoteService service = helper.getRemoteService();
		// ShareHelper.shouldIgnoreRequest decides whether a new peer gets an immediate BUSY reply
		// instead of a prompt.
		if(service == null || !service.getConnected()){
			if (ShareHelper.shouldIgnoreRequest()){
				res = new NanoHTTPD.Response("200 OK", "text/plain", "OK");				
				res.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_CONNECTIONBUSY));
			}
			else{
				String port = parms.getProperty("port");
				
				service = new RemoteService();
				service.setName(name);
				service.setToken(token);
				// A missing or non-numeric port makes Integer.parseInt throw NumberFormatException
				// before any service is stored.
				service.setPort(Integer.parseInt(port));
				service.setIP(addr.toString());
				
				// The service is registered before the user answers, because both listeners read
				// it back through helper.getRemoteService().
				helper.setRemoteService(service);
				
				// On agree, it sends result=1 with the peer's token as token and this device's
				// token as _token. The peer's connectAnswer stores _token as the token to use for
				// future requests here. The service is marked connected only after the answer
				// request is queued.
				View.OnClickListener onAgreeClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (SendListActivity.getInstance() != null)
							SendListActivity.getInstance().MessageListener.sendEmptyMessage(202);
						RemoteService serviceTmp = helper.getRemoteService();
						
						String answerUrl = String.format("http://%1$s:%2$d/%3$s?result=1&token=%4$s&_token=%5$s", serviceTmp.getIP(), serviceTmp.getPort(),
								MOLIURL_CONNECTION_ANSWER, serviceTmp.getToken(), helper.getToken());
						HttpRequest.asyncGet(answerUrl);
						serviceTmp.setConnected(true);
						MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
						if(mainActivity != null)
							mainActivity.SendMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED, 0, 0);
						if (ShareHelper.getInstance() != null && mainActivity != null)
							ShareHelper.getInstance().createShareLogs(mainActivity.getString(R.string.share_message_connected), 0);	
						
					}								
				};
				
				// On refuse, the answer carries result=0 and no _token, then the current
				// connection is closed.
				View.OnClickListener onRefuseClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RemoteService serviceTmp = helper.getRemoteService();
						String answerUrl = String.format("http://%1$s:%2$d/%3$s?result=0&token=%4$s", serviceTmp.getIP(), serviceTmp.getPort(),
								MOLIURL_CONNECTION_ANSWER, serviceTmp.getToken());
						HttpRequest.asyncGet(answerUrl);
						helper.closeCurrentConnection();
					}								
				};
				
				String message = mainActivity.getString(R.string.share_connection_message);
				message = String.format(message, service.getName());
				
				ShareHelper.createDialog(R.string.share_connection_title, message, true, null, onAgreeClickListener, onRefuseClickListener, R.string.agree, R.string.refuse);
			}
		}
		else{
			// A peer that is already connected reconnects by sending a name equal to the stored
			// service id. It gets a fresh token stored, its offline flag cleared, and AGREE plus
			// this device's token in Connect-Token.
			if(service.getId().equalsIgnoreCase(name)){
				if(service.getOffline()){
					helper.createShareLogs((mainActivity).getString(R.string.share_message_restoreconnected), 0);
				}
				service.setToken(token);
				service.setOffline(false);
				res = new NanoHTTPD.Response("200 OK", "text/plain", "OK");
				res.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_CONNECTIONAGREE));
				res.header.setProperty("Connect-Token", helper.getToken());
			}
			else{
				// A different peer asking while a session is active is turned away with BUSY
				// ("2").
				res = new NanoHTTPD.Response("200 OK", "text/plain", "OK");
				res.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_CONNECTIONBUSY));
			}
		}
		return res;
	}

	/**
	 * Runs on the side that asked to connect, when the peer's agree or refuse listener calls back.
	 * It always returns null; the result is shown through messages and dialogs.
	 */
	private static NanoHTTPD.Response connectAnswer(InetAddress addr, String url, Properties header, Properties parms){
		if(!verifyRequest(addr, url, parms))
			return null;
		String result = parms.getProperty("result");
		ShareHelper helper = ShareHelper.getInstance();
		String message = null;
		// For result "1", it marks the session connected and stores the peer's own token from
		// _token. verifyRequest has already checked "token" against this device's token.
		if(result.equalsIgnoreCase("1")){
			String token = parms.getProperty("_token");
			RemoteService service = helper.getRemoteService();
			service.setConnected(true);
			service.setOffline(false);
			service.setToken(token);
			MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
			if(mainActivity == null || helper == null)
				return null;
			mainActivity.SendMessage(MReliPlayerActivity.TASK_REMOTESERVICE_CHANGED, 0, 0);
			// Auto-remote status 1 means no prompt is wanted. The status moves to 2 and the
			// pending upload is requested. Any other status follows the manual path with log,
			// ShareActivity notice and dialog.
			if (helper.getAutoRemoteSericeStatus() != 1) {
				if (helper != null && helper._closableDialog != null) // dismiss
																		// remote
																		// device
																		// list
																		// dialog
					helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
				if (helper != null)
					helper.createShareLogs((mainActivity).getString(R.string.share_message_connected),
							0);
				if (ShareActivity.getInstance() != null)
					ShareActivity.getInstance().MessageListener.sendEmptyMessage(ShareActivity.LINK_SUCCESS);
				message = mainActivity.getString(R.string.share_connectionanswer_agree);
			} else {
				helper.setAutoRemoteSericeStatus(2);
				// askForUploading runs on a new thread so this request returns without waiting for
				// it.
				new Thread(new Runnable() {
					public void run() {
						ShareHelper helper = ShareHelper.getInstance();
						if (helper != null) {
							helper.askForUploading(helper.getPendingForUplaod());
						}
					}
				}).start();
			}
		}
		else{
			// Any result other than "1" counts as a refusal. Status values other than 0 also post
			// TASK_AUTO_COMPLETED.
			if (helper != null)
				helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
			MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
			if(mainActivity == null)
				return null;
			message = mainActivity.getString(R.string.share_connectionanswer_refused);
			if (helper.getAutoRemoteSericeStatus() != 0)
				helper.messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
		}
		// On the automatic path message stays null, so no dialog is shown. The nick is preferred
		// to the name when it is set.
		RemoteService service = helper.getRemoteService();
		if(service != null && message != null){
			message = String.format(message, (service.getNick() == null) ? service.getName() : service.getNick());
			ShareHelper.createDialog(R.string.share_connectionanswer_title, message, false, null, null, null, R.string.ok, 0);
		}
		return null;
	}
	
	/**
	 * Runs on the receiving side when the peer offers a file. It either answers at once through
	 * Connect-Result, with BUSY, UPLOADREFUSE or UPLOADREFUSE_COMPLETED, or shows an agree/refuse
	 * dialog and returns null.
	 */
	private static NanoHTTPD.Response upload(InetAddress addr, String url, Properties header, Properties parms, byte[] data){
		if(!verifyRequest(addr, url, parms))
			return null;
		NanoHTTPD.Response res = null;
		ShareHelper helper = ShareHelper.getInstance();
	
		if (ShareHelper.shouldIgnoreRequest()){
			res = new NanoHTTPD.Response("200 OK", "text/plain", "OK");				
			res.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_CONNECTIONBUSY));
		}
		else{
			String deviceName = helper.getRemoteService().getName();
			String fileName = parms.getProperty("file");
			// A missing, empty or slash-containing file name is handed to disallow instead of
			// being placed under the incoming folder.
			if(fileName == null || fileName.length() == 0 || fileName.indexOf("/") > -1)
			{
				res = disallow(addr, url, header, parms);
				return res;
			}
			MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
			if(mainActivity == null)
				return null;
			String errorMessage = null;
			String incomeFolder = Setting.getIncomingFolder();
			if(incomeFolder == null || incomeFolder.length() == 0){
				incomeFolder = "";
				errorMessage = mainActivity.getString(R.string.share_dialog_upload_missingfolder);
				errorMessage = String.format(errorMessage, deviceName, fileName);
			}
			// Each check runs only while errorMessage is still null, so the first failing
			// condition decides the message.
			if(errorMessage == null && (!Setting.isSDCardOK() || !Setting.isSDCardCanWrite())){
				errorMessage = mainActivity.getString(R.string.share_dialog_upload_sdcardnotready);
				errorMessage = String.format(errorMessage, deviceName, fileName);
			}
			
			File folder = new File(incomeFolder);
			if(errorMessage == null && !folder.exists()){
				if(!folder.mkdirs()){
					errorMessage = mainActivity.getString(R.string.share_dialog_upload_failedtomkfolder);
					errorMessage = String.format(errorMessage, deviceName, fileName);
				}
			}
			if(errorMessage == null && !folder.canWrite()){
				errorMessage = mainActivity.getString(R.string.share_dialog_upload_readonlyfolder);
				errorMessage = String.format(errorMessage, deviceName, fileName);
			}
			
			// A missing or non-numeric size parameter makes Long.parseLong throw.
			long fileSize = Long.parseLong(parms.getProperty("size"));
			String filePath = incomeFolder;
			if(!filePath.endsWith("/"))
				filePath += "/";
			filePath += fileName;
			File file = new File(filePath);
			long fileCurrentSize = 0;
			// The bytes already present decide both the space check and the resume offset sent
			// back on agree.
			if(file.exists()){
				fileCurrentSize = file.length();
			}
			
			if(errorMessage == null){
				StatFs fileStats = new StatFs(folder.getPath());
				long blockSize = fileStats.getBlockSize();
				// Free space is available blocks times block size. For example, 1000 blocks of
				// 4096 bytes give 4,096,000 bytes.
				long freeSpace = fileStats.getAvailableBlocks() * blockSize;
				// Only the missing bytes must fit. For a 5,000,000-byte file with 1,000,000
				// present, 4,000,000 bytes are needed, and 4,096,000 free passes. Free space equal
				// to the need is refused.
				if(freeSpace <= (fileSize - fileCurrentSize)){
					errorMessage = mainActivity.getString(R.string.share_dialog_upload_noenoughspace);
					errorMessage = String.format(errorMessage, deviceName, fileName);
				}
			}
			// Any error is logged at level 1 and shown, and the peer gets UPLOADREFUSE ("3").
			if(errorMessage != null){
				helper.createShareLogs(errorMessage, 1);
				ShareHelper.createDialog(R.string.share_upload_title, errorMessage, false, null, null, null, R.string.ok, 0);
				res = new NanoHTTPD.Response("200 OK", "text/plain", "OK");
				res.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_UPLOADREFUSE));
				return res;
			}
			
			_incomingFiles = new ArrayList<String>(1);
			_incomingFiles.add(fileName);
			if(helper != null && mainActivity != null)
				helper.createShareLogs(mainActivity.getString(R.string.share_message_askforuploading, fileName), 0);
			// A local file of exactly the offered size counts as already received, and the peer
			// gets code "9" without a prompt.
			if(fileCurrentSize == fileSize){
				String message = mainActivity.getString(R.string.share_dialog_upload_samefileexists);
				message = String.format(message, deviceName, fileName);
				ShareHelper.createDialog(R.string.share_upload_title, message, false, null, null, null, R.string.ok, 0);
				res = new NanoHTTPD.Response("200 OK", "text/plain", "OK");
				res.header.setProperty("Connect-Result", Integer.toString(SHAREMESSAGE_UPLOADREFUSE_COMPLETED));
				return res;
			}
			
			ImageView sampleImage = null;
			// The request body, when present, is decoded as a preview image for the dialog.
			// BitmapFactory returns null for bytes it cannot decode.
			if(data != null && data.length > 0){
				Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
				sampleImage = new ImageView(mainActivity);
				sampleImage.setImageBitmap(image);
			}
			
			String message = mainActivity.getString(R.string.share_dialog_upload_message);
			// The current size is copied into a final local so the agree listener can send it as
			// the resume offset.
			final long currentSize = fileCurrentSize;
			message = String.format(message, deviceName, fileName);
			
			// On agree, startFtp runs before the answer is sent, so this side's receiver is
			// started before the peer begins. The fileSize parameter tells the peer's uploadAnswer
			// where to resume.
			View.OnClickListener onAgreeClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RemoteService serviceTmp = helper.getRemoteService();
					String uploadUrl = String.format("http://%1$s:%2$d/%3$s?result=1&token=%4$s&fileSize=%5$d", serviceTmp.getIP(), serviceTmp.getPort(),
							MOLIURL_UPLOAD_ANSWER, serviceTmp.getToken(), currentSize);
					ShareHelper helper = ShareHelper.getInstance();
					if (helper != null) {
						ShareHelper.getInstance().startFtp();
						HttpRequest.asyncGet(uploadUrl);
						MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
						if (mainActivity != null && helper != null) {
							String log = (mainActivity).getString(R.string.share_message_agreeuploading);
							if (fileName != null) {
								helper.createShareLogs(String.format(log, fileName), 1);
							}
						}
					}
				}								
			};
			
			// On refuse, it sends result=0 without a size and logs the refusal.
			View.OnClickListener onRefuseClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RemoteService serviceTmp = helper.getRemoteService();
					String uploadUrl = String.format("http://%1$s:%2$d/%3$s?result=0&token=%4$s", serviceTmp.getIP(), serviceTmp.getPort(),
							MOLIURL_UPLOAD_ANSWER, serviceTmp.getToken());
					HttpRequest.asyncGet(uploadUrl);
					MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
					if(mainActivity != null){
						String log = (mainActivity).getString(R.string.share_message_refuseduploading);
						if(fileName != null){
							helper.createShareLogs(String.format(log, fileName), 1);
						}
					}
				}								
			};
			
			ShareHelper.createDialog(R.string.share_upload_title, message, true, sampleImage, onAgreeClickListener, onRefuseClickListener, R.string.agree, R.string.refuse);
		}
		
		return res;
	}
	
	/**
	 * Has no verifyRequest call. It compares _token with the stored peer token and does nothing
	 * unless they match.
	 */
	private static NanoHTTPD.Response connectCancel(InetAddress addr, String url, Properties header, Properties parms){
		ShareHelper helper = ShareHelper.getInstance();
		if(helper== null || helper.getRemoteService()== null ||helper.getRemoteService().getToken()== null )return null;
		if(helper.getRemoteService().getToken().equalsIgnoreCase(parms.getProperty("_token"))){
			helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
			helper.closeCurrentConnection();
		}
		return null;
	}
	
	/**
	 * Runs on the sending side when the peer answers an upload offer. Result "0" means refused,
	 * "2" means already complete, and any other value means agreed, with the peer's current size
	 * in fileSize.
	 */
	private static NanoHTTPD.Response uploadAnswer(InetAddress addr, String url, Properties header, Properties parms){
		if(!verifyRequest(addr, url, parms))
			return null;
		ShareHelper helper = ShareHelper.getInstance();
		RemoteService service = null;
		if(helper != null)
			service = helper.getRemoteService();		
		
		String result = parms.getProperty("result");
		if(service == null || Utility.stringIsEmpty(result)){
			helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
			return null;
		}
		
		String deviceName = service.getName();
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity == null)
		{
			helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
			return null;
		}
		// The file at index 0 of the uploading list is the one the answer refers to. An empty list
		// closes the alert and stops here.
		ArrayList<FileItem> uploadingFiles = helper.getUploadingFiles();
		if (uploadingFiles == null || uploadingFiles.size() == 0) {
			helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
			return null;
		}
		if(result.equals("0")){
			helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
			String message = mainActivity.getString(R.string.share_uploadanswer_refused);
			String unknown = mainActivity.getString(R.string.unknown);
			message = String.format(message, (deviceName != null && deviceName.length() > 0) ? deviceName : unknown);
			ShareHelper.createDialog(R.string.share_uploadanswer_title, message, false, null, null, null, R.string.ok, 0);
			FileItem file = uploadingFiles.get(0);
			if(helper != null){
				String log = (mainActivity).getString(R.string.share_message_refuseduploading);
				if(file != null){
					helper.createShareLogs(String.format(log, file.getFileName()), 0);
				}
			}
			if (helper.getAutoRemoteSericeStatus() != 0)
				helper.messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
		}else if (result.equals("2")) {
			helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
			String message = mainActivity.getString(R.string.share_uploadanswer_completed);
			String unknown = mainActivity.getString(R.string.unknown);
			message = String.format(message, (deviceName != null && deviceName.length() > 0) ? deviceName : unknown);
			ShareHelper.createDialog(R.string.share_uploadanswer_title, message, false, null, null, null, R.string.ok, 0);
			FileItem file = uploadingFiles.get(0);
			if(helper != null){
				String log = (mainActivity).getString(R.string.share_message_refuseduploading);
				if(file != null){
					helper.createShareLogs(String.format(log, file.getFileName()), 0);
				}
			}
			if (helper.getAutoRemoteSericeStatus() != 0)
				helper.messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
		}
		else {
			// isUploading is taken before any files are added, so it shows whether a transfer was
			// already running.
			ArrayList<FileItem> uploadingQueue = helper.getUploadingQueue();
			boolean isUploading = uploadingQueue != null && uploadingQueue.size() > 0 ? true : false;
			String fileSize = parms.getProperty("fileSize");
			FileItem file = uploadingFiles.get(0);
			if(helper != null){
				String log = (mainActivity).getString(R.string.share_message_agreeuploading);
				if(file != null){
					helper.createShareLogs(String.format(log, file.getFileName()), 0);
				}
			}
			// If the peer already holds as many bytes as the local file, nothing remains to send.
			// For example, a 5,000,000 offset against a 5,000,000-byte file shows the "larger"
			// dialog. An offset of 1,000,000 continues to the queue.
			if (Long.parseLong(fileSize) >= file.FileSize) {
				helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
				if(helper != null){
					String log = (mainActivity).getString(R.string.share_message_refuseduploading);
					if(file != null){
						helper.createShareLogs(String.format(log, file.getFileName()), 0);
					}
					ShareHelper.createDialog(
							R.string.share_uploadanswer_title,
							mainActivity
									.getString(R.string.share_uploadanswer_larger),
							false, null, null, null, R.string.ok, 0);
				}
			} else {
				if (uploadingQueue != null) {
					uploadingQueue.addAll(uploadingFiles);
					// For a file that is not itself a subtitle, each extension from getSubTitles
					// is tried beside it. For /movies/a.mp4 and "srt", it tries /movies/a.srt.
					// Each file that exists is queued with its path and length.
					String ext = file.getExt().toLowerCase();
					// queue the subtitles lying beside the file as well
					if (!Utility.isSubTitle(ext)) {
						String[] subTitles = Utility.getSubTitles(file.FilePath);
						if (subTitles != null && subTitles.length > 0) {
							String folderPath = file.getFolderPath();
							String fileNameNonExt = Utility.getFileNameWithoutExt(file.getFileName());
							if (!folderPath.endsWith("/"))
								folderPath = folderPath + "/";
							for (String subTitleExt : subTitles) {
								File subTitleFile = new File(folderPath
										+ fileNameNonExt + "." + subTitleExt);
								if (subTitleFile.exists()) {
									FileItem item = new FileItem();
									item.FilePath = subTitleFile
											.getAbsolutePath();
									item.FileSize = subTitleFile.length();
									uploadingQueue.add(item);
								}
							}
						}
					}
				}
				// A new FTP upload starts only when none was running, resuming at the peer's
				// offset. Auto status 2 moves to 3 at that point. Otherwise the added files just
				// join the running queue.
				if (!isUploading) {
					if (uploadingQueue == null || uploadingQueue.size() <= 0)
						return null;
					if (helper.getAutoRemoteSericeStatus() == 2) {
						helper.setAutoRemoteSericeStatus(3);
					}
					helper.startFtpUploading(Long.parseLong(fileSize));
				} else {
					helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
					if (helper.getAutoRemoteSericeStatus() != 0)
						helper.messageListener.sendEmptyMessage(ShareHelper.TASK_AUTO_COMPLETED);
				}
			}
		}
		// The pending uploading list is cleared on every path that reaches here. The early returns
		// above leave it in place.
		helper.removeUploadingFiles();
		if(result.equals("1")){
		}
		return null;
	}
	
	/**
	 * Only closes the open alert. The connection and the upload queue are left as they are.
	 */
	private static NanoHTTPD.Response uploadCancel(InetAddress addr, String url, Properties header, Properties parms){
		if(!verifyRequest(addr, url, parms))
			return null;	
		ShareHelper helper = ShareHelper.getInstance();
		if (helper != null)
			helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
		return null;
	}
	
	/**
	 * The device name is read before closeCurrentConnection, so the dialog can still name the peer
	 * that left.
	 */
	private static NanoHTTPD.Response disconnect(InetAddress addr, String url, Properties header, Properties parms){
		if(!verifyRequest(addr, url, parms))
			return null;
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity == null)
			return null;
		ShareHelper helper = ShareHelper.getInstance();
		if(helper != null){
			helper.messageListener.sendEmptyMessage(ShareHelper.TASK_CLOSEALERT);
			String deviceName = helper.getRemoteService().getName();
			
			String message = mainActivity.getString(R.string.share_disconnection_message);
			message = String.format(message, deviceName);
			
			View.OnClickListener onOKClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			};
			ShareHelper.createDialog(R.string.share_disconnection_title, message, false, null, onOKClickListener, null, R.string.ok, 0);
			helper.closeCurrentConnection();
		}
		return null;
	}
	
	/**
	 * Besides verifyRequest's check against this device's token, the same token must also equal
	 * the stored peer token before the dialog is shown. When called from upload or getFileSize, it
	 * checks that request's parameters.
	 */
	private static NanoHTTPD.Response disallow(InetAddress addr, String url, Properties header, Properties parms){
		if(!verifyRequest(addr, url, parms))
			return null;
		ShareHelper helper = ShareHelper.getInstance();
		if(helper == null)
			return null;
		RemoteService service = helper.getRemoteService();
		String token = parms.getProperty("token");
		if(service == null || Utility.stringIsEmpty(token) || !token.equals(service.getToken())){
			return null;
		}
		String name = service.getName();
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity == null)
			return null;
		String message = mainActivity.getString(R.string.share_disallow_message);
		if(name == null || name.length() <= 0){
			name = mainActivity.getString(R.string.unknown);
		}
		message = Utility.getStringFromFormat(message, name);
		ShareHelper.createDialog(R.string.share_disallow_title, message, false, null, null, null, R.string.ok, 0);
		return null;
	}
	
	/**
	 * Tells the peer how much of a file is already here through the File-Size header. Any folder
	 * or SD card problem returns null with no header.
	 */
	private static NanoHTTPD.Response getFileSize(InetAddress addr, String url, Properties header, Properties parms){
		if(!verifyRequest(addr, url, parms))
			return null;
		NanoHTTPD.Response res = null;
		String fileName = parms.getProperty("file");
		if(fileName == null || fileName.length() == 0){
			res = disallow(addr, url, header, parms);
			return res;
		}
		int pathIndex = fileName.indexOf("/");
		if(pathIndex > -1){
			res = disallow(addr, url, header, parms);
			return res;
		}
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity == null)
			return null;
		String incomeFolder = Setting.getIncomingFolder();
		if(incomeFolder == null || incomeFolder.length() == 0){
			return null;
		}
		if(!Setting.isSDCardOK() || !Setting.isSDCardCanWrite()){
			return null;
		}
		
		File folder = new File(incomeFolder);
		if(!folder.exists()){
			if(!folder.mkdirs())
				return null;
		}
		if(!folder.canWrite())
			return null;
		
		long fileCurrentSize = 0;
		String filePath = incomeFolder;
		if(!filePath.endsWith("/"))
			filePath += "/";
		filePath += fileName;
		File file = new File(filePath);
		if(file.exists()){
			fileCurrentSize = file.length();
		}
		
		long fileSize = Long.parseLong(parms.getProperty("size"));
		
		res = new NanoHTTPD.Response("200 OK", "text/plain", "OK");
		// For a requested size of 5,000,000: 1,200,000 bytes present gives "1200000", a complete
		// file gives "-1", and no file gives "0".
		if(fileCurrentSize >= fileSize){
			res.header.setProperty("File-Size", "-1");
		}else{
			res.header.setProperty("File-Size", Long.toString(fileCurrentSize));
		}
		// The FTP receiver is started whenever a size answer is built, so the peer can upload
		// right after asking.
		ShareHelper.getInstance().startFtp();
		
		return res;
	}
	
	/**
	 * Forwards the request body and the integer x and y parameters to the main activity as a
	 * TASK_REMOTE_SAMPLEVIEW message. Missing or non-numeric coordinates make parseInt throw.
	 */
	private static NanoHTTPD.Response sample(InetAddress addr, String url, Properties header, Properties parms, byte[] data){
		if(!verifyRequest(addr, url, parms))
			return null;
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity == null)
			return null;
		Message msg = new Message();
		msg.what = MReliPlayerActivity.TASK_REMOTE_SAMPLEVIEW;
		msg.obj = data;
		msg.arg1 = Integer.parseInt((String) parms.get("x"));
		msg.arg2 = Integer.parseInt((String) parms.get("y"));
		Utility.LogD("Debug", String.format("Response sample x=%d y=%d", msg.arg1, msg.arg2));
		mainActivity.messageListener.sendMessage(msg);
		
		return null;
	}
	
	/**
	 * Needs no token, so any device can read the type, nick, version and the id it sent. With no
	 * share name and no activity, the reply is {"type":"Android", "nick":"", "version":"",
	 * "id":"…"}.
	 */
	public static NanoHTTPD.Response getInfo(InetAddress addr, String url, Properties header, Properties parms){
		String id = parms.getProperty("id");
		String nick = Setting.getConfig("config_sharename");
		if(nick == null || nick.length() <= 0){
			nick = "";
		}
		String version = "";
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity != null){
			version = mainActivity.getMainAppVersionName(mainActivity);;
		}
		String type = "Android";
		String status = String.format("{\"type\":\"%s\", \"nick\":\"%s\", \"version\":\"%s\", \"id\":\"%s\"}", type, nick, version, id);
		NanoHTTPD.Response res = new NanoHTTPD.Response("200 OK", "text/plain", status);
		res.addHeader("Content-Type", "text/json");
		return res;
	}
	
	/**
	 * Takes no token; only the network gateway's address is accepted.
	 */
	private static NanoHTTPD.Response askAP(InetAddress addr, String url, Properties header, Properties parms){	
		
		ShareHelper helper = ShareHelper.getInstance();
		if(helper == null)
			return null;
		MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
		if(mainActivity == null)
			return null;
	
		// only the gateway may announce itself as access point
		if (addr == null || addr.getHostAddress() == null || Reachability.getInstance().getGatewayIp()== null || !addr.getHostAddress().equals(Reachability.getInstance().getGatewayIp().getHostAddress() )){
			return null;
		}
		String name = parms.getProperty("name");
		String token = parms.getProperty("token");
		String port = parms.getProperty("port");		
			
				
		// The announcing device is stored both as the current AP service and in the AP list. The
		// reply headers carry this device's name, token and port so the gateway can call back.
		RemoteService service = new RemoteService();
		service.setName(name);
		service.setToken(token);
		service.setPort(Integer.parseInt(port));
		service.setIP(addr.toString()); 
		helper.setApService(service);
		helper.addApService(service);
		
		NanoHTTPD.Response res = new NanoHTTPD.Response("200 OK", "text/plain", "OK");
		res.header.setProperty("name", RemoteService.getServiceName());
		res.header.setProperty("token", helper.getToken());
		res.header.setProperty("port", String.valueOf(ShareHelper.HTTPSERVER_PORT));
				
	
		return res;
	}
	
	/**
	 * Keep-alive from the peer: it clears the offline flag and logs the restored connection only
	 * when the flag was set.
	 */
	private static NanoHTTPD.Response poke(InetAddress addr, String url, Properties header, Properties parms){
		if(!verifyRequest(addr, url, parms))
			return null;
		ShareHelper helper = ShareHelper.getInstance();
		if (helper != null){
			RemoteService service = helper.getRemoteService();
			if (service != null){
				if (service.getOffline()){
					service.setOffline(false);
					MReliPlayerActivity mainActivity = MReliPlayerActivity.getCurrentInstance();
					if(mainActivity != null){
						helper.createShareLogs((mainActivity).getString(R.string.share_message_restoreconnected), 0);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true only when the request token equals this device's token. With no stored service
	 * or either token empty, it returns false and sends nothing.
	 */
	private static boolean verifyRequest(InetAddress addr, String url, Properties parms){
		String token = parms.getProperty("token");
		ShareHelper helper = ShareHelper.getInstance();
		RemoteService service = null;
		if(helper != null)
			service = helper.getRemoteService();
		if(service == null || token == null || Utility.stringIsEmpty(token) ||
				Utility.stringIsEmpty(helper.getToken()))
			return false;
		if(token.equals(helper.getToken())){
			return true;
		}
		// a wrong token: tell the sender it is not allowed
		Utility.LogD("Debug", String.format("token=%s _token=%s", token, helper.getToken()));
		// On a mismatch, it sends DISALLOW to the sender's address at the port the request named,
		// echoing the rejected token and the stored peer's name.
		String ip = addr.getHostAddress();
		String port = parms.getProperty("port");
		String disallowUrl = String.format("http://%s:%s/%s?name=%s&token=%s",
				ip, port, MOLIURL_DISALLOW, service.getName(), token);
		HttpRequest.asyncGet(disallowUrl);
		return false;
	}
}
