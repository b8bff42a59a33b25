/*
 * Browses the file system one folder at a time, either to pick a file to play or, when started in
 * directory-configuration mode, to pick a folder to register. Each navigation sets _currentFolder
 * and calls showFileList, which shows a full-screen loading popup and starts a worker thread. That
 * thread lists the folder and posts TASK_LOOP_COMPLETE to messageListener on the main thread,
 * which closes the popup and binds the rows through FolderAdapter. Scroll positions are kept per
 * folder and restored after each bind. Playing a file hands it to the player activity found by
 * _instanceKey, which makes the player refresh on destroy and enables the add-folder prompt in
 * onResume.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileListActivity extends Activity {

	public static final int TASK_LOOP_COMPLETE = 0;
	public static final int METHOD_LISTFILE = 0;
	public static final int METHOD_CONFIGDIR = 1;
	/**
	 * Set in onCreate and cleared in onDestroy; the dialogs check it and isFinishing before
	 * calling show.
	 */
	private static FileListActivity _instance;
	/**
	 * METHOD_LISTFILE or METHOD_CONFIGDIR, read from the "method" extra; in METHOD_CONFIGDIR only
	 * directories are listed and the set-directory toolbar is shown.
	 */
	private int _method = 0;
	private Toast _toast = null;
	private PopupWindow _progressDialog;
	/**
	 * Set once a file is sent for playback; onDestroy then asks the player to refresh its recent
	 * and video tabs.
	 */
	private boolean _needRefresh = false;
	private String _currentFolder;
	private Long _instanceKey = 0L;
	/**
	 * Maps a folder path to the first visible row, saved when scrolling stops and restored by
	 * bindData when that folder is shown again.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();
	/**
	 * Null until a file is sent for playback, which disables the onResume prompt until then;
	 * afterwards it holds folders already asked about so each is asked once.
	 */
	private ArrayList<String> _askedFolder;
	/**
	 * At most one listing thread is alive at a time; the handler reads the result from
	 * _refreshFileTask.FileItems.
	 */
	private Thread _refreshFileThread;
	private RefreshFileTask _refreshFileTask;
	
	public static FileListActivity getInstance() {
		return _instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		_instance = this;
		Utility.addContext(this);
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filelist_activity);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			_method = bundle.getInt("method");
			_currentFolder = bundle.getString("folder");
			_instanceKey = bundle.getLong("InstanceKey", 0);
		}

		// With no "folder" extra the browser opens at the default folder from Setting.
		if (_currentFolder == null)
			_currentFolder = Setting.getDefaultFolder();

		AttatchEventListener();

		if (_method == FileListActivity.METHOD_CONFIGDIR) {
			((LinearLayout) findViewById(R.id.FileListToolbarLayout))
					.setVisibility(View.VISIBLE);
			Button setDirectoryButton = (Button) findViewById(R.id.SetDirectory);
			setDirectoryButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Registers the folder being shown, refreshes the player's file list and the
					// settings view if they exist, then closes this screen.
					VideoData.addVideoFolder(_currentFolder);
					if (MReliPlayerActivity.getInstance(_instanceKey) == null) {
						Utility.LogE("error",
								"MReliPlayerActivity.getInstance(_instanceKey) == null");
					} else {
						MReliPlayerActivity.getInstance(_instanceKey)
								.showFileList();
					}
					if (SettingActivity.getInstance() != null){
						SettingActivity.getInstance().initialView();
					}
					
					finish();
				}
			});
		}

		// start refresh
		View listView = findViewById(R.id.ListViewFile);
		Runnable showListImp = new Runnable() {
			@Override
			public void run() {
				showFileList();
			}
		};
		// Deferred through the list view's message queue instead of called here, so the loading
		// popup is shown after onCreate returns rather than while the window is still being set
		// up.
		listView.post(showListImp);
	}

	@Override
	protected void onResume() {
		// Runs only after a file was sent for playback, and only for a folder not inside a
		// registered video folder or one already asked about.
		if (_askedFolder != null && shouldAskToAddCurrentFolder()) {
			// Recorded before the dialog is shown, so the folder is not asked about again
			// whichever button is pressed.
			_askedFolder.add(_currentFolder);

			View.OnClickListener OkListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoData.addVideoFolder(_currentFolder);
				}
			};

			View.OnClickListener CancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			};

			Dialog askingDialog = (new MyDialog(this))
					.setIcon(R.drawable.dialog_info)
					.setTitle(R.string.menu_addfolder)
					.setMessage(getString(R.string.menu_addfolder_yesorno))
					.setPositiveButton(R.string.yes, OkListener)
					.setNegativeButton(R.string.no, CancelListener)
					.create(CancelListener);
			if (getInstance() != null && !getInstance().isFinishing()) {
				askingDialog.show();
			}
		}
		super.onResume();

	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		
		// The popup is sized to the display, so after rotation it is recreated at the new width
		// and height.
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
			_progressDialog = null;
			showProgressBar();
		}
	}

	@Override
	protected void onDestroy() {
		Utility.removeContext(this);
		super.onDestroy();
		_instance = null;
		if (_needRefresh
				&& MReliPlayerActivity.getInstance(_instanceKey) != null) {
			MReliPlayerActivity.getInstance(_instanceKey).RefreshFileList(
					new int[] { MReliPlayerActivity.TAB_RECENT, MReliPlayerActivity.TAB_VIDEO });
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a listing is loading.
		if (_progressDialog != null && _progressDialog.isShowing()) {
			return;
		}
		// At the root, step one level toward the default folder: with current folder "/" and
		// default "/mnt/sdcard", rootFolderName is "mnt/sdcard" and the result is "/mnt".
		if (FileItem.isRoot(_currentFolder)) {
			String rootFolderName = Setting.getDefaultFolder().substring(1);
			if (rootFolderName.indexOf("/") > 0) {
				_currentFolder = _currentFolder
						+ rootFolderName.substring(0,
								rootFolderName.indexOf("/"));
			} else {
				_currentFolder = _currentFolder + rootFolderName;
			}
			this.showFileList();
		} else {
			// compare _currentFolder with Setting.getDefaultFolder()
			if (_currentFolder.equalsIgnoreCase(Setting.getDefaultFolder())) {
				super.onBackPressed();
			} else if (_currentFolder.startsWith(Setting.getDefaultFolder()
					+ "/")) {
				_currentFolder = FileItem.getParentFolder(_currentFolder);
				this.showFileList();
			} else if (Setting.getDefaultFolder().startsWith(
					_currentFolder + "/")) {
				String rootFolderName = Setting.getDefaultFolder().substring(
						_currentFolder.length() + 1);
				if (rootFolderName.indexOf("/") > 0) {
					_currentFolder = _currentFolder
							+ "/"
							+ rootFolderName.substring(0,
									rootFolderName.indexOf("/"));
				} else {
					_currentFolder = _currentFolder + "/" + rootFolderName;
				}
				this.showFileList();
			} else {
				// Outside the default folder's branch, go up to the parent.
				_currentFolder = FileItem.getParentFolder(_currentFolder);
				this.showFileList();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A dummy item so the menu key reaches onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// toggle the toolbar instead of showing the options menu
		LinearLayout Toolbar = (LinearLayout) findViewById(R.id.ToolbarFileLayout);
		Toolbar.setVisibility(Toolbar.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);

		// Returning false keeps the options menu from opening; the key only toggles the toolbar.
		return false;
	}

	private void showFileList() {
		// A request made while a listing thread is still alive is ignored.
		if (_refreshFileThread == null || !_refreshFileThread.isAlive()) {
			showProgressBar();
			_refreshFileTask = new RefreshFileTask();
			_refreshFileThread = new Thread(_refreshFileTask);
			_refreshFileThread.start();
		}
	}

	private String getListPositionKey() {
		// A null folder is keyed as "/".
		return _currentFolder != null && _currentFolder != "" ? _currentFolder
				: "/";
	}

	private ArrayList<FileItem> getFileList(String folderName) {
		// Called on the worker thread; it writes the same folder back into the shared field.
		_currentFolder = folderName;
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		File folder = new File(folderName);
		// listFiles returns null for an unreadable path or a non-directory, which gives an empty
		// list.
		File[] childFiles = folder.listFiles();
		if (childFiles == null || childFiles.length == 0) {
			// empty folder
		} else {
			FileItem.sort(childFiles);
			for (int i = 0; i < childFiles.length; i++) {
				if (childFiles[i].isHidden())
					continue;
				if (_method == METHOD_CONFIGDIR
						&& !childFiles[i].isDirectory())
					continue;

				FileItem item = new FileItem();
				item.FilePath = childFiles[i].getAbsolutePath();
				item.IsDirectory = childFiles[i].isDirectory();
				item.ModifiedDate = childFiles[i].lastModified();
				if (!item.IsDirectory) {
					try {
						// On SecurityException the item keeps its default size.
						item.FileSize = childFiles[i].length();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
				// The external-SD entry is moved to the top; the others keep FileItem.sort order.
				if (item.getFileName() != null
						&& item.getFileName().equalsIgnoreCase(
								getString(R.string.prompt_foldername_sdcard_external_sd)))
					fileItems.add(0, item);
				else
					fileItems.add(item);
			}
		}
		return fileItems;
	}

	private void bindData(ArrayList<FileItem> videoItems, int listviewId,
			int layoutId) {
		// Each map uses the keys FolderAdapter reads; no "Selected" key is needed because the
		// adapter is built with checkboxes disabled.
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

		int itemCount = 0;
		if (videoItems != null) {
			itemCount = videoItems.size();
		}

		for (int i = 0; i < itemCount; i++) {
			FileItem videoItem = videoItems.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("FilePath", videoItem.FilePath);
			// The SD card folders get display names from resources instead of their raw names.
			if (videoItem.getFileName().equalsIgnoreCase(
					getString(R.string.prompt_foldername_sdcard))) {
				map.put("FileName", Utility
						.getResourceString(R.string.prompt_folder_sdcard));
			} else if (videoItem.getFileName().equalsIgnoreCase(
					getString(R.string.prompt_foldername_sdcard_external_sd))) {
				File ef = new File(videoItem.FilePath);
				// An unreadable external-SD entry is dropped from the list.
				if (!ef.canRead())
					continue;
				map.put("FileName", Utility
						.getResourceString(R.string.prompt_folder_sdcard_external_sd));
			} else
				map.put("FileName", videoItem.getFileName());
			map.put("Date", videoItem.getDate());
			map.put("FileSize", videoItem.getSize());
			map.put("IsDirectory", videoItem.IsDirectory);
			map.put("Icon", videoItem.getDefaultIcon());

			listItem.add(map);
		}

		// Null listener, checkboxes disabled and non-popup mode: folder rows show neither checkbox
		// nor enter arrow, and the row text is the date.
		FolderAdapter listItemAdapter = new FolderAdapter(this, listItem, null,
				true, false);

		final ListView list = (ListView) findViewById(listviewId);
		list.setAdapter(listItemAdapter);
		String key = getListPositionKey();
		if (_listPosition.containsKey(key)) {
			// Restores the row saved for this folder by the scroll listener.
			list.setSelection(_listPosition.get(key));
		}
		Animation anim = AnimationUtils.loadAnimation(this, R.animator.list_fade_in);
		list.startAnimation(anim);
	}

	private void AttatchEventListener() {
		ListView list = (ListView) findViewById(R.id.ListViewFile);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Rows are the HashMaps built in bindData.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) arg0
						.getItemAtPosition(arg2);
				if (item != null) {
					// Directories navigate in place. Files must still exist and are sent to the
					// player as TASK_PLAYERBEGIN.
					if ((Boolean) item.get("IsDirectory")) {
						_currentFolder = item.get("FilePath").toString();
						showFileList();
					} else {
						final String filePath = (String) item.get("FilePath");
						// The file may have been removed since the listing, so existence is
						// checked again before playing.
						if (!Utility.isFileExists(filePath)) {
							showMessage(Utility.getStringFromFormat(getString(R.string.prompt_file_not_exists),filePath));
							return;
						}

						if (VideoData.isVideo(filePath, true)) {
							Bundle data = new Bundle();
							data.putString("file", filePath);
							data.putInt("decode", Setting.getPlayDecodeIndex());
							data.putInt("from",
									ActivityType.FileListAct.ordinal());
							if (MReliPlayerActivity.getInstance(_instanceKey) == null) {
								Utility.LogE("error","MReliPlayerActivity.getInstance(_instanceKey) == null");
							} else {
								MReliPlayerActivity.getInstance(_instanceKey).SendMessage(MReliPlayerActivity.TASK_PLAYERBEGIN, data);
							}

							// Arms the onResume prompt for when the user returns to this screen.
							_needRefresh = true;
							if (_askedFolder == null)
								_askedFolder = new ArrayList<String>();
						} else {
							// A file not recognised as video is played only after the user
							// confirms.
							Dialog dialog = new MyDialog(FileListActivity.this)
									.setIcon(R.drawable.dialog_info)
									.setTitle(R.string.dialog_playunknown_title)
									.setMessage(
											R.string.dialog_playunknown_msg)
									.setPositiveButton(R.string.ok,
											new OnClickListener() {
												public void onClick(View v) {
													Bundle data = new Bundle();
													data.putString("file",
															filePath);
													data.putInt(
															"decode",
															Setting.getPlayDecodeIndex());
													data.putInt(
															"from",
															ActivityType.FileListAct
																	.ordinal());
													if (MReliPlayerActivity
															.getInstance(_instanceKey) == null) {
														Utility.LogE(
																"error",
																"MReliPlayerActivity.getInstance(_instanceKey) == null");
													} else {
														MReliPlayerActivity
																.getInstance(
																		_instanceKey)
																.SendMessage(
																		MReliPlayerActivity.TASK_PLAYERBEGIN,
																		data);
													}

													// Same effects as the direct-play branch above.
													_needRefresh = true;
													if (_askedFolder == null)
														_askedFolder = new ArrayList<String>();
												}
											}).setNegativeButton(R.string.cancel,
											new OnClickListener() {
												public void onClick(View v) {
												}
											}).create(null);
							if (FileListActivity.getInstance() != null && !FileListActivity.getInstance().isFinishing()) {
								dialog.show();
							}
						}
					}
				}
			}
		});
		list.setOnScrollListener(new OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saved only once scrolling settles, keyed by the folder on screen.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					_listPosition.put(getListPositionKey(),
							view.getFirstVisiblePosition());
				}
			}
		});

		View.OnClickListener toolbarClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.FileListCurPathLinearLayout:
				case R.id.ToolbarFileBack:
					// The path bar and back button go up one level; at the root a message is shown
					// instead.
					if (!FileItem.isRoot(_currentFolder)) {
						_currentFolder = FileItem
								.getParentFolder(_currentFolder);
						showFileList();
					} else {
						showMessage(getString(R.string.prompt_folder_root));
					}
					break;
				case R.id.ToolbarFileQuit:
					finish();
					break;
				}
			}

		};
		findViewById(R.id.FileListCurPathLinearLayout).setOnClickListener(
				toolbarClickListener);
		LinearLayout Toolbar = (LinearLayout) findViewById(R.id.ToolbarFileLayout);
		int count = Toolbar.getChildCount();
		// Each toolbar child gets an equal share of the screen width, for example 480 pixels over
		// 3 children gives 160.
		int width = getWindowManager().getDefaultDisplay().getWidth() / count;
		for (int i = 0; i < count; i++) {
			((LinearLayout) Toolbar.getChildAt(i))
					.setOnClickListener(toolbarClickListener);
			((LinearLayout) Toolbar.getChildAt(i)).setMinimumWidth(width);
		}
	}

	private void showMessage(String msg) {
		// A single toast is reused; cancelling the current one makes a new message replace it
		// rather than queue behind it.
		if (_toast != null)
			_toast.cancel();
		else
			_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		_toast.setText(msg);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}

	private Handler messageListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread that created the handler, so the views can be touched here.
			switch (msg.arg1) {
			case TASK_LOOP_COMPLETE:
				FileListActivity.this.closeProgressBar();

				bindData(_refreshFileTask.FileItems, R.id.ListViewFile,
						R.layout.file_item_layout);
				// The path label is updated after the rows are bound, from the folder the worker
				// listed.
				TextView currenFolder = (TextView) findViewById(R.id.CurrentFolder);
				currenFolder.setText(Utility
						.finalfolderPath(_currentFolder));
				break;
			}
		}
	};

	public class RefreshFileTask implements Runnable {

		public ArrayList<FileItem> FileItems;
		
		@Override
		public void run() {
			// Runs on the worker thread; the list is published through this field and then the
			// empty message, which the handler handles after it.
			FileItems = getFileList(_currentFolder);
			messageListener.sendEmptyMessage(TASK_LOOP_COMPLETE);
		}
		
	}

	public void showProgressBar() {
		
		// Any existing popup is dismissed first so only one is shown.
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		View view = (View) findViewById(R.id.ListViewFile).getParent();
		if (view != null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View contentView = inflater.inflate(R.layout.refresh_popup, null, false);
			Display defaultDisplay = getWindowManager().getDefaultDisplay();
			
			// The popup covers the whole display and is anchored to the list's parent.
			_progressDialog = new PopupWindow(view, defaultDisplay.getWidth(), defaultDisplay.getHeight());
			_progressDialog.setContentView(contentView);
			// If the window cannot take the popup yet, the BadTokenException is swallowed and the
			// spinner is started without being shown.
			try {
				_progressDialog.showAtLocation(view, Gravity.CENTER,0, 0);
			} catch (WindowManager.BadTokenException ex) {
			}

			Animation anim = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			LinearInterpolator lir = new LinearInterpolator();
			anim.setInterpolator(lir);
			// The spinner repeats at constant speed until the popup is dismissed.
			anim.setRepeatCount(Animation.INFINITE);
			contentView.findViewById(R.id.PopupLoading).startAnimation(anim);
		}
	}
	
	public void closeProgressBar() {
		Handler handler = new Handler();
		// The dismissal happens 300 ms later and reads the field at that moment, so it closes
		// whichever popup is current then.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		},300);
	}

	// ------------Database--------------
	private boolean shouldAskToAddCurrentFolder() {
		// True while the folder should still be asked about. Matching is by
		// folder, so "/mnt/sdcard/video/a" matches a stored "/mnt/sdcard/video" and
		// "/mnt/sdcard/video2" does not.
		boolean isDatabaseVideoFolder = false;
		boolean isAskedVideoFolder = false;
		// A null result from VideoData counts as no registered folders.
		ArrayList<FileItem> databaseVideoFolder = VideoData.getVideoFolder();
		if (databaseVideoFolder != null) {
			for (int i = 0; i < databaseVideoFolder.size(); i++) {
				FileItem videoFileItem = databaseVideoFolder.get(i);
				if (videoFileItem != null
						&& FileItem.isSubFolder(videoFileItem.FilePath, _currentFolder)) {
					isDatabaseVideoFolder = true;
					break;
				}
			}
		}

		// _askedFolder is non-null here because onResume checks it before calling.
		for (int j = 0; j < _askedFolder.size(); j++) {
			if (_currentFolder != null
					&& FileItem.isSubFolder(_askedFolder.get(j), _currentFolder)) {
				isAskedVideoFolder = true;
				break;
			}
		}

		// Ask only when the folder is in neither the registered list nor the asked list.
		return !isDatabaseVideoFolder && !isAskedVideoFolder;
	}

}
