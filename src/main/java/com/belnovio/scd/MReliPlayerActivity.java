/*
 * Drives the main screen of a video player. It loads native decoder libraries that match the CPU,
 * turns launch intents into playback, and shows the recent, all-video and folder lists in three
 * tabs. Lists are built on background threads (RefreshFileTask, ScanVideoFoldersTask,
 * RefreshMediaInfoTask), which report back through the messageListener Handler; its TASK_ codes
 * carry each cross-thread step onto the UI thread. Sort and filter choices are stored per list
 * type in Setting, and showFileList re-reads them before each rebuild. Live instances are kept in
 * a static map keyed by creation time, and the share thread and media-info thread are static and
 * are stopped only when the last instance is destroyed.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore.Video.Media;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calsanix.myinterface.mcinterface;
import com.belnovio.share.RemoteService;
import com.belnovio.share.ShakeHandler;
import com.belnovio.share.ShareActivity;
import com.belnovio.share.ShareHelpActivitys;
import com.belnovio.share.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MReliPlayerActivity extends Activity{
	/**
	 * Key of the instance that getCurrentInstance treats as current. onCreate sets it to the
	 * newest instance, and onDestroy moves it to some remaining key when the current one goes
	 * away.
	 */
	private static Long 						_currentInstanceKey;
	/**
	 * Every live instance, keyed by its creation time in milliseconds. getInstance looks instances
	 * up by this key, which this activity also puts as the InstanceKey extra on each intent it
	 * starts.
	 */
	private static HashMap<Long, MReliPlayerActivity> 	_instances	= new HashMap<Long, MReliPlayerActivity>();
	private Long								_instanceKey;
	/**
	 * TASK_ values are Message.what codes dispatched by messageListener. TASK_SEARCHVIDEO is also
	 * compared against arg1 of TASK_CHECKSDCARD_COMPLETE to force the search prompt.
	 */
	public static final int 					TASK_SHOWFILELIST			=  2;
	public static final int 					TASK_SHOWHEADERVIEW			=  8;
	public static final int 					TASK_SHOWFOOTERVIEW			=  9;
	public static final int 					TASK_HIDDENHEADERVIEW		= 10;
	public static final int 					TASK_HIDDENFOOTERVIEW		= 11;
	
	public static final int 					TASK_KEEPSCREENON			= 22;
	public static final int 					TASK_KEEPSCREENOFF			= 23;
	/**
	 * Context-menu item ids handled in onContextItemSelected, counted up from Menu.FIRST.
	 */
	private static final int 					MENU_PLAYFROMBEGINNING		= Menu.FIRST;
	private static final int 					MENU_FILEINFO				= Menu.FIRST + 1;
	private static final int 					MENU_DELETE					= Menu.FIRST + 2;
	
	/**
	 * Tab indexes double as positions in the tabViews array built by initTabs, so the order
	 * recent, video, folder must match that array.
	 */
	public static final int 					TAB_RECENT					= 0;
	public static final int 					TAB_VIDEO					= 1;
	public static final int 					TAB_FOLDER					= 2;
	/**
	 * Dialog ids for showDialog. The four sort ids also serve as the list-type keys under which
	 * sort, filter and scroll state are saved.
	 */
	private static final int 					DIALOG_STYLE				= 1;
	private static final int 					DIALOG_SORTRECENT			= 2;
	private static final int 					DIALOG_SORTVIDEOS			= 3;
	private static final int 					DIALOG_SORTFOLDERS			= 4;
	private static final int 					DIALOG_SORTSUBVIDEOS		= 5;
	private static final int 					DIALOG_CLEARRECENT			= 6;
	/**
	 * Currently selected tab, one of the TAB_ values. Together with _isShowSubVideos it decides
	 * what getSortDialogType returns, and so which list is loaded.
	 */
	private int 								_tabIndex;
	/**
	 * Row picked in the play-style dialog. It is read only when OK is pressed, and an out-of-range
	 * value falls back to the first style.
	 */
	private int 								_currentStyle;
	
	/**
	 * Splash layout shown until the first list load completes. While it is visible, showFileList
	 * does not open the loading popup.
	 */
	private RelativeLayout		 				_starterLayout;
	/**
	 * Task of the most recent refresh. The TASK_LOOP_COMPLETE handler reads its ListAdapter and
	 * HiddenCount fields once the thread posts completion.
	 */
	private RefreshFileTask						_refreshFileTask;
	/**
	 * Non-null while the loading popup exists. isBusy counts any non-null value as busy, even if
	 * the popup failed to show.
	 */
	private PopupWindow							_progressDialog;
	/**
	 * Video chosen by the long press that started a drag. It is sent for upload when the drag is
	 * released over the share strip.
	 */
	private FileItem							_waitintForUpload;
	/**
	 * Stays true while a start or stop request waits on the share thread; MyShareStartHander
	 * clears it after handling the request.
	 */
	public static boolean 						_startShareHandlerFlag = false;
	public static boolean 						_stopShareHandlerFlag = false;
	/**
	 * Single background looper, shared by all instances, on which sharing is started and stopped.
	 * startShare creates it lazily and the last onDestroy quits it.
	 */
	private static HandlerThread 				_shareHandlerThread = null;
	/**
	 * Row chosen in the subtitle picker shown before playback. It is reset to 0 each time the
	 * picker is built.
	 */
	private int									_subtitleIndex;
	
	/**
	 * True while the folder tab lists one folder's videos instead of the folder list. Back, the
	 * header view and the folder tab all clear it.
	 */
	private boolean 							_isShowSubVideos;
	/**
	 * True during a local long-press drag. While it is set, incoming remote previews in
	 * TASK_REMOTE_SAMPLEVIEW are ignored.
	 */
	private boolean 							_isDragging;
	/**
	 * Folder whose videos are listed while _isShowSubVideos is true. It is also part of the saved
	 * scroll-position key for that list.
	 */
	private String 								_currentFolder;
	/**
	 * None means no choice has been loaded yet. getFileList and the sort dialog replace it with
	 * getDefaultSortType before using it.
	 */
	private SortType 							_sortType 					= SortType.None;
	private Boolean 							_sortAscending				= true;
	/**
	 * When true, filterFileItems hides empty folders on the folder list, or finished videos on the
	 * file lists.
	 */
	private boolean 							_filterSelected;
	/**
	 * Touch-down point, recorded only when a remote service is connected and online and the folder
	 * list is not showing. A non-null value turns the next long press into a drag instead of the
	 * options dialog.
	 */
	private Point 								_touchPoint;
	private Thread								_refreshFileThread;
	private Thread 								_scanVideoFoldersThread;
	/**
	 * Static so that only one media-info scan runs across all instances. It is replaced by a new
	 * Thread around the same task once it has finished.
	 */
	private static Thread 						_refreshMediaInfo;
	private static RefreshMediaInfoTask 		_refreshMediaInfoTask;
	private ScanVideoFoldersTask 				_scanVideoFoldersTask;
	private View 								_headerView;
	private View 								_footerView;
	public  static ShakeHandler 				_shakeHandler;
	/**
	 * Daemon timer that runs the delayed TASK_SAMPLE_END check. Only one is pending at a time,
	 * because each new request cancels the previous timer.
	 */
	private Timer 								_sampleTimer;
	private static final int 					TASK_CHECKWIFI_STATUE		= 20;
	public static final int 					TASK_LOOP_COMPLETE			= 0;
	public static final int 					TASK_CHECKSDCARD_COMPLETE	= 1;
	public static final int 					TASK_REFRESHMEDIAINFOTHREAD	= 3;
	public static final int 					TASK_PLAYERBEGIN			= 4;
	public static final int 					TASK_PLAYEREND				= 5;
	public static final int TASK_CLOSEPROGRESSBAR = 6;
	public static final int 					TASK_SHOWMESSAGE			= 7;
	public static final int 					TASK_SHOWUPGRADE			= 12;
	public static final int 					TASK_SEARCHVIDEO			= 13;
	public static final int 					TASK_SAMPLEVIEW				= 14;
	public static final int 					TASK_REMOTESERVICE_CHANGED	= 15;
	public static final int 					TASK_REMOTE_SAMPLEVIEW		= 16;
	public static final int 					TASK_SAMPLE_END				= 17;
	public static final int 					TASK_PROGRESS_CHANGED		= 18;
	private static final int 					TASK_SHAREHELP_START		= 19;
	private static final int 					TASK_SHAREHELP_STOP			= 21;
	/**
	 * Search prompt dialog. isBusy reports busy while it is showing.
	 */
	private Dialog 								_searchDialog;
	private PopupWindow							_sortDialog;
	/**
	 * Floating preview of the dragged video, added lazily. When hidden it is parked off screen at
	 * a left margin of -200.
	 */
	private View 								_sampleView;
	/**
	 * Device id, read on the version-check thread before getUpgradeUrl puts it into the query.
	 */
	private String 								_uuid;
	private ConnectionChangeReceiver 			_connectionChangeReceiver	= null;
	/**
	 * When false, the next delayed message in showMessage is swallowed once and the flag is set
	 * back to true. This keeps the sort prompt from appearing right after a launch that starts
	 * playback.
	 */
	private boolean 							_showToast;
	/**
	 * True when launched through ACTION_VIEW. Such instances neither create nor dispose the shared
	 * shake handler.
	 */
	private boolean 							_isFromOuter;
	/**
	 * Set when a player is started and cleared by TASK_PLAYEREND. While it is true, further
	 * TASK_PLAYERBEGIN requests are dropped.
	 */
	private boolean 							_isPlaying;
	/**
	 * Cleared when a context menu is built, so the item click delivered after a long press is
	 * ignored. Each touch-down sets it again.
	 */
	private boolean 							_isClickEvent;
	private Toast								_toast;
	/**
	 * Time of the last touch-down or drag move. The sample timer ends a drag after 10 seconds
	 * without either.
	 */
	private long 								_touchInterval;
	
	
	/**
	 * Called from onCreate before the native library checks, so it runs even when those checks end
	 * the launch early.
	 */
	private void setmenulogo()
	{
		 mcinterface inf=new mcinterface();
	     inf.setmyinterfaceP3(this,2);
	}
	/**
	 * Pairs with reportResumeToAnalytics in onResume, so the analytics agent gets a pause for each
	 * resume.
	 */
	@Override
    public void onPause(){
        super.onPause();
        reportPauseToAnalytics();
    }
	
	/**
	 * Returns null for an unknown key or for an instance already removed in onDestroy.
	 */
	public static MReliPlayerActivity getInstance(Long key) {
		return _instances.containsKey(key) ? _instances.get(key) : null;
	}

	/**
	 * If the current key is gone, returns whichever remaining instance comes first in the HashMap,
	 * whose order is undefined. Returns null only when no instance is live.
	 */
	public static MReliPlayerActivity getCurrentInstance() {
        return _instances.containsKey(_currentInstanceKey) ?
                _instances.get(_currentInstanceKey) :
                !_instances.isEmpty() ?
                        (MReliPlayerActivity)_instances.values().toArray()[0] :
                        null;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The creation time becomes this instance's key and the InstanceKey extra on later
        // intents. Registering before any early return keeps getCurrentInstance valid for the
        // dialogs shown below.
        _instanceKey = System.currentTimeMillis();
        _instances.put(_instanceKey, this);
        _currentInstanceKey = _instanceKey;

        Utility.addContext(this);

		super.onCreate(savedInstanceState);
		setmenulogo();
		// The launch stops here when the lib folder is missing or no matching native libraries
		// load. Each failure path has already shown a dialog whose buttons finish the activity.
		if (this.checkInstallError()) {
			if (!this.checkNativeLibs())
				return;
		} else
			return;
		Intent intent = this.getIntent();
		String action = intent.getAction();
		// Must run before setContentView, which the else branch calls further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(!Setting.getScriptState()){
			Setting.setScriptState(true);
		}
		if (Utility.isKonka())
			Utility.changeSDPath();
		// External open: the URI scheme decides how a playable path is found. file and content
		// paths must exist or the activity finishes; http links are passed on with decode index 1
		// instead of the stored index.
		if (Intent.ACTION_VIEW.equals(action)) {
			_showToast = false;
			_isFromOuter = true;
			String videofile = intent.getDataString();
			// A null data string becomes empty below, matches no scheme and ends in the
			// invalid-video toast.
			videofile = Uri.decode(videofile);
			if (videofile == null)
				videofile = "";
			if(videofile.startsWith("file://")){
				videofile = videofile.substring("file://".length());
				File file = new File(videofile);
				if (file.exists()){
					// Local files play with the decoder index stored in settings.
					int decode = Setting.getPlayDecodeIndex();
					Bundle data = new Bundle();
					
					data.putString("file", videofile);
					data.putInt("decode", decode);
					SendMessage(TASK_PLAYERBEGIN, data);
				}
				else
					this.finish();
			}
			else if(videofile.startsWith("http://")){
				Bundle data = new Bundle();
				
				data.putString("file", videofile);
				data.putInt("decode", 1);
				SendMessage(TASK_PLAYERBEGIN, data);
			}
			else if(videofile.startsWith("content://")){
		        // A content URI is resolved to a file path through the media store's DATA column.
		        // A SecurityException leaves the cursor null, and nothing more happens on this
		        // branch.
		        Uri uri = Uri.parse(videofile);
		        String[] proj = { Media.DATA };
		        Cursor actualvideocursor = null;
		        try {
		        	actualvideocursor = this.getContentResolver().query( uri, proj, null, null, null);
		        }
		        catch (SecurityException se) {
		        	se.printStackTrace();
		        }
		        
		        if ( actualvideocursor != null ){
		        	int actual_video_column_index;
		        	String video_path = "";
		        	try {
		        		actual_video_column_index = actualvideocursor.getColumnIndexOrThrow( Media.DATA );
			            actualvideocursor.moveToFirst();
			            video_path = actualvideocursor.getString( actual_video_column_index );
			        } catch (IllegalArgumentException ex) {
			            actualvideocursor.close();
			            return;
			        }
			        catch (CursorIndexOutOfBoundsException ex) {
			        }
					// Also reached when the cursor is empty. video_path then stays empty, so the
					// existence check below finishes the activity.
					actualvideocursor.close();
					
					File file = new File(video_path);
						if (file.exists()) {
							int decode = Setting.getPlayDecodeIndex();
							Bundle data = new Bundle();
							data.putString("file", video_path);
							data.putInt("decode", decode);
							SendMessage(TASK_PLAYERBEGIN, data);
						}
						else
							this.finish();
				}
			}
			else{
				// Any other scheme only shows a toast, and the activity stays open.
				Toast.makeText(this, "Invalid video.", Toast.LENGTH_SHORT).show();
			}
		} else {
			// A launch from inside the app can name a file to play at once. The request is queued
			// before the layout is built and runs when messageListener handles it.
			String videofile = intent.getStringExtra("file");
			if (!Utility.stringIsEmpty(videofile)) {
				File file = new File(videofile);
				if (file.exists()) {
					int decode = Setting.getPlayDecodeIndex();
					_showToast = false;
					Bundle data = new Bundle();
					data.putString("file", videofile);
					data.putInt("decode", decode);
					SendMessage(TASK_PLAYERBEGIN, data);
				}
			}
			// The main layout is set only on this branch; an instance opened through ACTION_VIEW
			// never inflates it.
			this.setContentView(R.layout.main);
			_starterLayout = (RelativeLayout)this.findViewById(R.id.StarterLayout);
			ListView listview = (ListView)this.findViewById(R.id.ListViewVideoFile);
			// On a fresh start the splash and its endless rotation hide the list until
			// TASK_LOOP_COMPLETE. After a state restore the splash setup is skipped.
			if(savedInstanceState == null){
				_starterLayout.setVisibility(View.VISIBLE);
				
				listview.setVisibility(View.GONE);
				
				Animation animation = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			    animation.setInterpolator(new LinearInterpolator());
			    animation.setRepeatCount(Animation.INFINITE);
			    findViewById(R.id.StarterLoading).startAnimation(animation);
			}
			this.initTabWidth();
			_showToast = true;
			
			// Without a usable SD card the no-card layout shows, and CheckSDCardTask polls until
			// the card appears and then posts TASK_CHECKSDCARD_COMPLETE. On first use the help
			// screen still opens after one second.
			if(!Setting.isSDCardOK()){
				if(Setting.getFristTimeUse()){
					Runnable openHelp = new Runnable(){
						@Override
						public void run() {
							Intent intent = new Intent(MReliPlayerActivity.this, ShareHelpActivitys.class);
							getCurrentInstance().startActivity(intent);
							_starterLayout.setVisibility(View.GONE);
						}
					};
					listview.postDelayed(openHelp, 1000);
				}
				else{
					_starterLayout.setVisibility(View.GONE);
				}
				this.findViewById(R.id.NoSDCardLayout).setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
				new Thread(new CheckSDCardTask()).start();
			}
			else {
				// On first use the help screen opens after one second and no list is loaded.
				// Otherwise list loading starts 50 ms later through TASK_CHECKSDCARD_COMPLETE.
				if(Setting.getFristTimeUse()){
					Runnable openHelp = new Runnable(){
						@Override
						public void run() {
							Intent intent = new Intent(MReliPlayerActivity.this, ShareHelpActivitys.class);
							getCurrentInstance().startActivity(intent);
							_starterLayout.setVisibility(View.GONE);
						}
					};
					listview.postDelayed(openHelp, 1000);
				}
				else{
					SendMessage(TASK_CHECKSDCARD_COMPLETE, 50);
				}
			}
			
			// A default capture folder is chosen only when none is stored, so a user choice is
			// never overwritten.
			String capturePath = Setting.getVideoCapturePath();
			if (capturePath == null || (capturePath != null && capturePath.equals("")))
				checkCapturePath();
		
			// One connectivity receiver is registered per launch and removed in onDestroy. If
			// sharing is switched on in settings, it starts right away.
			registerReceiver();
			if(Setting.getIsOpenShare()){
				startShare();
			}
			
			TextView tv = (TextView)findViewById(R.id.VerticalTextView);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.verticalview);
			anim.setFillAfter(true);
			tv.setAnimation(anim);

			// On first use the camera album folder is registered if it holds any videos.
			if (Setting.getFristTimeUse()){
			     addAlbumFolder();
			} 
	        setShakeHandler(true);
	        
	        // Records the Wi-Fi state so that revertOriginalWifi in onDestroy can restore it.
	        Reachability.getInstance().checkOriginalWifi();
	        if (Reachability.getInstance().isWiFiConnected())
	        	Utility.rate();
		}
	}
	private void reportResumeToAnalytics(){
	  MobclickAgent.onResume(this);
	}
	
	private void reportPauseToAnalytics(){
		  MobclickAgent.onPause(this);
	}
	
	/**
	 * Can be called from any thread. The flag stays true until the share thread has handled the
	 * request, and the HandlerThread is created only on the first call.
	 */
	public static void startShare() {
		_startShareHandlerFlag = true;
		Reachability reach = Reachability.getInstance();
		if(reach.isWiFiEnabled() && reach.isAPEnabled())// turn wifi off while the access point is enabled
			reach.setWifiEnabled(false);
        if(_shareHandlerThread == null)
        {
        	Utility.LogD("Debug", "new HandlerThread");
        	_shareHandlerThread = new HandlerThread("shareHanderStartThread"+System.currentTimeMillis());
        	_shareHandlerThread.start();
        }
		new MyShareStartHander(_shareHandlerThread.getLooper()).sendEmptyMessage(TASK_SHAREHELP_START);
	}
	
	/**
	 * Does nothing before startShare has created the share thread.
	 */
	public static void stopShare() {
		if(_shareHandlerThread != null)
		{
			_stopShareHandlerFlag = true;
			new MyShareStartHander(_shareHandlerThread.getLooper()).sendEmptyMessage(TASK_SHAREHELP_STOP);
		}
	}
	/**
	 * Runs on the share thread's looper, so ShareHelper start and stop work stays off the UI
	 * thread. start uses whichever instance is current when the message is handled, not when it
	 * was sent.
	 */
	static class MyShareStartHander extends Handler {
		public MyShareStartHander(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case TASK_SHAREHELP_START:
					ShareHelper shareHelper = ShareHelper.getInstance();
					if(shareHelper != null){
						shareHelper.start(MReliPlayerActivity.getCurrentInstance());
					}
					_startShareHandlerFlag = false;
					break;
				case TASK_SHAREHELP_STOP:
					shareHelper = ShareHelper.getInstance();
					// A connected remote is disconnected before the helper itself stops.
					if(shareHelper != null && shareHelper.getRemoteService() != null && shareHelper.getRemoteService().getConnected()){
						shareHelper.disconnect();
					}
					if(shareHelper != null){
						shareHelper.stop();
					}
					_stopShareHandlerFlag = false;
					break;
			}
		}
	}
	
	/**
	 * Upper-case DCIM wins when both spellings exist. A folder is registered only if it holds at
	 * least one video and is not listed already.
	 */
	private void addAlbumFolder(){
		if(!Setting.isSDCardOK())
			return ;
		String sdRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File f = new File(sdRootPath + "/DCIM");
		File f1 = new File(sdRootPath + "/dcim");
		if(f.exists() && f.canRead()){
			ArrayList<FileItem> fileItems = FileItem.getVideoFiles(f.getAbsolutePath());
			if (fileItems != null && fileItems.size() != 0 && !VideoData.isContainsFolder(f.getAbsolutePath())){
				VideoData.addVideoFolder(f.getAbsolutePath());
			}
		}
		else if(f1.exists() && f1.canRead()){
			ArrayList<FileItem> fileItems = FileItem.getVideoFiles(f1.getAbsolutePath());
			if (fileItems != null && fileItems.size() != 0 && !VideoData.isContainsFolder(f1.getAbsolutePath())){
				VideoData.addVideoFolder(f1.getAbsolutePath());
			}
		}
	}

	/**
	 * Tries four camera folders in order and stores the first writable one. If none is writable
	 * the setting stays empty, so onCreate tries again on the next launch.
	 */
	private void checkCapturePath(){
		if(!Setting.isSDCardCanWrite())
			return ;
		String sdRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File f = new File(sdRootPath + "/DCIM/Camera");
		if(f.exists() && f.canWrite()){
			Setting.setVideoCapturePath(sdRootPath + "/DCIM/Camera");
		}
		else {
			File f1 = new File(sdRootPath + "/DCIM/camera");
			if(f1.exists() && f1.canWrite()){
				Setting.setVideoCapturePath(sdRootPath + "/DCIM/camera");
			}
			else {
				File f2 = new File(sdRootPath + "/DCIM/100MEDIA");
				if(f2.exists() && f2.canWrite()){
					Setting.setVideoCapturePath(sdRootPath + "/DCIM/100MEDIA");
				}
				else {
					File f3 = new File(sdRootPath + "/DCIM/100media");
					if(f3.exists() && f3.canWrite()){
						Setting.setVideoCapturePath(sdRootPath + "/DCIM/100media");
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the lib folder beside the app's files directory exists. Otherwise it shows
	 * the reinstall dialog and returns false, so the result reads opposite to the method name.
	 */
	private boolean checkInstallError() {
		Context context = this.getApplicationContext();
		File f = context.getFilesDir();
		File d = new File(f, "../lib");
		Utility.LogE("install", d.getAbsolutePath());
		if (!d.exists()) {
			
			showInstallErrorDialog();
			
			Utility.LogE("Error", "install failure.");
			return false;
		} else
			return true;
	}

	/**
	 * Returns an empty string when the package lookup fails or the version name is unset. Callers
	 * trim the result to all but its last dotted part.
	 */
	public String getMainAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (null == versionName || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Same lookup as getMainAppVersionName but for another package. A package that is not
	 * installed yields an empty string.
	 */
	private String getAppVersionName(Context context, String pkgneeded) {
		String appVersionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(pkgneeded, 0);
			appVersionName = pi.versionName;
			if (null == appVersionName || appVersionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return appVersionName;
	}
	
	/**
	 * Maps the CPU to one library package and file suffix, then loads them. Example: an arch
	 * starting with 7 that supports NEON gives suffix _v7neon, but an arch 7 whose processor
	 * string contains (v6l) is handled as ARMv6. Any arch not starting with 5, 6 or 7 shows the
	 * unsupported dialog and returns false.
	 */
	private boolean checkNativeLibs() {
		Anchor3JNICpudetect cpu_info = new Anchor3JNICpudetect();
		String cpuprocessor = cpu_info.getCPUProcessor();
		String cpu_arch = cpu_info.getCPUArch();
		String pkgneeded = null; 
		String suffix = null;
		boolean b_cpu_support = true;
		// v7 cpus reporting a v6l processor are treated as armv6
		boolean b_armv6 = false;
		if(cpu_arch.startsWith("7") && cpuprocessor.matches(".*\\s+\\(v6l\\).*")) {
			b_armv6 = true;
		}
		if (cpu_arch.startsWith("7") && !b_armv6) {
			Utility.LogD("cpu_info", "armv7 cpu");
			if (cpu_info.isSupportNeon()) {
				Utility.LogD("cpu_info", "support Neon");
				pkgneeded = "com.belnovio.android.libv7aneon";
				suffix = "_v7neon";
			} else if (cpu_info.isSupportVFPV3()) {
				Utility.LogD("cpu_info", "support vfpv3");
				pkgneeded = "com.belnovio.android.libv7avfpv3";
				suffix = "_v7vfpv3";
			} else {
				Utility.LogD("cpu_info", "support vfp");
				pkgneeded = "com.belnovio.android.libv7a";
				suffix = "_v7a";
			}
		} else if (cpu_arch.startsWith("6") || b_armv6) {
			Utility.LogD("cpu_info", "armv6");
			if (cpu_info.isSupportVFP()) {
				Utility.LogD("cpu_info", "support vfp");
				pkgneeded = "com.belnovio.android.libv6vfp";
				suffix = "_v6vfp";
			} else {
				pkgneeded = "com.belnovio.android.libv6";
				suffix = "_v6";
			}
		} else if (cpu_arch.startsWith("5")) {
			Utility.LogD("cpu_info", "armv5");
			if (cpu_info.isSupportVFP()) {
				Utility.LogD("cpu_info", "support vfp");
				pkgneeded = "com.belnovio.android.libv5tevfp";
				suffix = "_v5tevfp";
			} else {
				pkgneeded = "com.belnovio.android.libv5te";
				suffix = "_v5te";
			}
		} else {
			b_cpu_support = false;
			Utility.LogE("cpu_info", "cpu not support arch:" + cpu_arch);
		}
		if(b_cpu_support){
			if(!LoadLibsFromPkg(pkgneeded, suffix))
				b_cpu_support = false;
		}
		else {
			showUnsupportedArch(cpu_info);
			b_cpu_support = false;
		}
		return b_cpu_support; 
	}
	
	/**
	 * Both the OK button and the listener given to create finish the activity.
	 */
	private void showUnsupportedArch(Anchor3JNICpudetect cpu_info){
		String error_unsupported_cpu = String.format(getString(R.string.msg_unsupported_cpu), cpu_info.getCPUFamily(), cpu_info.getCPUArch());
		Dialog dialog = new MyDialog(this)
		.setIcon(R.drawable.dialog_err)
		.setTitle(R.string.unsupported_cpu_title)
		.setMessage(error_unsupported_cpu)
		.setNegativeButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MReliPlayerActivity.this.finish();
			}})
			.create(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MReliPlayerActivity.this.finish();
				}});
		dialog.show();
	}
	
	/**
	 * OK opens the platform uninstall screen for a fixed package URI, and a missing handler is
	 * only logged. Cancel and the listener given to create finish the activity.
	 */
	private void showInstallErrorDialog() {
		String error_need_notify = getString(R.string.package_install_error);
		Dialog dialog = new MyDialog(this)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.package_reinstall_title)
		.setMessage(error_need_notify)
		.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
		        Uri packageURI = Uri.parse("package:com.belnovio.android");          
		        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
		        MReliPlayerActivity.this.startActivity(uninstallIntent);
				}
				catch(ActivityNotFoundException re){
					re.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MReliPlayerActivity.this.finish();
			}
		}).create(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MReliPlayerActivity.this.finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * Tab widths depend on the display width, and the full-screen loading popup is rebuilt so it
	 * matches the new display size.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
		this.initTabWidth();
		if(_progressDialog != null && _progressDialog.isShowing()){
			_progressDialog.dismiss();
			_progressDialog = null;
			showProgressBar();
		}
	}
	
	@Override
	protected void onResume(){
		if(Setting.getIsHasException()){
		}
		super.onResume();
		reportResumeToAnalytics();
		
	}
	
	/**
	 * Only schedules dismissal of the loading popup; the dismissal itself runs 300 ms later.
	 */
	@Override
	protected void onStop() {
		closeProgressBar();
		super.onStop();
	}
	
	/**
	 * Listeners and the timer stop first. Shared sharing and media-info work stops only when this
	 * is the last live instance. The instance is unregistered at the end, after which
	 * getCurrentInstance no longer returns it.
	 */
	@Override
	protected void onDestroy() {
		Utility.removeContext(this);

		// Cancelling the sample timer keeps its pending check from running against this instance's
		// views.
		if(_sampleTimer != null){
			_sampleTimer.cancel();
			_sampleTimer.purge();
			_sampleTimer = null;
		}

		setShakeHandler(false);
		unregisterReceiver();

		if(Setting.getIsHasException()){
			Setting.setIsHasException(false);
			Setting.setExceptionString("");
		}

		// Exit cleanup, run only when the setting asks for it. Recent history is cleared, and the
		// videos returned by getVideoFileWithoutFolder are deleted from the database before the
		// folder data is refreshed.
		if(Setting.getExitClearRecent()){
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if(helper != null){
				helper.clearRecentVideoFile();

				ArrayList<FileItem> fileItems = VideoData.getVideoFileWithoutFolder();
				if(fileItems.size() > 0) {
					for(FileItem item : fileItems )
						helper.deleteVideoFile(item.FilePath);
					VideoData.RefreshVideoFolders();
				}
				helper.close();
			}
		}

		// The size is at most 1 here only when this is the last registered instance, because it is
		// removed from the map further down.
		if(_instances.size() <= 1) {
			ShareHelper shareHelper = ShareHelper.getInstance();
			if(shareHelper != null) {
				shareHelper.stop();
				shareHelper.dispose();
			}

			if(_shareHandlerThread != null)
				_shareHandlerThread.quit();
			_shareHandlerThread = null;

			SuspendRefreshMediaInfoThread();
		}
		Reachability.getInstance().revertOriginalWifi();

		// If the current instance is going away, some remaining instance becomes current.
		_instances.remove(_instanceKey);
		if(_currentInstanceKey == _instanceKey && !_instances.isEmpty())
			_currentInstanceKey = (Long)_instances.keySet().toArray()[0];
		super.onDestroy();
	}
	
	public boolean IsFromOuter(){
		return _isFromOuter;
	}
	
	/**
	 * Rebuilds the list only when the tab on screen is among tabs. Otherwise only the tab counts
	 * are refreshed.
	 */
	public void RefreshFileList(int[] tabs) {
		boolean match = false;
		for(int tab : tabs){
			if(tab == _tabIndex){
				showFileList();
				match = true;
				break;
			}
		}
		if(!match)
			RefreshCount();
	}
	
	/**
	 * Counts how many of the two names are found in d: 2 means both are present, and 0 covers a
	 * missing, unreadable or empty folder.
	 */
	private int CheckLibsInDir(File d, String libffmpg, String libjni) {
		int libs = 0;
		if(d.exists() && d.isDirectory()) {
			String[] libfiles = d.list();
			if(libfiles != null && libfiles.length > 0) {
				for(String f : libfiles) {
					if (f.equals(libffmpg))
						libs++;
					if (f.equals(libjni))
						libs++;
				}
			}
		}
		return libs;
	}

	/**
	 * Tries locations in order and returns true at the first one where both libraries load. The
	 * order is the app lib folder; then, for apps under /system/app, the system lib folder, the
	 * files folder and copies extracted from the APK's lib/ entries; and last the separate library
	 * package. Example: suffix _v6 on SDK 15 gives libffmpeg_v6.so and libanchor3jni_v6_14.so. If
	 * every location fails, the upgrade dialog is shown.
	 */
	private boolean LoadLibsFromPkg(String pkg, String suffix) {
		
		String ffmpg = "ffmpeg" + suffix;
		String anchorjni = "anchor3jni" + suffix;
		// SDK 16 and up appends _16, 14 and 15 append _14, below 8 appends _7, and 8 to 13 append
		// nothing.
		int sdkversion = Anchor3JNILib.getInstance().SDKVersion;
		if (sdkversion >= 16) {
			anchorjni += "_16";
		} else if (sdkversion >= 14) {
			anchorjni += "_14";
		} else if (sdkversion < 8) {
			anchorjni += "_7";
		}
		
		String libffmpg = "lib" + ffmpg + ".so";
		String libjni = "lib" + anchorjni + ".so";
					
		Context context = this.getApplicationContext();
		File f = context.getFilesDir();
		File d = new File(f, "../lib");
		// Both files must be present. loadLibrary then takes the bare names and resolves them
		// through the app's library path.
		int libs = CheckLibsInDir(d, libffmpg, libjni);
		if(libs>1) {
			try {
				System.loadLibrary(ffmpg);
				System.loadLibrary(anchorjni);
				return true;
			} catch (SecurityException e) {
				System.err.println(e);
				return false;
			} catch (UnsatisfiedLinkError e) {
				System.err.println(e);
				return false;
			}
		}
		
		ApplicationInfo appinfo = context.getApplicationInfo();
		if(appinfo.sourceDir.startsWith("/system/app")) {
			File syslibdir = new File("/system/lib");
			libs = CheckLibsInDir(syslibdir, libffmpg, libjni);
			if(libs>1) {
				System.loadLibrary(ffmpg);
				System.loadLibrary(anchorjni);
				return true;
			}
			
			libs = CheckLibsInDir(f, libffmpg, libjni);
			if(libs>1) {
				String prefix = f.getAbsolutePath()+File.separator;
				System.load(prefix + libffmpg);
				System.load(prefix + libjni);
				return true;
			} else {
				// Copies matching entries out of the APK zip into the files folder. Any entry
				// under lib/ whose file name matches either library, ignoring case, is copied in 8
				// KB chunks; the directory part of the entry name is dropped.
				boolean bDone = false;
				String libpath = "lib/";
				if(!f.exists())
					f.mkdirs();
				try {
					ZipInputStream zipins = new ZipInputStream(new FileInputStream(appinfo.sourceDir));
					ZipEntry zipent = null;
					byte[] buffer = new byte[8192];
					while(true) {
						zipent = zipins.getNextEntry();
						if(zipent==null)
							break;
						String filename = zipent.getName();
						if(filename.startsWith(libpath) && !zipent.isDirectory()) {
							int sep = filename.lastIndexOf('/');
							if(sep>-1)
								filename = filename.substring(sep+1);
							
							if(filename.equalsIgnoreCase(libjni) || filename.equalsIgnoreCase(libffmpg)) {
								File dst = new File(f, filename);
								Log.i("Trace", "copy "+filename+" to "+dst.getAbsolutePath());
								dst.createNewFile();
								FileOutputStream fout = new FileOutputStream(dst);
								int cb = -1;
								while((cb = zipins.read(buffer))!=-1)
									fout.write(buffer, 0, cb);
								fout.close();
							}
						}
					}
					zipins.close();
					bDone = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The extracted copies are loaded by absolute path only if the whole zip was read
				// without an IOException and both files are now present.
				if(bDone) {
					libs = CheckLibsInDir(f, libffmpg, libjni);
					if(libs>1) {
						String prefix = f.getAbsolutePath()+File.separator;
						System.load(prefix + libffmpg);
						System.load(prefix + libjni);
						return true;
					}
				}
			}
		}
		
		// The separate library package must match the first version parts and the signing
		// certificate. Example: main version 2.3.1 and library 2.3.7 both trim to 2.3 and match.
		// The NEON package skips the version check but not the signature check.
		if(pkg!=null) {
			boolean b_match = true;
			if (!pkg.equalsIgnoreCase("com.belnovio.android.libv7aneon")) {
				String mainVersion = getMainAppVersionName(context);
				if (mainVersion != null && mainVersion.length() > 0 && mainVersion.contains(".")) {
					int last = mainVersion
							.lastIndexOf(".");
					mainVersion = mainVersion.substring(0, last);
				}
				String packageVersion = getAppVersionName(context, pkg);
				if (packageVersion != null && packageVersion.length() > 0 && packageVersion.contains(".")) {
					int last = packageVersion
							.lastIndexOf(".");
					packageVersion = packageVersion
							.substring(0, last);
				}
				if (!mainVersion.equalsIgnoreCase(packageVersion)) 
					b_match = false;
			}
			if (b_match && context.getPackageManager().checkSignatures(
					context.getPackageName(), pkg) != PackageManager.SIGNATURE_MATCH)
				b_match = false;
			if (b_match) {
				
				// The library package's own native folder under /data/data is loaded by absolute
				// path once both files are found there.
				String prefix = "/data/data/"+pkg+"/lib/";
				File d1 = new File(prefix);
				libs = 0;
				if(d1.exists()) {
					String[] libfiles = d1.list();
					for(String f1 : libfiles) {
						if (f1.equals(libffmpg))
							libs++;
						if (f1.equals(libjni))
							libs++;
					}
				}
				if(libs>1) {
					try {
						System.load(prefix + libffmpg);
						System.load(prefix + libjni);
						return true;
					} catch (SecurityException e) {
						System.err.println(e);
						return false;
					} catch (UnsatisfiedLinkError e) {
						System.err.println(e);
						return false;
					}
				}
			}
		}
		showUpgradeDialog(pkg);
		return false;
	}

	/**
	 * Uses the parent activity as dialog context when this activity is hosted in one. Market opens
	 * a store URI made of a resource prefix plus the package name, and if that fails the official
	 * download URL is tried. Both buttons finish the activity in their finally block.
	 */
	private void showUpgradeDialog(final String pkg) {
		String package_need_notify = Utility.getStringFromFormat(getString(R.string.need_package_text), pkg);
		Activity context = this.getParent();
		if(context==null)
			context = this;
		Dialog dialog = new MyDialog(context)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.need_package_title)
		.setMessage(package_need_notify)
		.setPositiveButton(R.string.need_package_btn_market, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri market_uri = Uri.parse(MReliPlayerActivity.this.getString(R.string.need_package_market)+pkg);
				Intent it = new Intent(Intent.ACTION_VIEW, market_uri);
				try {
					MReliPlayerActivity.this.startActivity(it);
				} catch (Exception e) {
					Toast.makeText(MReliPlayerActivity.this, getResources().getString(R.string.mreliplayer_callbackupdate_error), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Intent.ACTION_VIEW, getCallbackUpdateUri(pkg));
					try {
						MReliPlayerActivity.this.startActivity(intent);
					} catch (ActivityNotFoundException re) {
						Toast.makeText(MReliPlayerActivity.this, getResources().getString(R.string.mreliplayer_network_bad), Toast.LENGTH_SHORT).show();
					}
				}
				finally{
					MReliPlayerActivity.this.finish();
				}
			}
		}).setNegativeButton(R.string.need_package_btn_official, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, getCallbackUpdateUri(pkg));
				try {
					MReliPlayerActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException re) {
					Toast.makeText(MReliPlayerActivity.this, getResources().getString(R.string.mreliplayer_network_bad), Toast.LENGTH_SHORT).show();
				}
				finally{
					MReliPlayerActivity.this.finish();
				}
			}
		}).create(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MReliPlayerActivity.this.finish();
			}
		});
		dialog.show();
	}

	/**
	 * Builds official_url plus a per-architecture file name. The checks run from most to least
	 * specific, so libv5tevfp must be tested before libv5te and libv6vfp before libv6. Every other
	 * package, the v7 ones included, gets the v7 file. Example: version 2.3.1 gives the base URL
	 * plus 2.3/.
	 */
	private Uri getCallbackUpdateUri(String pkg){
		Uri official_uri;
		Context context = this.getApplicationContext();
		String mainVersion = getMainAppVersionName(context);
		if (mainVersion != null && mainVersion.length() > 0 && mainVersion.contains(".")) {
			int last = mainVersion
					.lastIndexOf(".");
			mainVersion = mainVersion.substring(0, last);
		}
		String official_url = getString(R.string.need_package_official_url)+mainVersion+"/";

		if (pkg.toLowerCase().contains("libv5tevfp"))
			official_uri = Uri.parse(official_url+getString(R.string.need_package_official_v5tevfp));
		else if (pkg.toLowerCase().contains("libv5te"))
			official_uri = Uri.parse(official_url+getString(R.string.need_package_official_v5));
		else if (pkg.toLowerCase().contains("libv6vfp"))
			official_uri = Uri.parse(official_url+getString(R.string.need_package_official_v6vfp));
		else if (pkg.toLowerCase().contains("libv6"))
			official_uri = Uri.parse(official_url+getString(R.string.need_package_official_v6));
		else
			official_uri = Uri.parse(official_url+getString(R.string.need_package_official_v7));
		return official_uri;
	}


	
	//***********header&footer view
	private void initHeaderAndFooterView(){
		// The header leads back from a folder's videos to the folder list, and the footer clears
		// the filter for the current list type. Both start hidden; bindData shows them as needed.
		ListView listView = (ListView)this.findViewById(R.id.ListViewVideoFile);
		
		if(_headerView == null){
			_headerView = LayoutInflater.from(this).inflate(R.layout.header_layout, null, false);
		}
		_headerView.setVisibility(View.GONE);
		_headerView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				_isShowSubVideos = false;

				showFileList();
			}
		});
		
		if(_footerView == null){
			_footerView = LayoutInflater.from(this).inflate(R.layout.footer_layout, null, false);
		}
		_footerView.setVisibility(View.GONE);
		_footerView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				_filterSelected = false;
				Setting.setFilterSelected(getSortDialogType(), _filterSelected);

				showFileList();
			}});
		
		// On older platforms addHeaderView throws IllegalStateException once an adapter is set,
		// which happens when this runs again after a list was bound. The catch keeps the views
		// already added.
		try{
			listView.addHeaderView(_headerView);
			listView.addFooterView(_footerView);
		}
		catch(java.lang.IllegalStateException e){
			System.err.println(e);
			System.err.println("Already exists header and footer view..");
		}
		
	}
	
	/**
	 * Loading the list and attaching listeners run 20 ms later on the UI thread, after the current
	 * message has finished.
	 */
	private void initListView(){
		final View view = this.findViewById(R.id.ListViewVideoFile);
		Runnable r = new Runnable(){
			@Override
			public void run() {
				showFileList();
				attatchEventListener();
			}
		};
		view.postDelayed(r, 20);
	}
	
	/**
	 * Chooses the recent tab if any recent video is unfinished (PlayPosition >= 0), else the video
	 * tab if any videos exist, else the folder tab.
	 */
	private void initTabIndex(){
		boolean exists = false;
		ArrayList<FileItem> recentItems = VideoData.getRecentVideoFile();
		for(int i=0; i<recentItems.size(); i++){
			if(recentItems.get(i).PlayPosition >= 0){
				exists = true;
				break;
			}
		}
		if(exists)
			_tabIndex = TAB_RECENT;
		else{
			if(VideoData.getAllVideoFiles().size() > 0){
				_tabIndex = TAB_VIDEO;
			}
			else{
				_tabIndex = TAB_FOLDER;
			}
		}
	}
	
	/**
	 * The recent and folder tabs get 27% of the display width and the video tab 34%. Example: 1080
	 * px gives 291, 367 and 291. Each step stops quietly if a view or its layout params is
	 * missing.
	 */
	private void initTabWidth(){
		Display display = this.getWindowManager().getDefaultDisplay();
		if(null != display){
		int windowx = display.getWidth();
		RelativeLayout tab = (RelativeLayout)this.findViewById(R.id.TabRecent);
		if(null != tab){
		ViewGroup.LayoutParams params = tab.getLayoutParams();
		if(null != params){
		params.width = (int)(windowx*0.27);
		tab.setLayoutParams(params);
		tab = (RelativeLayout)this.findViewById(R.id.TabVideo);
		if(null != tab){
		params = tab.getLayoutParams();
		if(null != params){
		params.width = (int)(windowx*0.34);
		tab.setLayoutParams(params);
		tab = (RelativeLayout)this.findViewById(R.id.TabFolder);
		if(null != tab){
		params = tab.getLayoutParams();
		if(null != params){
		params.width = (int)(windowx*0.27);
		tab.setLayoutParams(params);
		}
		}
		}
		}
		}
		}
		}
	}
	
	/**
	 * The selected tab loses its click listener, so tapping it again does nothing. The other tabs
	 * get a listener that switches tabs and calls back into initTabs. The list reload happens
	 * through initListView.
	 */
	private void initTabs(int tab){
		RelativeLayout recent = (RelativeLayout)this.findViewById(R.id.TabRecent);
		RelativeLayout videos = (RelativeLayout)this.findViewById(R.id.TabVideo);
		RelativeLayout folder = (RelativeLayout)this.findViewById(R.id.TabFolder);
		ImageView image = (ImageView)this.findViewById(R.id.selectedImage);
		RelativeLayout[] tabViews = new RelativeLayout[]{recent,videos, folder};
		
		OnClickListener tabClick = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(_sortDialog != null && _sortDialog.isShowing())
					_sortDialog.dismiss();
				
				if(v.getId() == R.id.TabRecent)
					_tabIndex = TAB_RECENT;
				else if(v.getId() == R.id.TabVideo)
					_tabIndex = TAB_VIDEO;
				else
					_tabIndex = TAB_FOLDER;
				_isShowSubVideos = false;
				
				initTabs(_tabIndex);
			}
		};
		
		try{
		switch(tab){
			case TAB_RECENT:
				image.setImageResource(R.drawable.selected_bj1);
				break;
			case TAB_VIDEO:
				image.setImageResource(R.drawable.selected_bj2);
				break;
			case TAB_FOLDER:
				image.setImageResource(R.drawable.selected_bj3);
				break;
		}
		} catch (OutOfMemoryError e) {
		}
		// tab indexes tabViews directly, so TAB_RECENT, TAB_VIDEO and TAB_FOLDER must stay 0, 1
		// and 2.
		for(int i=0; i<tabViews.length; i++){
			if(tab == i){
				tabViews[i].setBackgroundResource(R.drawable.bj_hover);
				((TextView)tabViews[i].getChildAt(0))
				.setTextSize(Integer.parseInt(getString(R.string.main_tab_textmaxsize)));
				tabViews[i].setOnClickListener(null);
			}
			else{
				tabViews[i].setBackgroundResource(0);
				((TextView)tabViews[i].getChildAt(0))
				.setTextSize(Integer.parseInt(getString(R.string.main_tab_textminsize)));
				tabViews[i].setOnClickListener(tabClick);
			}
		}

		initToolbar();

		initListView();
		
	}

	/**
	 * The clear-recent button is shown only on the recent tab.
	 */
	public void initToolbar() {
		findViewById(R.id.ToolbarClearRecent).setVisibility(
				_tabIndex == TAB_RECENT ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Only the all-videos count is capped. Example: 150 videos show as 99+, while the recent and
	 * folder counts are shown in full.
	 */
	private void RefreshCount() {
		TextView text = (TextView)this.findViewById(R.id.Count_Recent);
		text.setText(Utility.getStringFromFormat(this.getString(R.string.format_count),
				String.valueOf(VideoData.getRecentVideoFile().size())));
		int filecount = VideoData.getAllVideoFiles().size();
		String strcount = String.valueOf(filecount);
		if (filecount > 99)
			strcount = "99+";
		text = (TextView)this.findViewById(R.id.Count_AllVideos);
		text.setText(Utility.getStringFromFormat(this.getString(R.string.format_count), strcount));
		text = (TextView)this.findViewById(R.id.Count_VideoFolder);
		text.setText(Utility.getStringFromFormat(this.getString(R.string.format_count),
				String.valueOf(VideoData.getVideoFolder().size())));
	}

	/**
	 * Back first closes the sort popup, then leaves a folder's contents, and only then asks
	 * whether to quit.
	 */
	@Override
	public void onBackPressed() {
		if(_sortDialog != null && _sortDialog.isShowing())
			_sortDialog.dismiss();
		else if(_isShowSubVideos){
			_isShowSubVideos = false;
			showFileList();
		}
		else
			confirmQuit();
	}
	
	/**
	 * Yes runs the platform back handling, which finishes the activity; No leaves the activity
	 * open.
	 */
	private void confirmQuit(){
		OnClickListener linstener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MReliPlayerActivity.super.onBackPressed();
			}
		};
		
		Dialog confirmDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.main_exit_title)
			.setMessage(R.string.main_exit_message)
			.setPositiveButton(R.string.yes, linstener)
			.setNegativeButton(R.string.no, new OnClickListener(){
				@Override
				public void onClick(View v) {
				}}).create(linstener);
		confirmDialog.show();
	}
	
	/**
	 * At most one refresh runs at a time: a call made while the previous thread is alive is
	 * dropped, not queued. Sort and filter state for the current list type are reloaded from
	 * Setting before the thread starts, and the results arrive through TASK_LOOP_COMPLETE.
	 */
	public void showFileList() {

		if(_refreshFileThread == null || !_refreshFileThread.isAlive()){
			Object[] results = Setting.getSortSelected(this.getSortDialogType());
			_sortType = (SortType)results[0];
			_sortAscending = (Boolean)results[1];
			_filterSelected = Setting.getFilterSelected(this.getSortDialogType());
			if (_filterSelected)
				((ImageView)this.findViewById(R.id.btn_sort)).setImageResource(R.drawable.filter);
			else
				((ImageView)this.findViewById(R.id.btn_sort)).setImageResource(R.drawable.filter_no);
			if(_starterLayout.getVisibility() == View.GONE)
				showProgressBar();
			_refreshFileTask = new RefreshFileTask();
			_refreshFileThread = new Thread(_refreshFileTask);
			_refreshFileThread.start();
		}
	}
	
	/**
	 * Runs on the refresh thread. Fetches the list for the given type and then sorts it; a sort
	 * that does not apply to the list type keeps the fetched order. Descending order is the
	 * ascending result reversed.
	 */
	private ArrayList<FileItem> getFileList(int type) {
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if(helper == null)
			return new ArrayList<FileItem>();

		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		switch(type){
			case DIALOG_SORTRECENT:
				fileItems = VideoData.getRecentVideoFile();
				break;
			case DIALOG_SORTVIDEOS:
				fileItems = VideoData.getAllVideoFiles();
				break;
			case DIALOG_SORTFOLDERS:
				fileItems = helper.getVideoFolder();
				break;
			case DIALOG_SORTSUBVIDEOS:
				if(_currentFolder != null && _currentFolder != ""){
					fileItems = VideoData.getVideoFiles(_currentFolder);
				}
				break;
		}
		helper.close();

		// Sort
		if(_sortType.equals(SortType.None)){
			// A list type with no stored choice falls back to its default sort, ascending.
			_sortType = getDefaultSortType();
			_sortAscending = true;
		}
			
		switch(_sortType){
		case FileName:
		case FolderName: 
			Collections.sort(fileItems, FileItem.compareByName);
			break;
		case FileCount:
			if(getSortDialogType() == DIALOG_SORTFOLDERS)
				Collections.sort(fileItems, FileItem.compareByCount);
			break;
		case Size:
			Collections.sort(fileItems, FileItem.compareBySize);
			break;
		case Ext:
			if(getSortDialogType() != DIALOG_SORTFOLDERS)
				Collections.sort(fileItems, FileItem.compareByExt);
			break;
		// Play-date order is not applied to the recent list or the folder list; both keep their
		// fetched order.
		case PlayDate:
			if(getSortDialogType() == DIALOG_SORTRECENT ||
				getSortDialogType() == DIALOG_SORTFOLDERS)
				break;
			fileItems = sortByPlayDate(fileItems);
			break;
		case Duration:
			Collections.sort(fileItems, FileItem.compareByDuration);
			break;
		}
		
		// Sort to descending
		if(!_sortAscending){
			fileItems = sortDescending(fileItems);
		}
		
		return fileItems;
	}
	
	/**
	 * Reverses the order into a new list. Example: A, B, C becomes C, B, A.
	 */
	private ArrayList<FileItem> sortDescending(ArrayList<FileItem> fileItems){
		ArrayList<FileItem> result = new ArrayList<FileItem>();
		for(int i=(fileItems.size() - 1); i>=0; i--){
			result.add(fileItems.get(i));
		}
		return result;
	}
	
	/**
	 * Puts recently played files first, in recent-list order, followed by the rest in their
	 * previous order. Example: recent B, A and files A, B, C give B, A, C. Paths are compared
	 * ignoring case, and matched items are removed from the list passed in.
	 */
	private ArrayList<FileItem> sortByPlayDate(ArrayList<FileItem> fileItems){
		ArrayList<FileItem> recentVideos = VideoData.getRecentVideoFile();
		ArrayList<FileItem> result = new ArrayList<FileItem>();
		for(int i = 0; i<recentVideos.size(); i++){
			for(int j=0; j<fileItems.size(); j++){
				if(fileItems.get(j).FilePath.equalsIgnoreCase(recentVideos.get(i).FilePath)){
					result.add(fileItems.get(j));
					fileItems.remove(j);
					break;
				}
			}
		}
		result.addAll(fileItems);
		return result;
	}
	
	/**
	 * On the folder list, only folders with at least one video are kept. On the file lists, only
	 * unfinished videos are kept, because a negative PlayPosition marks a completed one. With the
	 * filter off, the same list is returned.
	 */
	private ArrayList<FileItem> filterFileItems(ArrayList<FileItem> fileItems){
		ArrayList<FileItem> result = new ArrayList<FileItem>();
		if(this.getSortDialogType() == DIALOG_SORTFOLDERS && _filterSelected){
			for(int i=0; i<fileItems.size(); i++){
				if(fileItems.get(i).FileCount > 0)
					result.add(fileItems.get(i));
			}
		}
		else if(this.getSortDialogType() != DIALOG_SORTFOLDERS && _filterSelected){
			for(int i=0; i<fileItems.size(); i++){
				if(fileItems.get(i).PlayPosition >= 0)
					result.add(fileItems.get(i));
			}
		}
		else
			return fileItems;

		fileItems = result;
		return fileItems;

	}
	
	/**
	 * Adds the 130×94 preview once, parked left of the screen. Then it fills the image from a path
	 * if one is given, else from encoded image bytes, else clears it.
	 */
	private void showSampleView(String samplePath, byte[] sampleByte){
		Utility.LogD("Debug", "showSampleView");
		if(_sampleView == null){
			LayoutInflater inflater = LayoutInflater.from(this);
			_sampleView = inflater.inflate(R.layout.sample_image, null);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(130, 94);
			params.gravity = Gravity.LEFT;
			params.setMargins(-200, 200, 0, 0);
			this.addContentView(_sampleView, params);
		}
		ImageView view = (ImageView)_sampleView.findViewById(R.id.VideoSample);
		if(!Utility.stringIsEmpty(samplePath)){
			view.setImageURI(Uri.parse(samplePath));
		}
		else if(sampleByte != null){
			view.setImageBitmap(BitmapFactory.decodeByteArray(sampleByte, 0, sampleByte.length));
		}
		else{
			view.setImageDrawable(null);
		}
		_sampleView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Handles remote updates. New bytes replace the image; otherwise the point moves a visible
	 * preview, and the point 65535,65535 dismisses it. Coordinates are in thousandths. Example:
	 * preview width 130 and x 500 give a left margin of -65; screen height 800 and y 250 give a
	 * top margin of 200.
	 */
	public void showRemoteSampleView(Point point, byte[] sampleByte){
		if(sampleByte != null){
			showSampleView(null, sampleByte);
		}
		else if(_sampleView != null && _sampleView.getVisibility() != View.GONE){
			if(point.x == 65535 && point.y == 65535){
				dismissSamepleView();
			}
			else{
				DisplayMetrics dm = new DisplayMetrics();
		        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		        int margin = 0;
				margin = _sampleView.getWidth() * point.x / 1000 - _sampleView.getWidth();
				layoutSampleView(margin, dm.heightPixels * point.y / 1000);
			}
		}
	}
	
	private void layoutSampleView(int marginLeft, int marginTop){
		if(_sampleView != null){
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_sampleView.getLayoutParams();
			params.setMargins(marginLeft, marginTop, 0, 0);
			_sampleView.setLayoutParams(params);
		}
	}
	
	/**
	 * Puts the preview back at its first off-screen margins before hiding it.
	 */
	public void dismissSamepleView(){
		Utility.LogD("Debug", "dismissSamepleView");
		layoutSampleView(-200, 200);
		_sampleView.setVisibility(View.GONE);
	}
	
	/**
	 * Sets the bar to progress percent of its parent's height. The percentage label shows only
	 * when progress is strictly between 0 and 100. Example: a 400 px parent and 25 give a 100 px
	 * bar.
	 */
	public void showShareProgress(int progress){
		ShareHelper shareHelper = ShareHelper.getInstance();
		if(shareHelper != null){
			LinearLayout progressLayout = (LinearLayout)this.findViewById(R.id.ProgressLayout);
			LinearLayout parent = (LinearLayout)progressLayout.getParent();
			ViewGroup.LayoutParams layoutParams = progressLayout.getLayoutParams();
			if(layoutParams == null)
				layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, 0);
			layoutParams.height = parent.getHeight() * progress / 100; 
			progressLayout.setLayoutParams(layoutParams);
			
			TextView progressText = (TextView)this.findViewById(R.id.ProgressText);
			if(progress != 0 && progress != 100){
				progressText.setVisibility(View.VISIBLE);
				progressText.setText(String.format("%d%%", progress));
				FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)progressText.getLayoutParams();
				if(frameParams == null)
					frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT);
				frameParams.gravity = Gravity.RIGHT;
				frameParams.setMargins(0, layoutParams.height, parent.getWidth(), 0);
				progressText.setLayoutParams(frameParams);
			}
			else
				progressText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hiding the share strip also resets its progress bar to 0.
	 */
	public void showShareView(boolean visible){
		FrameLayout shareLayout = (FrameLayout)this.findViewById(R.id.ShareLayout);
		if(visible){
			shareLayout.setVisibility(View.VISIBLE);
		}
		else {
			this.showShareProgress(0);
			shareLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * During a drag the share area is 20 times the width of ProgressFullLayout; otherwise it is
	 * one times that width.
	 */
	public void expandShareView(boolean expand){
		FrameLayout shareLayout = (FrameLayout)this.findViewById(R.id.ShareLayout);
		LinearLayout progressFullLayout = (LinearLayout)this.findViewById(R.id.ProgressFullLayout);
		ViewGroup.LayoutParams layoutParams = shareLayout.getLayoutParams();
		if(layoutParams == null)
			layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, 0);
		if(expand)
			layoutParams.width = progressFullLayout.getWidth() * 20;
		else
			layoutParams.width = progressFullLayout.getWidth() * 1;
		shareLayout.setLayoutParams(layoutParams);
	}
	
	public void highlightShareView(boolean highlighted){
	}
	
	/**
	 * Wires all list and toolbar input. A drag works like this: touch-down records a point when
	 * remote sharing is usable, and a long press then starts the drag in the context-menu
	 * callback. Move events reposition the preview, and releasing past the right edge asks
	 * ShareHelper to upload the item.
	 */
	private void attatchEventListener(){
		ListView listView = (ListView)this.findViewById(R.id.ListViewVideoFile);
		OnTouchListener touchEvent = new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				int action = event.getAction();
				int x = (int)event.getX();
				int y = (int)event.getY();
				// A null _touchPoint makes the next long press show the normal options instead of
				// starting a drag.
				if(action == MotionEvent.ACTION_DOWN){
					RemoteService remoteService = ShareHelper.getInstance().getRemoteService();
					if(remoteService != null && remoteService.getConnected() && !remoteService.getOffline() && getSortDialogType() != DIALOG_SORTFOLDERS){
						_touchPoint = new Point(x, y);
						_touchInterval = System.currentTimeMillis();
					}
					else
						_touchPoint = null;
					_isClickEvent = true;
				}
				else{
					// While dragging, events are consumed, so the list neither scrolls nor fires
					// clicks.
					if(_sampleView != null && _sampleView.getVisibility() != View.GONE && _touchPoint != null){
						if(action == MotionEvent.ACTION_MOVE){
							_touchInterval = System.currentTimeMillis();
							
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							FrameLayout shareLayout = (FrameLayout)findViewById(R.id.ShareLayout);
							highlightShareView(_sampleView.getWidth() + x + shareLayout.getWidth() > dm.widthPixels);
							layoutSampleView(x, y);
						}
						else if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
							dismissSamepleView();
							expandShareView(false);
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							FrameLayout shareLayout = (FrameLayout)findViewById(R.id.ShareLayout);
							// The drop counts when the preview's right edge plus the share strip
							// passes the screen width. Example: on a 1080 px screen with a 130 px
							// preview and a 60 px strip, x must be above 890.
							if(action == MotionEvent.ACTION_UP && _sampleView.getWidth() + x + shareLayout.getWidth() > dm.widthPixels){
								ShareHelper shareHelper = ShareHelper.getInstance();
								if(shareHelper != null && shareHelper.getRemoteService() != null && _waitintForUpload != null){
									ArrayList<FileItem> askForItems = new ArrayList<FileItem>();
									askForItems.add(_waitintForUpload);
									shareHelper.askForUploading(askForItems);
								}
							}
							_isDragging = false;
							// Returning false lets the list handle the release normally once the
							// drag has ended.
							return false;
						}
						result = true;
					}
				}
				return result;
			}
		};
		
		listView.setOnTouchListener(touchEvent);
		
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View clickedView, int index,
					long arg3) {
				// Skips the click that follows a long press.
				if(!_isClickEvent)
					return; 
				HashMap<String,Object> item = (HashMap<String,Object>)arg0.getItemAtPosition(index);
				if(item != null){
					boolean isDirectory = (Boolean)item.get("IsDirectory");
					if(isDirectory){
						// A folder without videos only shows a message.
						if((Integer)item.get("FileCount") > 0){
							_isShowSubVideos = true;
							_currentFolder = (String)item.get("FilePath");
							// The folder tab is the selected tab and has no listener, so one is
							// added here that returns to the folder list.
							findViewById(R.id.TabFolder).setOnClickListener(new android.view.View.OnClickListener(){
								@Override
								public void onClick(View v) {
									if(_sortDialog != null && _sortDialog.isShowing())
										_sortDialog.dismiss();
									
									if(v.getId() == R.id.TabRecent)
										_tabIndex = TAB_RECENT;
									else if(v.getId() == R.id.TabVideo)
										_tabIndex = TAB_VIDEO;
									else
										_tabIndex = TAB_FOLDER;
									_isShowSubVideos = false;
									
									initTabs(_tabIndex);
								}});
							showFileList();
						}
						else{
							showMessage(getString(R.string.prompt_folder_novideo), Gravity.BOTTOM, clickedView);
						}
					}
					else{
						String filePath = (String)item.get("FilePath");
						File file = new File(filePath);
						if(!file.exists()){
							showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists) ,filePath), Gravity.BOTTOM, clickedView);
						}
						else{
							ShareHelper shareHelper = ShareHelper.getInstance();
							RemoteService service = null;
							if(shareHelper != null){
								service = ShareHelper.getInstance().getRemoteService();
							}
							// With a connected, online remote, tapping a file opens its media info
							// instead of playing it.
							if(service != null && service.getConnected() && !service.getOffline()){
								String mediaInfo = (String)item.get("MediaInfo");
								Intent intent = new Intent(MReliPlayerActivity.this, MediaInfoActivity.class);
								intent.putExtra("FilePath", (String)item.get("FilePath"));
								intent.putExtra("FileSize", (String)item.get("FileSize"));
								intent.putExtra("MediaInfo", mediaInfo);
								intent.putExtra("Duration", (String)item.get("Duration"));
								intent.putExtra("Position", (Integer)item.get("PositionInt"));
								intent.putExtra("SubTitle", (String)item.get("subtitle"));
								intent.putExtra("InstanceKey", _instanceKey);
								startActivity(intent);
							}
							else{
								// Local playback goes through TASK_PLAYERBEGIN with the saved
								// position and subtitle.
								Bundle data = new Bundle();
								
								int decode = Setting.getPlayDecodeIndex();
								data.putString("file", filePath);
								data.putInt("position", (Integer)item.get("PositionInt"));
								data.putString("subtitle", (String)item.get("subtitle"));
								data.putInt("decode", decode);
								SendMessage(TASK_PLAYERBEGIN, data);
							}
						}
					}
				}
			}});
		
		listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu,
											View v,
											ContextMenuInfo menuInfo) {
				// Marks the long press so the item click that follows is skipped.
				_isClickEvent = false;
				ListView listView = (ListView)MReliPlayerActivity.this.findViewById(R.id.ListViewVideoFile);
				int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				HashMap<String,Object> item = (HashMap<String,Object>)listView.getAdapter().getItem(index);
				
				if(item != null){
					// A recorded touch point means this long press starts a drag rather than
					// showing options.
					if(_touchPoint != null){
						String samplePath = (String)item.get("Sample");
						_waitintForUpload = VideoData.getContainsVideo((String)item.get("FilePath"));
						if(_waitintForUpload == null)
							return;
						File selectedFile = new File(_waitintForUpload.FilePath);
						if(!selectedFile.exists())
							return;
						_isDragging = true;
						showSampleView(samplePath, null);
						layoutSampleView(_touchPoint.x, _touchPoint.y);
						expandShareView(true);
						if(ShareHelper.getInstance().getRemoteService() != null){
							if(Utility.stringIsEmpty(samplePath))
								samplePath = "";
							// The preview image file is read fully into memory and sent to the
							// remote with point 0,0 together with the chosen video.
							File sample = new File(samplePath);
							if(sample.exists()){
								byte[] sampleBuffer = new byte[(int)sample.length()];
								try{
									FileInputStream fileInputStream = new FileInputStream(sample);
									
									// read may return fewer bytes than asked, so the loop
									// continues until the buffer is full or the file ends.
									for(int i=0; i<sampleBuffer.length; ){
										int read = fileInputStream.read(sampleBuffer, i, sampleBuffer.length - i );
										if(read < 0)
											break;
										i += read;
									}
									fileInputStream.close();
								}
								catch(Exception e){}
								ShareHelper.getInstance().sample(new Point(0, 0), sampleBuffer, _waitintForUpload);
							}
						}
					}
					else{
						// Without a drag, a folder offers removal from the list and a file opens
						// its media info.
						if(getSortDialogType() == DIALOG_SORTFOLDERS)
						{
							final String filePath = (String)item.get("FilePath");
							Dialog confirmDialog = new MyDialog(MReliPlayerActivity.this)
							.setIcon(R.drawable.dialog_info)
							.setTitle(R.string.dialog_cancelfolder_title)
							.setMessage(R.string.dialog_cancelfolder_msg)
							.setPositiveButton(R.string.yes, new OnClickListener(){
								@Override
								public void onClick(View v) {
									VideoData.deleteVideoFolder(filePath);
									MReliPlayerActivity.this.showFileList();
								}
							})
							.setNegativeButton(R.string.no, new OnClickListener(){
								@Override
								public void onClick(View v) {
								}}).create(null);
							confirmDialog.show();
						}
						else
						{
							String mediaInfo = (String)item.get("MediaInfo");
							Intent intent = new Intent(MReliPlayerActivity.this, MediaInfoActivity.class);
							intent.putExtra("FilePath", (String)item.get("FilePath"));
							intent.putExtra("FileSize", (String)item.get("FileSize"));
							intent.putExtra("MediaInfo", mediaInfo);
							intent.putExtra("Duration", (String)item.get("Duration"));
							intent.putExtra("InstanceKey", _instanceKey);
							startActivity(intent);
						}
					}
				}
			}});
		
		listView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, the first visible row is saved under the list key, and
				// bindData restores it on the next load.
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
					_listPosition.put(getListPositionKey(), view.getFirstVisiblePosition());
				}
			}});
		
		OnClickListener toolbarClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.ToolbarClearRecent:
					if(VideoData.getRecentVideoFile().size() > 0)
						showDialog(DIALOG_CLEARRECENT);
					else showMessage(MReliPlayerActivity.this.getString(R.string.norecent_msg), Gravity.BOTTOM, null);
					break;
				case R.id.ToolbarListFile:
					if(!Setting.isSDCardOK()){
						SendMessage(TASK_SHOWMESSAGE, MReliPlayerActivity.this.getString(R.string.nosd_msg), null);
						break;
					}
					Intent intent = new Intent(MReliPlayerActivity.this, FileListActivity.class);
					intent.putExtra("InstanceKey", _instanceKey);
					startActivity(intent);
					break;
				case R.id.ToolbarListFolder:
					if(!Setting.isSDCardOK()){
						SendMessage(TASK_SHOWMESSAGE, MReliPlayerActivity.this.getString(R.string.nosd_msg), null);
						break;
					}
					intent = new Intent(MReliPlayerActivity.this, FolderListActivity.class);
					intent.putExtra("InstanceKey", _instanceKey);
					startActivity(intent);
					break;
				case R.id.ToolbarShare:
					ShareActivity.willStart = true;
					intent = new Intent(MReliPlayerActivity.this, ShareActivity.class);
					intent.putExtra("InstanceKey", _instanceKey);
					startActivity(intent);
					break;
				case R.id.ToolbarSetting:
					intent = new Intent(MReliPlayerActivity.this, SettingActivity.class);
					intent.putExtra("InstanceKey", _instanceKey);
					startActivity(intent);
					break;
				}
			}
		};
		// Every toolbar child must be a LinearLayout. They all share one listener that switches on
		// the view id.
		LinearLayout toolbar = (LinearLayout)this.findViewById(R.id.ToolbarLayout);
		int layoutCount = toolbar.getChildCount();
		for(int i=0; i<layoutCount; i++){
			((LinearLayout)toolbar.getChildAt(i)).setOnClickListener(toolbarClickListener);
		}
		
		OnClickListener noVideoLinstener = new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MReliPlayerActivity.this, FolderListActivity.class);
				intent.putExtra("InstanceKey", _instanceKey);
				startActivity(intent);
			}};
		this.findViewById(R.id.NoVideoImage).setOnClickListener(noVideoLinstener);
		this.findViewById(R.id.NoVideoText).setOnClickListener(noVideoLinstener);
		
		ImageView image = (ImageView)this.findViewById(R.id.btn_sort);
		image.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(getSortDialogType());
			}});
	}
	
	/**
	 * showDialog builds each id once and then reuses it, so state that changes between showings is
	 * refreshed in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case DIALOG_STYLE:
			String[] playStyleItems = this.getResources().getStringArray(R.array.setting_playstyle_items);
			String style = Setting.getPlayStyle();
			// The stored style text is matched to its index in the array; no match selects row 0.
			int checked = 0;
			for(int i=0; i<playStyleItems.length; i++){
				if(playStyleItems[i].equals(style)){
					checked = i;
				}
			}
			
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.setting_playstyle_title)
				.setSingleChoiceItems(playStyleItems, checked, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						_currentStyle = arg1;
					}
				})
				.setPositiveButton(R.string.setting_ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String[] playStyleItems = getResources().getStringArray(R.array.setting_playstyle_items);
						// A choice out of range falls back to the first style.
						String style = _currentStyle > playStyleItems.length - 1 ? playStyleItems[0] : playStyleItems[_currentStyle];
						Setting.setPlayStyle(style);
					}
				})
				.setNegativeButton(R.string.setting_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {}
				})
				.create();
			
			break;
		case DIALOG_SORTRECENT:
		case DIALOG_SORTVIDEOS:
		case DIALOG_SORTFOLDERS:
		case DIALOG_SORTSUBVIDEOS:
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.sortdialog, null, false);
			// In the sort dialog, radio child i stands for getSortItems().get(i). The filter
			// checkbox saves its state, closes the dialog and reloads the list.
			final Dialog checkBoxDialog = new MyDialog(this)
					.addView(dialogView)
					.setNegativeButton(R.string.back, new OnClickListener(){
						@Override
						public void onClick(View v) {}
					})
					.create(null);
			CheckBox checkbox = (CheckBox)dialogView.findViewById(R.id.checkBox1);
			if(id == DIALOG_SORTFOLDERS)
				checkbox.setText(R.string.sort_filter_folder);
			else
				checkbox.setText(R.string.sort_filter_file);
			checkbox.setOnClickListener(null);
			checkbox.setChecked(_filterSelected);
			dialog = checkBoxDialog;
			checkbox.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					_filterSelected = ((CheckBox)v).isChecked();
					Setting.setFilterSelected(getSortDialogType(), _filterSelected);
					checkBoxDialog.dismiss();
					showFileList();
				}
			});
			final RadioGroup radiogroup = (RadioGroup)dialogView.findViewById(R.id.radioGroup_sort);
			// Tapping the active sort flips its direction, and any other sort starts ascending.
			// The labels are rebuilt so only the chosen one shows a direction. The choice is saved
			// for the list type and the list reloads.
			View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int id = v.getId();
					String[] texts = getResources().getStringArray(R.array.sort_items);
					ArrayList<SortType> sortItems = getSortItems();
					for(int i=0; i<radiogroup.getChildCount(); i++){
						if(((RadioButton)radiogroup.getChildAt(i)).getId() == id){
							if(_sortType.equals(getSortItems().get(i)))
								_sortAscending = !_sortAscending;
							else{
								_sortType = getSortItems().get(i);
								_sortAscending = true;
							}
							Setting.setSortSelected(getSortDialogType(), _sortType, _sortAscending);
							if(_sortAscending)
								((RadioButton)radiogroup.getChildAt(i)).setText(texts[sortItems.get(i).ordinal()]
						        	+getString(R.string.sort_asc));
							else
								((RadioButton)radiogroup.getChildAt(i)).setText(texts[sortItems.get(i).ordinal()]
								   	+getString(R.string.sort_desc));
						}
						else{
							((RadioButton)radiogroup.getChildAt(i)).setText(texts[sortItems.get(i).ordinal()]);
						}
					}
					checkBoxDialog.dismiss();
					showFileList();
				}
			};
			
			View.OnTouchListener touchListener = new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
					int action = arg1.getAction();
					if(action == MotionEvent.ACTION_DOWN){
						v.setBackgroundResource(R.color.selected_item_bg);
					}
					else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
						v.setBackgroundResource(0);
					}
					return false;
				}
			};
			
			// Labels come from sort_items indexed by SortType ordinal, so that array must follow
			// the enum's declaration order.
			String[] texts = this.getResources().getStringArray(R.array.sort_items);
			ArrayList<SortType> sortItems = getSortItems();
			if(_sortType.equals(SortType.None)){
				_sortType = getDefaultSortType();
				_sortAscending = true;
			}
			for(int i=0; i<radiogroup.getChildCount(); i++){
				((RadioButton)radiogroup.getChildAt(i)).setText(texts[sortItems.get(i).ordinal()]);
				((RadioButton)radiogroup.getChildAt(i)).setOnClickListener(listener);
				((RadioButton)radiogroup.getChildAt(i)).setOnTouchListener(touchListener);
				if(_sortType.equals(sortItems.get(i))){
					((RadioButton)radiogroup.getChildAt(i)).setChecked(true);
					if(_sortAscending)
						((RadioButton)radiogroup.getChildAt(i)).setText(
								texts[sortItems.get(i).ordinal()]
								+getString(R.string.sort_asc));
					else
						((RadioButton)radiogroup.getChildAt(i)).setText(texts[sortItems.get(i).ordinal()]
						   										   + getString(R.string.sort_desc));
				}
			}
			
			break;
		// Clearing calls Setting.clearRecentVideo and then reloads the list.
		case DIALOG_CLEARRECENT:
			dialog = new MyDialog(this)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.setting_clear_title)
				.setMessage(R.string.setting_clear_msg)
				.setPositiveButton(R.string.setting_clear, new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						Setting.clearRecentVideo();
						showFileList();
					}
				})
				.setNegativeButton(R.string.setting_cancel, new OnClickListener(){
					@Override
					public void onClick(View arg0) {
					}
				}).create(null);
			break;
		}
		return dialog;
	}
	
	/**
	 * Brings the cached sort dialog's checkbox in line with the current filter state before each
	 * showing.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		switch(id){
		case DIALOG_SORTRECENT:
		case DIALOG_SORTVIDEOS:
		case DIALOG_SORTFOLDERS:
		case DIALOG_SORTSUBVIDEOS:
			CheckBox checkbox = (CheckBox)dialog.findViewById(R.id.checkBox1);
			checkbox.setChecked(_filterSelected);
			break;
		}
	}
	
	/**
	 * Recent gives 2, video gives 3, and the folder tab gives 4 for the folder list or 5 while a
	 * folder's videos are shown.
	 */
	private int getSortDialogType(){
		return _tabIndex == TAB_RECENT ? DIALOG_SORTRECENT : 
			(_tabIndex == TAB_VIDEO ? DIALOG_SORTVIDEOS : 
				(_tabIndex == TAB_FOLDER && !_isShowSubVideos ? DIALOG_SORTFOLDERS : DIALOG_SORTSUBVIDEOS));
	}
	
	/**
	 * The order must match the radio buttons in the sort dialog. The recent, folder-contents and
	 * all-videos lists share the same four choices.
	 */
	private ArrayList<SortType> getSortItems(){
		int dialogType =getSortDialogType();
		
		ArrayList<SortType> items = new ArrayList<SortType>();
		switch(dialogType){
		case DIALOG_SORTFOLDERS:
			items.add(SortType.FolderName);
			items.add(SortType.Size);
			items.add(SortType.Duration);
			items.add(SortType.FileCount);
			break;
		case DIALOG_SORTSUBVIDEOS:
		case DIALOG_SORTRECENT:
			items.add(SortType.PlayDate);
			items.add(SortType.FileName);
			items.add(SortType.Duration);
			items.add(SortType.Ext);
			break;
		case DIALOG_SORTVIDEOS:
			items.add(SortType.PlayDate);
			items.add(SortType.FileName);
			items.add(SortType.Duration);
			items.add(SortType.Ext);
			break;
		}
		return items;
	}
	
	/**
	 * The recent list sorts by play date, the folder list by folder name, and the other video
	 * lists by file name.
	 */
	private SortType getDefaultSortType(){
		int dialogType = getSortDialogType();
		SortType st = SortType.None;
		switch(dialogType){
		case DIALOG_SORTFOLDERS:
			st = SortType.FolderName;
			break;
		case DIALOG_SORTSUBVIDEOS:
			st = SortType.FileName;
			break;
		case DIALOG_SORTRECENT:
			st = SortType.PlayDate;
			break;
		case DIALOG_SORTVIDEOS:
			st = SortType.FileName;
			break;
		}
		return st;
	}
	
	/**
	 * Example: the contents of /sdcard/Movies give 5_/sdcard/Movies_, and the video tab gives 3_.
	 */
	private String getListPositionKey(){
		int key = this.getSortDialogType();
		return key + (key == DIALOG_SORTSUBVIDEOS ? "_" + _currentFolder + "_" : "_");
	}
	
	private String getSortTypeName() {
		SortType sort = _sortType;
		if(_sortType.equals(SortType.None))
			sort = this.getDefaultSortType();
		
		return this.getResources().getStringArray(R.array.sort_items)[sort.ordinal()];
	}
	
	/**
	 * First visible row per list key. It is kept only in memory for this instance.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();
	
	/**
	 * The header shows the current folder path only for folder contents, and the footer shows how
	 * many entries the filter hid. Heights are set through delayed messages, since layout params
	 * may not exist yet.
	 */
	private void bindData(SimpleAdapter listAdapter, int listviewId, int hiddenCount){
		ListView listview = (ListView)this.findViewById(listviewId);
		int type = getSortDialogType();
		if(type == DIALOG_SORTSUBVIDEOS){
			TextView tv = (TextView)_headerView.findViewById(R.id.HeaderText);
			tv.setText(Utility.needCovertPath(_currentFolder) ? Utility.getCovertPath(_currentFolder) : _currentFolder);
			_headerView.setVisibility(View.VISIBLE);
			SendMessage(TASK_SHOWHEADERVIEW, 100);
			listview.setHeaderDividersEnabled(true);
		}
		else{
			_headerView.setVisibility(View.GONE);
			SendMessage(TASK_HIDDENHEADERVIEW, 100);
			listview.setHeaderDividersEnabled(false);
		}
		
		if(hiddenCount > 0){
			TextView tv;
			if(type == DIALOG_SORTFOLDERS){
				tv = (TextView)_footerView.findViewById(R.id.FooterText);
				tv.setText(Utility.getStringFromFormat(getString(R.string.sort_hidden_folder_count), 
						String.valueOf(hiddenCount)));
			}
			else {
				tv = (TextView)_footerView.findViewById(R.id.FooterText);
				tv.setText(Utility.getStringFromFormat(getString(R.string.sort_hidden_file_count), 
						String.valueOf(hiddenCount)));
			}
			_footerView.setVisibility(View.VISIBLE);
			SendMessage(TASK_SHOWFOOTERVIEW, 100);
			listview.setFooterDividersEnabled(true);
		}
		else{
			_footerView.setVisibility(View.GONE);
			SendMessage(TASK_HIDDENFOOTERVIEW, 100);
			listview.setFooterDividersEnabled(false);
		}
		
		// Setting the adapter resets the scroll position, so the saved row for this key is applied
		// afterwards.
		listview.setAdapter(listAdapter);
		String key = this.getListPositionKey();
		if(_listPosition.containsKey(key)){
			listview.setSelection(_listPosition.get(key));
		}
	}
	
	private void checkIconFolder(){
		String iconPath = Setting.getIconFolder();
		File destFile = new File(iconPath);
		if(!destFile.exists()){
			destFile.mkdirs();
		}
	}
	
	/**
	 * The network check runs off the UI thread; any upgrade offer reaches the UI through
	 * TASK_SHOWUPGRADE.
	 */
	private void startCheckVersion(){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				_uuid = Setting.getMyUUID();
				checkVersion();
			}});
		thread.start();
	}
	
	/**
	 * Expects JSON with the keys version, market and official. An upgrade is offered only when
	 * version is higher than the installed version code, at least one URL is non-empty and the
	 * reminder interval has passed. JSON and package errors are logged, and the method returns
	 * false.
	 */
	private boolean checkVersion() {
		boolean update = false;
		String packageName = this.getPackageName();
		
		try {
			int oldVersionCode = this.getPackageManager()
					.getPackageInfo(packageName, 0).versionCode;
			JSONObject json = HttpRequest.httpRequestJSONObject(this
					.getUpgradeUrl());
			if (json != null) {
				int newVersionCode = json.getInt("version");
				String marketUrl = json.getString("market");
				String officialUrl = json.getString("official");
				Utility.LogW("debug", "old = " + String.valueOf(oldVersionCode) + " new = " + String
						.valueOf(newVersionCode));
				if (newVersionCode > oldVersionCode && 
						(!Utility.stringIsEmpty(marketUrl) || !Utility.stringIsEmpty(officialUrl)) && overflowUpgradeInterval()) {
					update = true;
					SendMessage(TASK_SHOWUPGRADE, marketUrl, officialUrl);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return update;
	}
	
	private String getUpgradeUrl() {
		String url = getString(R.string.update_version_url);
		String packageName = this.getPackageName();
		
		String versionName = "";
		
		try {
			versionName = this.getPackageManager()
					.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The query carries the device id, app version and OS release, plus the URL-encoded locale
		// name and device model.
		url += String.format("?u=%s&v=%s&o=%s&l=%s&p=%s", _uuid, versionName,
				Build.VERSION.RELEASE,
				URLEncoder.encode(Locale.getDefault().getDisplayName()),
				URLEncoder.encode(Build.MODEL));

		Utility.LogD("event", url);
		return url;
	}
	
	/**
	 * The interval is in hours, and a negative value turns reminders off. A stored time in the
	 * future counts as never prompted. Example: 90,000,000 ms since the last prompt is 25 hours,
	 * which passes an interval of 24.
	 */
	private boolean overflowUpgradeInterval() {
		long lastUpgradeTime = Setting.getLastUpgradeTime();
		long currentTime = System.currentTimeMillis();
		int upgradeInterval = Setting.getUpgradeInterval(Setting
				.getUpgradeIntervalIndex());

		if (lastUpgradeTime > currentTime)
			lastUpgradeTime = 0;
		int hoursSinceUpgrade = (int) ((currentTime - lastUpgradeTime) / (1000 * 60 * 60));

		if (upgradeInterval >= 0 && hoursSinceUpgrade >= upgradeInterval)
			return true;
		else
			return false;
	}
	
	/**
	 * Items are looked up by the menu's adapter position. Delete removes a registered folder only
	 * on the folder tab.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		int menuItemIndex = item.getItemId();
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (menuItemIndex) {
		case MENU_PLAYFROMBEGINNING:
			ListView listView = (ListView)this.findViewById(R.id.ListViewVideoFile);
			HashMap<String,Object> video = (HashMap<String,Object>)listView.getAdapter().getItem(menuInfo.position);
			
			Intent intent = new Intent(this, PlayerActivity.class);
			intent.putExtra("video", (String)video.get("FilePath"));
			intent.putExtra("InstanceKey", _instanceKey);
			this.startActivity(intent);
			break;
		case MENU_FILEINFO:
			
			break;
		case MENU_DELETE:
			if(_tabIndex == TAB_FOLDER){
				listView = (ListView)this.findViewById(R.id.ListViewVideoFile);
				VideoData.deleteVideoFolder((String)((HashMap<String,Object>)listView.getAdapter().getItem(menuInfo.position)).get("FilePath"));
				showFileList();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * One placeholder item makes the menu key active; onMenuOpened intercepts it.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * The menu key toggles the toolbar. Returning false keeps the menu panel from opening.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu){
		LinearLayout toolbar = (LinearLayout)this.findViewById(R.id.ToolbarLayout);
		if(toolbar != null)
			toolbar.setVisibility(toolbar.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
		return false;
	}

	/**
	 * Reports busy while the loading popup exists, the search prompt shows, or ShareHelper's
	 * closable dialog shows.
	 */
	public boolean isBusy() {
		if(_progressDialog != null || (_searchDialog != null && _searchDialog.isShowing())) {
			return true;
		}
		ShareHelper shareHelper = ShareHelper.getInstance();
		if(shareHelper != null) {
			if(shareHelper._closableDialog != null && shareHelper._closableDialog.isShowing())
				return true;
		}
		return false;
	}
	
	
	 
	/**
	 * Covers the display with a loading popup anchored to the list's parent. Does nothing when a
	 * popup already exists or no instance is live. A BadTokenException, which the window manager
	 * throws when the window is not attached yet, returns without starting the animation.
	 */
	public void showProgressBar(){
		if(_progressDialog == null && getCurrentInstance() != null){
			View listView = (View)this.findViewById(R.id.ListViewVideoFile).getParent();
			if(listView != null){
				View view = LayoutInflater.from(this).inflate(R.layout.refresh_popup, null, false);
				Display d = this.getWindowManager().getDefaultDisplay();
				_progressDialog = new PopupWindow(listView, d.getWidth(), d.getHeight());
				_progressDialog.setContentView(view);
				try
				{
					_progressDialog.showAtLocation(listView, Gravity.CENTER, 0, 0);
				}catch(WindowManager.BadTokenException e) {
					return;
				}
				Animation animation = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			    animation.setInterpolator(new LinearInterpolator());
			    animation.setRepeatCount(Animation.INFINITE);
			    view.findViewById(R.id.PopupLoading).startAnimation(animation);
			}
		}
	}
	
	/**
	 * Runs 300 ms later on the caller's looper. new Handler() needs the calling thread to have a
	 * looper, such as the UI thread every caller here runs on.
	 */
	public void closeProgressBar(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				try
				{
					if( _progressDialog != null ) 
					{
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				}catch( Exception ex ) 
				{
					ex.printStackTrace();
				}
			}}, 300);
	}
	
	/**
	 * Writes the name, path and sample of every video as one JSON array to a private preferences
	 * file, replacing the previous value.
	 */
	private void saveSharePreferences(){

		ArrayList<FileItem> allFile = VideoData.getAllVideoFiles();
		String shareData = toJSONArray(allFile);
		SharedPreferences sp = this.getSharedPreferences("moliwidget", 0);
		SharedPreferences.Editor localEditor = sp.edit();

	 	localEditor.putString("video", shareData);
		localEditor.commit();
	
	}
	
	/**
	 * Null items are skipped. A failed put leaves that object partly filled, but it is still
	 * added.
	 */
	private String toJSONArray(ArrayList<FileItem> allFile){
		JSONArray jary = new JSONArray();
		for(FileItem fileItem : allFile){
			JSONObject jobject = new JSONObject();
			if(fileItem != null){
				try {				
					jobject.put("name", fileItem.getFileName());
					jobject.put("path", fileItem.FilePath);
					jobject.put("sample", fileItem.Sample);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jary.put(jobject);
			}
		}
		return jary.toString();
	}
	
	/**
	 * The task object is reused, and IsManual is updated even while a scan runs. A new thread
	 * starts only when none is alive, so overlapping calls collapse into one scan.
	 */
	public void startScanVideoFoldersTask(boolean isManual) {
		if(_scanVideoFoldersTask == null)
			_scanVideoFoldersTask = new ScanVideoFoldersTask();
		_scanVideoFoldersTask.IsManual = isManual;
		
		if(_scanVideoFoldersThread == null ||
				(_scanVideoFoldersThread != null && !_scanVideoFoldersThread.isAlive()))
			_scanVideoFoldersThread = new Thread(_scanVideoFoldersTask);
		if(!_scanVideoFoldersThread.isAlive())
			_scanVideoFoldersThread.start();
	}
	
	/**
	 * All overloads post to messageListener, so callers on any thread reach the UI thread.
	 */
	public void SendMessage(int task){
		messageListener.sendEmptyMessage(task);
	}
	
	public void SendMessage(int task, long delay){
		messageListener.sendEmptyMessageDelayed(task, delay);
	}
	
	/**
	 * Null strings are left out of the bundle, so the handler's getString returns null for them.
	 */
	public void SendMessage(int task, String arg1, String arg2){
		Message message = new Message();
		message.what = task;
		Bundle data = new Bundle();
		if(arg1 != null)
			data.putString("arg1", arg1);
		if(arg2 != null)
			data.putString("arg2", arg2);
		message.setData(data);
		messageListener.sendMessage(message);
	}
	
	public void SendMessage(int task, int arg1, int arg2){
		Message message = new Message();
		message.what = task;
		message.arg1 = arg1;
		message.arg2 = arg2;
		messageListener.sendMessage(message);
	}
	
	public void SendMessage(int task, Bundle data){
		Message message = new Message();
		message.what = task;
		message.setData(data);
		messageListener.sendMessage(message);
	}

	/**
	 * Position is passed only when it is positive, and a null subtitle is left out. An empty
	 * subtitle string is still passed.
	 */
	private void playVideoFile(String videofile, int position, String subtitle, int decodeIndex, boolean decodeContrary)
	{
		_isPlaying = true;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("video", videofile);
        if(subtitle != null){
        	intent.putExtra("subtitle", subtitle);
        }
        if(position > 0)
        	intent.putExtra("position", position);
        intent.putExtra("decode", decodeIndex);
		intent.putExtra("decodeContrary", decodeContrary);
		intent.putExtra("InstanceKey", _instanceKey);
        startActivity(intent);
	}
	
	/**
	 * Shows a message only when no settings, file-list or player instance is live, first use is
	 * over, and this is the current instance. The toast appears 200 ms later, and one Toast object
	 * is reused across calls.
	 */
	private void showMessage(final String msg, final int gravity, final View clickedView){
		Activity activity = SettingActivity.getInstance();
		if(activity == null)
			activity = FileListActivity.getInstance();
		if(activity == null)
			activity = PlayerActivity.getInstance();
		if(activity != null || Setting.getFristTimeUse() || _instanceKey != _currentInstanceKey)
			return;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(!_showToast){
					_showToast = true;
				}
				else{
					if(_toast != null)
						_toast.cancel();
					else 
						_toast = Toast.makeText(MReliPlayerActivity.this, "", Toast.LENGTH_SHORT);
					_toast.setText(msg);
					if(gravity == Gravity.BOTTOM){
						int y=0;
						if(clickedView == null)
							y = ((LinearLayout)findViewById(R.id.ToolbarLayout)).getHeight();
						else{
							// Offset from the bottom places the toast just above the clicked row.
							// Example: a 1280 px display, row bottom 600 and row height 100 give
							// 1280 - 600 - 75 = 605.
							y = getWindowManager().getDefaultDisplay().getHeight() - clickedView.getBottom() - clickedView.getHeight() * 3 / 4;
						}
						// A zero offset, as from a toolbar not yet measured or hidden, falls back
						// to 80.
						if(y==0)
							y = 80;
						_toast.setGravity(Gravity.BOTTOM, 0, y);
					}
					else
						_toast.setGravity(Gravity.CENTER, 0, 0);
					_toast.show();
				}
			}}, 200);
	}
	 
	 /**
	  * The thread and task are static and shared by all instances. A finished thread is replaced
	  * by a new Thread around the same task, so StartId carries over and the scan resumes where it
	  * stopped.
	  */
	 public void StartRefreshMediaInfoThread()
	 {
		 if(_refreshMediaInfoTask == null)
				_refreshMediaInfoTask = new RefreshMediaInfoTask();
			if(_refreshMediaInfo == null || 
					(_refreshMediaInfo != null && !_refreshMediaInfo.isAlive()))
				_refreshMediaInfo = new Thread(_refreshMediaInfoTask);
			_refreshMediaInfoTask.SetSuspend = false;
			if(!_refreshMediaInfo.isAlive())
				_refreshMediaInfo.start();
	 }
	 
	 /**
	  * Asks the task to stop and waits up to about 5 seconds in 100 ms steps. If the thread still
	  * runs, StartId is stored as the resume point, that file is marked failed in the database,
	  * and the thread reference is dropped.
	  */
	 public void SuspendRefreshMediaInfoThread()
	 {
		 if(_refreshMediaInfo != null && _refreshMediaInfo.isAlive())
		 {
			 _refreshMediaInfoTask.SetSuspend = true;
			 int steps = 50;
			 while (_refreshMediaInfo.isAlive()) {
				if (steps-- > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else
					break;
			 }
			 if(steps <= 0)
			 {
				int startId = _refreshMediaInfoTask.StartId;
				Setting.setMediaInfoStartId(startId);
				DatabaseHelper helper = DatabaseHelper.getInstance();
				if(helper != null)
				{
					helper.updateVideoMediaInfoFailed(startId);
				    helper.close();
				}
				int handle = _refreshMediaInfoTask.thread_handle;
				if (handle > 0) {
					Anchor3JNILib.getInstance();
				}
				_refreshMediaInfo = null;
				_refreshMediaInfoTask.StartId = -1;	
			 }
		 }
	 }
	 
	 /**
	  * Works through database videos one at a time, from StartId, in the order
	  * getVideoFileByStartId returns them. StartId is stored after each file, so a later run
	  * resumes there.
	  */
	 public class RefreshMediaInfoTask implements Runnable
	 {
		public int StartId;
		public boolean SetSuspend = false;
		private boolean _updated = false;
		public int thread_handle = 0;
		
		public RefreshMediaInfoTask()
		{
			StartId = -1;
		}
		
		@Override
		public void run() {
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if(helper == null)
				return;
			// -1 means this task has not run yet, so the stored resume point is used.
			if(StartId < 0)
				StartId = Setting.getMediaInfoStartId();
			while(true)
			{
				long tStart = System.currentTimeMillis();
				if(SetSuspend)
					break;
				// A null item means there is nothing left, which ends the loop.
				FileItem fileItem = helper.getVideoFileByStartId(StartId);
				if(fileItem == null)
					break;
				
				// Only a positive id moves StartId forward.
				if(fileItem.Id > 0)
					StartId = fileItem.Id;
				// Each file's media info runs on its own thread, so one slow file can be abandoned
				// after about 5 seconds.
				MediaInfoRunnable mediaInfoRunable = new MediaInfoRunnable();
				mediaInfoRunable.mediaFilePath = fileItem.FilePath;
				Thread mediaInfoThread =  new Thread(mediaInfoRunable);
				mediaInfoThread.start();
				int count = 50;
				while (count > 0 && !mediaInfoRunable.completed) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					--count;							
				}
				// A timed-out file is marked failed. Its worker thread is not interrupted and
				// finishes on its own.
				if (!mediaInfoRunable.completed) {
					int handle = mediaInfoRunable.thread_handle;
					Anchor3JNILib.getInstance();
					helper.updateVideoMediaInfoFailed(StartId);
				}
				if(SetSuspend)
					break;
				MediaInfo mediaInfo = mediaInfoRunable.mediaInfo;
				// Only results with an icon, XML info or a positive duration are written.
				if(mediaInfo!=null && 
						(mediaInfo.IconPath != null || 
								mediaInfo.XmlInfo != null ||
								mediaInfo.Duration > 0)) {
					_updated = true;
					helper.updateVideoMediaInfo(mediaInfo.FilePath, 
							mediaInfo.Duration,
							mediaInfo.IconPath,
							mediaInfo.XmlInfo);
				}
				if(fileItem.Id > 0){
					Setting.setMediaInfoStartId(StartId);
				}
				long tDuration = System.currentTimeMillis() - tStart;
				Utility.LogD("media info thread:", "get thumbnail time length: "+tDuration);
				// Pauses about as long as the file took, in 100 ms steps rounded up, and checks
				// the suspend flag at each step. Example: 250 ms of work gives 3 pauses.
				for(long iCount = (tDuration+99)/100;!SetSuspend && iCount>0;iCount--)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			helper.close();
			// Folder totals are refreshed once at the end, and only if the run was not suspended.
			if(_updated && !SetSuspend) {
				VideoData.updateVideoFolder();
				_updated = false;
			}
		}
		
		/**
		 * completed turns true only after mediaInfo has been assigned. A run that times out leaves
		 * it false.
		 */
		private class MediaInfoRunnable implements Runnable {
			public MediaInfo mediaInfo;
			public String mediaFilePath;
			public boolean completed;
			public int thread_handle = 0;
			
			@Override
			public void run() {
				MediaInfo info = new MediaInfo(mediaFilePath);
				info.execMediaInfo();
				mediaInfo = info;
				completed = true;
			}	
		}

		public boolean isBreak(){
			return SetSuspend;
		}
	 }
	 
	 /**
	  * Polls every second, with no limit, until the card is usable, then starts list loading.
	  */
	 public class CheckSDCardTask implements Runnable
	 {
		 @Override
		 public void run()
		 {
			 while(!Setting.isSDCardOK())
			 {
			 	 try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			 }
			 SendMessage(MReliPlayerActivity.TASK_CHECKSDCARD_COMPLETE);
		 }
	 }
	 
	 /**
	  * Deletes PNG files in the icon folder that no database row references and whose name, minus
	  * .png, is a number below the current time in ms. Example: an unreferenced 123.png is
	  * deleted, while thumb.png fails to parse, is logged and kept. Nothing happens if the folder
	  * cannot be read or written.
	  */
	 public class DeleteUnusedSamplesTask implements Runnable{
		@Override
		public void run() {
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if(helper == null)
				return;
			ArrayList<String> samples = helper.getAllSamples();
			helper.close();
			long timestamp = System.currentTimeMillis();
			File folder = new File(Setting.getIconFolder());
			if(!folder.exists() || !folder.canRead() || !folder.canWrite())
				return;
			FilenameFilter filter =new FilenameFilter() {

				@Override
				public boolean accept(File folder, String fileName) {
					String ext = Utility.getExtension(fileName);
					return ext != null && ext != "" && ext.toLowerCase().equals("png"); 
				}
			};
			File[] childFiles = folder.listFiles(filter);
			for(File file : childFiles)
			{
				try
				{
					if(!samples.contains(file.getAbsolutePath()))
					{
						String fileName = file.getName();
						if(Long.valueOf(fileName.substring(0, fileName.length()-4)) < timestamp)
							file.delete();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	 }
	 
	 /**
	  * Re-syncs the database with the registered folders. The step notes below give the order; the
	  * details are further down.
	  */
	 public class ScanVideoFoldersTask implements Runnable
	 {
		 public boolean IsManual = false;
		 
		 @Override
		 public void run()
		 {
			 // 1. get items which not exist
			 // 2. delete not exist items
			 // 3. read media folder files
			 // 4. get items which not in database
			 // 5. insert items
			 // 6. notify
			 if(!Setting.isSDCardOK())
			 {
			     MReliPlayerActivity.this.SendMessage(MReliPlayerActivity.TASK_CLOSEPROGRESSBAR);
			     MReliPlayerActivity.this.SendMessage(MReliPlayerActivity.TASK_SHOWMESSAGE, 
						 MReliPlayerActivity.this.getString(R.string.nosd_msg), null);
				 return;
			 }
					
			 ArrayList<FileItem> allFiles = VideoData.getAllVideoFilesIncludeHiddenFiles();
			 ArrayList<FileItem> tfolders = VideoData.getVideoFolder();
			 ArrayList<FileItem> folders = new ArrayList<FileItem>();
			 // Drops every folder that FileItem.isSubFolder reports against another registered
			 // folder, so only the remaining folders are walked below.
			 for(int i=0; i<tfolders.size(); i++){
				 boolean isSub = false;
				 for(int j=0; j<tfolders.size(); j++){
					 if(i != j && FileItem.isSubFolder(tfolders.get(j).FilePath, tfolders.get(i).FilePath)){
						 isSub = true;
						 break;
					 }
				 }
				 if(!isSub)
					 folders.add(tfolders.get(i));
			 }

			 ArrayList<String> existsFiles = new ArrayList<String>();
			 ArrayList<String> deletedFiles = new ArrayList<String>(); 
			 ArrayList<String> fileNames = new ArrayList<String>();
			 ArrayList<String> insertFiles = new ArrayList<String>();
			 
			 // A database file counts as deleted when it is gone or its size has changed. A
			 // changed file is removed here and, since it is not in existsFiles, inserted again
			 // below with fresh data.
			 for(int i=0; i<allFiles.size(); i++){
				 FileItem item = allFiles.get(i);
				 if(item != null){
					 if(!Utility.isFileExists(item.FilePath)){
						 deletedFiles.add(allFiles.get(i).FilePath);
						 continue;
					 }
					 else{
						 FileItem fsitem = FileItem.getFileItem(item.FilePath);
						 // A null from getFileItem ends the whole scan before the database is
						 // touched.
						 if(fsitem==null)
							 return;
						 if(fsitem.FileSize != item.FileSize)			
							 deletedFiles.add(allFiles.get(i).FilePath);
						 else {
							existsFiles.add(allFiles.get(i).FilePath);
						 }
					 }
				 }
			 }

			 // The database is opened only after the file system pass.
			 DatabaseHelper helper = DatabaseHelper.getInstance();
			 if (helper == null)
				 return;

			 for(int i=0; i<deletedFiles.size(); i++){
				 helper.deleteVideoFile(deletedFiles.get(i));
				 helper.deleteRecentVideoFile(deletedFiles.get(i));
			 }

			 for(int j=0; j<folders.size(); j++){
				 fileNames.addAll(FileItem.getVideoFileNames(folders.get(j).FilePath));
			 }
			 // New names are those not yet matched and not already queued, which also removes
			 // duplicates from overlapping folders.
			 for(int i=0; i<fileNames.size(); i++){
				 if(!existsFiles.contains(fileNames.get(i)) && !insertFiles.contains(fileNames.get(i))){
					 insertFiles.add(fileNames.get(i));
				 }
			 }

			 ArrayList<FileItem> insertAllFiles = new ArrayList<FileItem>();
			 for(int i=0; i<insertFiles.size(); i++){
				 FileItem item = FileItem.getFileItem(insertFiles.get(i));
				 if(item != null)
					 insertAllFiles.add(item);
			 }

			 // All new files are inserted in one batch call.
			 if(insertAllFiles.size() > 0)
				 helper.insertVideoFile(insertAllFiles);

			 helper.close();

			 // The in-memory lists are rebuilt only when the database changed.
			 if(deletedFiles.size() > 0 || insertAllFiles.size() > 0){
				 VideoData.RefreshAllVideoFiles();
				 VideoData.updateVideoFolder();
			 }

			 // Refresh MediaInfo
			 if(insertAllFiles.size() > 0 || Setting.getMediaInfoStartId() == 0)
			  	 MReliPlayerActivity.this.SendMessage(TASK_REFRESHMEDIAINFOTHREAD);

			 // A manual scan reloads the list, while an automatic scan cleans up unused preview
			 // images instead.
			 if(IsManual){
				 MReliPlayerActivity.this.SendMessage(MReliPlayerActivity.TASK_SHOWFILELIST);
			 }
			 else{
				 DeleteUnusedSamplesTask deleteUnused = new DeleteUnusedSamplesTask();
				 new Thread(deleteUnused).start();
			 }
		 }
	 }
	
	 /**
	  * Builds adapter rows for the current list type off the UI thread. It leaves the adapter and
	  * hidden count in fields for TASK_LOOP_COMPLETE to read.
	  */
	 public class RefreshFileTask implements Runnable
	 {	
		 public SimpleAdapter ListAdapter;
		 public int HiddenCount;

		 @Override
		 public void run() 
		 {
			 int type = MReliPlayerActivity.this.getSortDialogType();
			 ArrayList<FileItem> videoItems = MReliPlayerActivity.this.getFileList(type);
			 int origcount = videoItems.size();
			 videoItems = MReliPlayerActivity.this.filterFileItems(videoItems);
			 int afterfiltercount = videoItems.size();
			 // Example: 12 fetched and 9 kept give a HiddenCount of 3, which the footer shows.
			 HiddenCount = origcount - afterfiltercount;
			 ArrayList<HashMap<String,Object>> listItem=new ArrayList<HashMap<String,Object>>();//定义一个ArrayList<hashmap<string,object>>，类型的变量 listitem,准备在其中记录每个item　以及其图像(这里要注意定义的时候hashmap<string,object>中的object可以是任何类型对象).    

			 boolean isMoliplay = MReliPlayerActivity.this.getString(R.string.app_type).equalsIgnoreCase("BelnoVio");
			 for(FileItem item : videoItems)
			 {
				 // Stops without posting completion if the card disappears partway through.
				 if(Setting.isSDCardOK() == false)
					 return;
				 File file = new File(item.FilePath);
				 // Folders that no longer exist are unregistered and skipped.
				 if (!file.exists() && item.IsDirectory)
				 {
		    		VideoData.deleteVideoFolder(item.getFolderPath()); 
		    		continue; 
				 }
				 // These keys are read by the adapter mappings below and by the click and
				 // context-menu handlers.
				 HashMap<String,Object> map=new HashMap<String, Object>();
				 map.put("FilePath",item.FilePath);
				 if(Utility.needCovertPath(item.FilePath)){
					 map.put("FileName", Utility.getCovertPath(item.getFileName()));
					 map.put("FolderConvertPath", Utility.getCovertPath(item.getFolderPath()));
				}
				 else{
					 map.put("FileName", item.getFileName());
					 map.put("FolderConvertPath", item.getFolderPath());
				 }
				 map.put("FolderPath", item.getFolderPath());
				 map.put("FileSize",item.getSize());
				 // Unless app_type matches the string checked above, audio files get the music
				 // marker, which the binder turns into a default icon.
				 if(!isMoliplay && Utility.isMusic(item.getExt())){
					 map.put("Sample", "music");
				}
				 else{
					 map.put("Sample",item.Sample);
				 }
				 map.put("MediaInfo", item.MediaInfo);
				 map.put("IsDirectory", item.IsDirectory);
				 map.put("Duration",item.getDuration());
				 map.put("subtitle", item.subtitle);
				 if(!item.IsDirectory)
				 {
					if(item.PlayPosition >= 0)
						map.put("Position", item.getPosition());
					else
						map.put("Position", MReliPlayerActivity.this.getString(R.string.play_completed));
					map.put("PositionInt",item.PlayPosition);
					map.put("FileSizeLong",item.FileSize);
					map.put("DurationInt",item.Duration);
					
					map.put("Ext", item.getExt());
					int playedPercent = 0;
					// Example: position 3000 of duration 7000 gives ceil(42.86) = 43. A negative
					// position, meaning completed, shows 100.
					if(item.Duration > 0 && item.PlayPosition > 0)
						playedPercent = (int)Math.ceil(item.PlayPosition*100.0f/item.Duration);
					else if(item.PlayPosition < 0)
						playedPercent = 100;
					map.put("DurationBar", playedPercent);
					// Files carry FileCount -1, while folders carry their real count, which the
					// click handler checks.
					map.put("FileCount", -1);
				}
				else
				{
					map.put("FileCount", item.FileCount);
					map.put("Position", "");
					map.put("DurationBar", -1);
					map.put("Ext", null);
				}

				 listItem.add(map);
			 }

			 if(type == DIALOG_SORTFOLDERS){
				 ListAdapter=new SimpleAdapter(	MReliPlayerActivity.this,
						 listItem, 
						 R.layout.folder_file_layout, 
						 new String[]{"FileName","FolderConvertPath","FileSize","Duration","Sample","FileCount"},
						 new int[]{R.id.VideoItemFileName,R.id.VideoItemFolderPath,R.id.VideoItemFileSize, R.id.VideoItemDuration, R.id.VideoSample, R.id.VideoItemFileCount});
			 }
			 else{
				 ListAdapter=new SimpleAdapter(	MReliPlayerActivity.this,
						 listItem, 
						 R.layout.video_file_layout, 
						 new String[]{"FileName","FolderConvertPath","FileSize","Duration","Position","Sample", "DurationBar"},
						 new int[]{R.id.VideoItemFileName,R.id.VideoItemFolderPath,R.id.VideoItemFileSize, R.id.VideoItemDuration, R.id.VideoItemPosition,R.id.VideoSample, R.id.Duration_Bar});
			 }

			 // Image views load from the sample path or show the audio icon, and are hidden when
			 // there is no sample. An OutOfMemoryError while decoding is ignored. A LinearLayout
			 // target hides its parent. Returning false hands binding back to SimpleAdapter.
			 ListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				 @Override
				 public boolean setViewValue(View view, Object data, String textRepresentation) {
					 boolean result = true;
					 if(view instanceof ImageView){
						 if(view.getId() == R.id.VideoSample){
							 if(data != null){
								 view.setVisibility(View.VISIBLE);
								 try{
									 if(data.equals("music"))
									 {
										 ((ImageView)view).setImageResource(R.drawable.audio_default);
									 }
									 else
									 {
										 ((ImageView)view).setImageURI(Uri.parse((String)data));
									 }
								 }catch(OutOfMemoryError e){}
							 }
							 else
								 view.setVisibility(View.GONE);
						 }
					 }
					 else if(view instanceof EllipsizingTextView){
						 ((EllipsizingTextView)view).setMaxLines(3);
						 // the adapter still binds the text itself
						 result = false;
					 }
					 else if(view instanceof TextView){
						 ((TextView)view).setText(data.toString());
					 }
					 else if(view instanceof LinearLayout){
						 LinearLayout pView =  (LinearLayout)view.getParent();
						 if(pView != null){
							 pView.setVisibility(View.GONE);
						 }
					 }
					 else
						 result = false;
					 return result;
				 }
			 });
			 MReliPlayerActivity.this.SendMessage(TASK_LOOP_COMPLETE);
		 }
	 }
	 
	 /**
	  * Skips the first broadcast, which registration delivers at once because this action is
	  * sticky. Later broadcasts post a Wi-Fi check unless ShareActivity is waiting.
	  */
	 public class ConnectionChangeReceiver extends BroadcastReceiver{
	    	private boolean _firstNotifySeen = false;
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		if(_firstNotifySeen && MReliPlayerActivity.this.messageListener != null){
	    			ShareActivity activity = ShareActivity.getInstance();
	    			if(activity == null || !activity.isWaiting())
	    				MReliPlayerActivity.this.messageListener.sendEmptyMessage(TASK_CHECKWIFI_STATUE);
	    		}
	    		_firstNotifySeen = true;
	    	}    
	 }
	 
	 /**
	  * Runs on the UI thread and handles every TASK_ code. The background tasks in this class
	  * reach the UI only through it.
	  */
	 public Handler messageListener = new Handler(){
			@Override
			public void handleMessage(Message message){
	            switch(message.what){
				// Order matters: the header and footer views must exist before initTabs leads to
				// bindData, which uses them.
				case TASK_CHECKSDCARD_COMPLETE:
					View sdView = findViewById(R.id.NoSDCardLayout);
					if(sdView != null)
						sdView.setVisibility(View.GONE);
					
					MReliPlayerActivity.this.initTabIndex();
					_sortType = SortType.None;
					MReliPlayerActivity.this.initHeaderAndFooterView();
					checkIconFolder();
					initTabs(_tabIndex);
					
					DatabaseHelper database = DatabaseHelper.getInstance();
					if(database != null){
						ArrayList<String> videoFolders = database.getAllVideoFolder();
						database.close();
						
						// Queues the search prompt when no folder is registered or when arg1 asks
						// for it.
						if((videoFolders != null && videoFolders.size() == 0)
								|| message.arg1 == TASK_SEARCHVIDEO){
							MReliPlayerActivity.this.SendMessage(TASK_SEARCHVIDEO);
						}
					}
					
					// Background work then starts: the media-info scan, an automatic folder scan
					// and the version check.
					StartRefreshMediaInfoThread();
					
					MReliPlayerActivity.this.startScanVideoFoldersTask(false);
					
					MReliPlayerActivity.this.startCheckVersion();
					
					break;
				case TASK_SHOWFILELIST:
					MReliPlayerActivity.this.showFileList();
					break;
				// Completion of RefreshFileTask, read through the fields of _refreshFileTask.
				case TASK_LOOP_COMPLETE:
					MReliPlayerActivity.this.closeProgressBar();
					
					MReliPlayerActivity.this.RefreshCount();
					SimpleAdapter ListAdapter = _refreshFileTask.ListAdapter;
					int hiddenCount = _refreshFileTask.HiddenCount;
					LinearLayout novideoLayout = (LinearLayout)MReliPlayerActivity.this.findViewById(R.id.NoVideoLayout);
					LinearLayout norecentLayout = (LinearLayout)MReliPlayerActivity.this.findViewById(R.id.NoRecentLayout);
					ListView listView = (ListView)MReliPlayerActivity.this.findViewById(R.id.ListViewVideoFile);
					listView.setFastScrollEnabled(true);
					// The empty-state views show only when nothing is listed and nothing was
					// hidden. Hidden entries keep the list visible so its footer can be reached.
					if((ListAdapter == null || ListAdapter.getCount() == 0)
							&& hiddenCount == 0){
						if(MReliPlayerActivity.this._tabIndex == TAB_RECENT){
							norecentLayout.setVisibility(View.VISIBLE);
							novideoLayout.setVisibility(View.GONE);
						}
						else{
							norecentLayout.setVisibility(View.GONE);
							novideoLayout.setVisibility(View.VISIBLE);
						}
						listView.setVisibility(View.GONE);
					}
					else {
						norecentLayout.setVisibility(View.GONE);
						novideoLayout.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);

						MReliPlayerActivity.this.bindData(ListAdapter, R.id.ListViewVideoFile, hiddenCount);
						Animation animation = AnimationUtils.loadAnimation(MReliPlayerActivity.this, R.animator.list_fade_in);
						listView.startAnimation(animation);
						
						String prompt = getString(R.string.prompt_sort) + MReliPlayerActivity.this.getSortTypeName();
						if (_filterSelected) {
							if (MReliPlayerActivity.this.getSortDialogType() == DIALOG_SORTFOLDERS)
								prompt += getString(R.string.prompt_sort_divider) + getString(R.string.sort_filter_folder);
							else
								prompt += getString(R.string.prompt_sort_divider) + getString(R.string.sort_filter_file);
						}
						MReliPlayerActivity.this.showMessage(prompt, Gravity.BOTTOM, null);
					}

					// The splash is hidden after the first load, and the video list is saved to
					// preferences after every load.
					MReliPlayerActivity.this._starterLayout.setVisibility(View.GONE);
					MReliPlayerActivity.this.saveSharePreferences();
					break;
				case TASK_REFRESHMEDIAINFOTHREAD:
					StartRefreshMediaInfoThread();
					break;
				case TASK_PLAYEREND:
					_isPlaying = false;
					break;
				// Playback requests are dropped while a player runs. An existing PlayerActivity is
				// finished, and the request is posted again every 30 ms until it is gone.
				case TASK_PLAYERBEGIN:
					if(_toast != null)
						_toast.cancel();
					if(_isPlaying)
						break;
					if(PlayerActivity.getInstance() != null)
					{
							if(!PlayerActivity.getInstance().isFinishing())
								PlayerActivity.getInstance().finish();
							Message msg = new Message();
							msg.what = TASK_PLAYERBEGIN;
							msg.setData(message.getData());
							messageListener.sendMessageDelayed(msg, 30);
					}
					else
					{
						Bundle data = message.getData();
						final String videofile = data.getString("file");
						if (videofile != null) {
							int position = 0;
							if(data.containsKey("position"))
								position = data.getInt("position");
							final int decode = data.getInt("decode");
							int activityId = ActivityType.MReliPlayerAct.ordinal();
							if(data.containsKey("from")) {
								activityId = data.getInt("from");
							}
							boolean decodeContrary = false;
							if(data.containsKey("decodeContrary")){
								decodeContrary = data.getBoolean("decodeContrary");
							}
							Context dialogContext = MReliPlayerActivity.this;
							if(activityId == ActivityType.FileListAct.ordinal())
								dialogContext = FileListActivity.getInstance();
							else if(activityId == ActivityType.FolderListAct.ordinal())
								dialogContext = FolderListActivity.getInstance();
							// When getVideoFileBySub returns an item, its stored subtitle is used
							// directly. Otherwise Utility.getSubTitles results are offered,
							// sorted, followed by a final entry for no subtitle.
							DatabaseHelper helper = DatabaseHelper.getInstance();
							FileItem item = helper.getVideoFileBySub(videofile);
							helper.close();
							if(item == null){
								final String[] items;
								_subtitleIndex = 0;
								String[] strs = Utility.getSubTitles(videofile);
								ArrayList<String> strArray = new ArrayList<String>();
								if(strs != null && strs.length > 0){
									Arrays.sort(strs);
									for(int i=0; i<strs.length; i++){
										strArray.add(strs[i]);
									}
									strArray.add(MReliPlayerActivity.this.getResources().getString(R.string.setting_subtitle_title));
								}
								items = strArray.toArray(new String[0]);
								final int pos = position;
								final boolean decodeReserve = decodeContrary;
								// At least one subtitle makes two or more items. With none,
								// playback starts directly without a subtitle.
								if(items.length >= 2){
									Dialog dialog = new MyDialog(dialogContext)
									.setIcon(R.drawable.dialog_info)
									.setTitle(R.string.dialog_play_title)
									.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											_subtitleIndex = which;
										}})
									.setPositiveButton(R.string.ok, new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											String sub = items[_subtitleIndex];
											// The final entry becomes an empty subtitle string.
											if(sub.equals(getResources().getString(R.string.setting_subtitle_title)))
												sub = "";
											playVideoFile(videofile, pos, sub, decode, decodeReserve);
										}}).create(null);
									dialog.show();
								}
								else
									playVideoFile(videofile, position, null, decode, decodeContrary);
							}
							else
								playVideoFile(videofile, position, item.subtitle, decode, decodeContrary);
						}
					}
					break;
				// OK scans the whole external storage for videos on a new thread, then opens
				// FolderListActivity with their paths.
				case TASK_SEARCHVIDEO:
					final MyDialog searchDialog = new MyDialog(MReliPlayerActivity.this)
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.no_video_recording)
					.setMessage(R.string.search_video);
					Dialog searchdialog = searchDialog.create(null);
					searchDialog.setPositiveButton(R.string.ok, new OnClickListener(){
						@Override
						public void onClick(View v) {
							MReliPlayerActivity.this.showProgressBar();
							Thread thread = new Thread(new Runnable(){
								@Override
								public void run() {
									ArrayList<String> pathList = new ArrayList<String>();
									ArrayList<FileItem> videos = FileItem.getVideoFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
									for(int i=0; i<videos.size(); i++)
									{
										if(null != videos.get(i))
											pathList.add(videos.get(i).FilePath);
									}
									Bundle data = new Bundle();
									data.putStringArrayList("paths", pathList);
									Intent intent = new Intent(MReliPlayerActivity.this, FolderListActivity.class);
									intent.putExtra("InstanceKey", _instanceKey);
									intent.putExtra("video_paths", data);
									if(null != getCurrentInstance())
									{
										if(null != intent)
										{
											try
											{
												getCurrentInstance().startActivity(intent);
											}catch(Exception e)
											{
											}
										}
									}
								}});
							thread.start();
						}})
					.setNegativeButton(R.string.back, new OnClickListener(){
						@Override
						public void onClick(View v) {
						}});
					_searchDialog = searchdialog;
					// Shown only while the current instance is live and not finishing.
					if(getCurrentInstance() != null && !getCurrentInstance().isFinishing())
						searchdialog.show();
					
					break;
				case TASK_CLOSEPROGRESSBAR:
					closeProgressBar();
					break;
				case TASK_SHOWMESSAGE:
					Bundle showData = message.getData();
					String msg = showData.getString("arg1");
					if(msg != null && msg != ""){
						showMessage(msg, Gravity.CENTER, null);
					}
					break;
				case TASK_HIDDENHEADERVIEW:
				case TASK_SHOWHEADERVIEW:
					// Params are null until the view is attached, so the message retries every 50
					// ms. The shown height is 80 px and the hidden height 1 px.
					ViewGroup.LayoutParams headerLayoutParams = _headerView.getLayoutParams();
					if(headerLayoutParams == null){
						SendMessage(message.what, 50);
						break;
					}
					if(message.what == TASK_SHOWHEADERVIEW)
						headerLayoutParams.height = 80;
					else 
						headerLayoutParams.height = 1;
					_headerView.setLayoutParams(headerLayoutParams);
					break;
				case TASK_HIDDENFOOTERVIEW:
				case TASK_SHOWFOOTERVIEW:
					ViewGroup.LayoutParams footerLayoutParams = _footerView.getLayoutParams();
					if(footerLayoutParams == null){
						SendMessage(message.what, 50);
						break;
					}
					if(message.what == TASK_SHOWFOOTERVIEW)
						footerLayoutParams.height = 80;
					else
						footerLayoutParams.height = 1;
					_footerView.setLayoutParams(footerLayoutParams);
					break;
				case TASK_SHOWUPGRADE:
					// Ignored if this instance was destroyed in the meantime. Each button appears
					// only for a non-empty URL, and showing the dialog stores the time that
					// overflowUpgradeInterval reads.
					if(_instances.get(_instanceKey) != null) {
						Bundle data = message.getData();
						final String marketUrl = data.getString("arg1");
						final String officialUrl = data.getString("arg2");
						MyDialog dialog = new MyDialog(MReliPlayerActivity.this)
								.setIcon(R.drawable.dialog_info)
								.setTitle(R.string.update_dialog_title)
								.setMessage(R.string.update_dialog_message);
						if (!Utility.stringIsEmpty(marketUrl)) {
							dialog.setPositiveButton(R.string.need_package_btn_market, new OnClickListener() {
								@Override
								public void onClick(View v) {
									Uri market_uri = Uri.parse(marketUrl);
									Intent it = new Intent(Intent.ACTION_VIEW, market_uri);
									try {
										MReliPlayerActivity.this.startActivity(it);
									} catch (ActivityNotFoundException re) {
										Utility.handleActivityNotFoundError(market_uri);
									}
								}
							});
						}
						if (!Utility.stringIsEmpty(officialUrl)) {
							dialog.setNegativeButton(R.string.need_package_btn_official, new OnClickListener() {
								@Override
								public void onClick(View v) {
									Uri official_uri = Uri.parse(officialUrl);
									Intent intent = new Intent(Intent.ACTION_VIEW, official_uri);
									try {
										MReliPlayerActivity.this.startActivity(intent);
									} catch (ActivityNotFoundException re) {
										Utility.handleActivityNotFoundError(official_uri);
									}
								}
							});
						}
						Dialog updateDialog = dialog.create(null);
						updateDialog.show();
						Setting.setLastUpgradeTime(System.currentTimeMillis());
					}
					break;
				case TASK_SAMPLEVIEW:
					layoutSampleView(message.arg1, message.arg2);
					break;
				case TASK_REMOTESERVICE_CHANGED:
					// arg1 0 shows the share strip and 1 hides it; other values are ignored.
					if(message.arg1 == 0)
						showShareView(true);
					else if(message.arg1 == 1)
						showShareView(false);
					break;
				case TASK_REMOTE_SAMPLEVIEW:
					// Remote previews are ignored while a local drag runs.
					if(!_isDragging){
						byte[] sample = (byte[])message.obj;
						Point point = new Point(message.arg1, message.arg2);
						showRemoteSampleView(point, sample);
					}
					break;
				case TASK_SAMPLE_END:
					// Replaces any pending timer. The check below runs 200 ms later, handed from the
					// timer's thread to the UI thread.
					if(_sampleTimer != null){
						_sampleTimer.cancel();
						_sampleTimer = null;
					}
					// lastPoint is the previous report in the same thousandths units, or null.
					final Point lastPoint = (Point)message.obj;
					_sampleTimer = new Timer(true);
					_sampleTimer.schedule(new TimerTask(){
						@Override
						public void run() {
							_sampleTimer = null;
							
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
							// The preview is dropped after 10 s without touch activity, which ends the drag.
							if(_sampleView != null && _sampleView.getVisibility() == View.VISIBLE && System.currentTimeMillis() - _touchInterval > 10000){
								dismissSamepleView();
								expandShareView(false);
								_isDragging = false;
							}
							if(_sampleView != null && _sampleView.getVisibility() != View.GONE){
								int x = _sampleView.getLeft();
								int y = _sampleView.getTop();
								DisplayMetrics dm = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(dm);
								FrameLayout shareLayout = (FrameLayout)findViewById(R.id.ShareLayout);
								// Gives the distance past the drop line in thousandths of the
								// preview width, and the top in thousandths of the screen height.
								// Example: left 900, width 130, strip 60 and screen 1080 give x =
								// 10 × 1000 / 130 = 76. A negative x, meaning not over the drop
								// zone, becomes -100,-100.
								Point p = new Point((x + _sampleView.getWidth() + shareLayout.getWidth() - dm.widthPixels) * 1000 / _sampleView.getWidth(), y * 1000 / dm.heightPixels);
								if(p.x < 0)
									p = new Point(-100, -100);
								if(lastPoint != null){
									int dx = p.x - lastPoint.x;
									int dy = p.y - lastPoint.y;
									// Movement under 10 units queues TASK_SAMPLE_END again without
									// a point, so the next check, 200 ms later, skips this
									// comparison and reports. Example: 76,250 against 70,245 gives
									// about 7.8, so the report waits.
									if((int)Math.sqrt(dx*dx + dy*dy) < 10){
										MReliPlayerActivity activity = MReliPlayerActivity.getCurrentInstance();
										if(activity != null)
											activity.SendMessage(TASK_SAMPLE_END);
										return;
									}
								}
								if(ShareHelper.getInstance().getRemoteService() != null)
									ShareHelper.getInstance().sample(new Point((x + _sampleView.getWidth() + shareLayout.getWidth() - dm.widthPixels) * 1000 / _sampleView.getWidth(), y * 1000 / dm.heightPixels));
							}
							else{
								// A hidden preview reports the 65535,65535 point, which
								// showRemoteSampleView treats as dismissal.
								ShareHelper.getInstance().sample(new Point(65535, 65535));
							}
								}
							});
						}
					}, 200);
					break;
				case TASK_PROGRESS_CHANGED:
					showShareProgress(message.arg1);
					break;
				case TASK_CHECKWIFI_STATUE:
					checkNetwork();
					break;
				case TASK_KEEPSCREENON:
					// arg1 1 turns keep-screen-on on, and any other value turns it off.
					ShareHelper.keepScreenOn(message.arg1 == 1);
					break;
				case TASK_KEEPSCREENOFF:
					ShareHelper.keepScreenOn(false);
					break;
            }
          }
        };
	 
	    /**
	     * The handler is static and shared by all instances: it is created once and disposed by
	     * any instance's onDestroy. Instances opened from outside neither create nor dispose it.
	     */
	    public void setShakeHandler(boolean enable) {
	    	if(IsFromOuter())
	    		return;
	        if(enable) {
	            if(_shakeHandler == null) {
	                _shakeHandler = new ShakeHandler(this);
	            }
	        }
	        else {
	            if(_shakeHandler != null) {
	                _shakeHandler.dispose();
	                _shakeHandler = null;
	            }
	        }
	    }

		/**
		 * Each call creates a new receiver, and onDestroy unregisters the latest one.
		 */
		private void registerReceiver(){
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			_connectionChangeReceiver = new ConnectionChangeReceiver();
			this.registerReceiver(_connectionChangeReceiver, filter);
		}

		private void unregisterReceiver(){
			if(_connectionChangeReceiver != null)
				this.unregisterReceiver(_connectionChangeReceiver);
		}
		
	   /**
	    * Stops sharing when Wi-Fi is not working. Otherwise, if sharing is enabled, it restarts
	    * it, stopping it first if it is running. An open ShareActivity gets message 100 one second
	    * later.
	    */
	   public void checkNetwork(){
		   if(!Reachability.getInstance().checkWifiwork())
			   stopShare();
		   else if(Setting.getIsOpenShare()){
			   ShareHelper shareHelper = ShareHelper.getInstance();
			   if(shareHelper == null)
				   return;
			   if(shareHelper.isStarted()){
				   stopShare();
			   }
			   startShare();
		   }

		   if (ShareActivity.getInstance() != null && !ShareActivity.getInstance().isFinishing())
			   ShareActivity.getInstance().MessageListener.sendEmptyMessageDelayed(100, 1000);
	   }
}
