/*
 * Lets the user browse directories and mark folders to add to or remove from the stored video
 * folder list, keeping those choices as pending edits until they are saved. A listing runs on a
 * background thread through RefreshFileTask, which posts TASK_LOOP_COMPLETE to messageListener so
 * the list is bound on the UI thread; saving runs SaveChangesTask the same way and posts
 * TASK_SAVE_COMPLETE. Pending edits live in _changesFolder, and getFolderSelected merges them with
 * VideoData's stored folders to give the effective selection. _currentFolder is read and written
 * by both the UI thread and the listing thread. A progress popup is shown before each background
 * task and closed shortly after its completion message arrives.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FolderListActivity extends Activity {
	private PopupWindow _progressDialog;
	private Dialog _folderDialog;
	/**
	 * Folder being listed; navigation handlers set it on the UI thread, and getFileList sets it
	 * again on the listing thread.
	 */
	private String _currentFolder = null;
	/**
	 * Set when a checkbox in the selected-folders dialog is toggled and cleared each time that
	 * dialog is built; closing the dialog reloads the listing only when it is true.
	 */
	private boolean _changed = false;
	/**
	 * Set when playback is requested or changes are saved; onDestroy then asks the player to
	 * refresh its recent and video tabs.
	 */
	private boolean _needRefresh = false;
	/**
	 * Key used to look up the owning MReliPlayerActivity, read from the "InstanceKey" launch
	 * extra; stays 0 when no extras are supplied.
	 */
	private Long _instanceKey = 0l;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null once the activity is
	 * destroyed.
	 */
	private static FolderListActivity _instance;
	/**
	 * Pending edits measured against VideoData's stored folders: 1 stages an add and -1 stages a
	 * delete. AddFolder and RemoveFolder drop the key when an edit would restore the stored state,
	 * so each key differs from what is stored.
	 */
	private HashMap<String, Integer> _changesFolder = new HashMap<String, Integer>();
	/**
	 * First visible row per folder, recorded when scrolling stops and restored by bindData when
	 * that folder is listed again.
	 */
	private HashMap<String, Integer> _listPosition = new HashMap<String, Integer>();
	private Toast _toast = null;

	/**
	 * Last listing task; its FileItems is read by the handler once TASK_LOOP_COMPLETE arrives.
	 */
	private RefreshFileTask _refreshFileTask;

	/**
	 * Checked by showFileList so only one listing thread runs at a time.
	 */
	private Thread _refreshFileThread;

	public static final int TASK_LOOP_COMPLETE = 0;
	public static final int TASK_SAVE_COMPLETE = 1;

	/**
	 * Constructed together with the activity, so handleMessage runs on the thread that owns the
	 * views, and the worker threads can safely trigger view updates through it.
	 */
	private Handler messageListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TASK_LOOP_COMPLETE:
				closeProgressBar();
				// Reads the result of the task that posted this message; bindData leaves the list
				// as it is when FileItems is null.
				bindData(_refreshFileTask.FileItems, R.id.listView_folder,
						R.layout.folder_item_layout);
				((TextView) findViewById(R.id.textView_curpath))
						.setText(Utility.finalfolderPath(_currentFolder));
				((CheckBox) findViewById(R.id.checkBox_curpath))
						.setChecked(isFolderSelected(_currentFolder));
				// When isApplicableFolder rejects the current folder, the path label stops
				// responding and its checkbox is hidden, so that folder cannot be toggled from the
				// header.
				if (!Utility.isApplicableFolder(_currentFolder)) {
					((TextView) findViewById(R.id.textView_curpath))
							.setClickable(false);
					((CheckBox) findViewById(R.id.checkBox_curpath))
							.setVisibility(View.GONE);
				} else {
					((CheckBox) findViewById(R.id.checkBox_curpath))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_curpath))
							.setClickable(true);
				}
				break;
			case TASK_SAVE_COMPLETE:
				closeProgressBar();
				MReliPlayerActivity instance = MReliPlayerActivity.getInstance(_instanceKey);
				if (instance != null) {
					// Setting _needRefresh also makes onDestroy refresh the recent and video tabs on the
					// same player instance.
					instance.RefreshFileList(new int[] {MReliPlayerActivity.TAB_FOLDER});
					instance.StartRefreshMediaInfoThread();
					_needRefresh = true;
				}
				finish();
				break;
			}
		}
	};

	
	/**
	 * Returns the live instance, or null after onDestroy; listeners use it to check that the
	 * activity still exists before acting.
	 */
	public static FolderListActivity getInstance() {
		return _instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Recorded before anything else so the listeners and dialogs created below can reach the
		// activity through getInstance.
		_instance = this;
		Utility.addContext(this);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.folderlist_activity);

		Bundle bundle = this.getIntent().getExtras();
		Bundle bundles = this.getIntent().getBundleExtra("video_paths");
		if ((bundles != null)) {
			ArrayList<String> video_paths = bundles.getStringArrayList("paths");
			// 先将包含的目录名替换为空
			for (int i = 0; i < video_paths.size(); i++) {
				String str = video_paths.get(i);
				if (str != null && !"".equals(str) && str.contains("/")) {
					String[] video_folder = str.split("/");
					String parentFolder = "";
					for (int j = 1; j < video_folder.length - 1; j++) {
						parentFolder = parentFolder + "/" + video_folder[j];
					}
					for (int j = 0; j < video_paths.size(); j++) {
						if (!"".equals(parentFolder) && video_paths.get(j).startsWith(parentFolder + "/") && i != j) {
							if (!parentFolder.equals(video_paths.get(j))) {
								video_paths.set(j, "");
							}
						}
					}
				}
			}
			// 再进行解析
			int count = 0;
			// Each entry left after blanking stages its parent folder; AddFolder ignores folders
			// that are already stored.
			for (int i = 0; i < video_paths.size(); i++) {
				if (!"".equals(video_paths.get(i))) {
					String[] video_folder = video_paths.get(i).split("/");
					String parentFolder = "";
					for (int j = 1; j < video_folder.length - 1; j++) {
						parentFolder = parentFolder + "/" + video_folder[j];
					}
					AddFolder(parentFolder);
					count++;
				}
			}
			// The toast shows the size of the merged selection, stored plus staged, placed in
			// front of the search_num text, and it appears only when that size is above zero.
			String msg = getResources().getString(R.string.search_num);
			ArrayList<FileItem> data = getFolderSelected();
			if ((data != null) && (data.size() > 0)) {
				Toast.makeText(FolderListActivity.this,
						data.size() + msg, Toast.LENGTH_LONG)
						.show();
			}
		}

		if (bundle != null) {
			_instanceKey = bundle.getLong("InstanceKey", 0l);
		}
		// The first listing starts from the configured default folder.
		_currentFolder = Setting.getDefaultFolder();
		((TextView) findViewById(R.id.textView_curpath))
				.setText(Utility.finalfolderPath(_currentFolder));

		RefreshFolderSelectedCount();

		AttatchEventListener();
		// Posting to the list view defers the first listing until the view is attached, so
		// showProgressBar can find the list's parent to anchor its popup.
		findViewById(R.id.listView_folder).post(new Runnable() {
			public void run() {
				showFileList();
			}
		});
	}

	/**
	 * Replaces "$1" in the folder_selected_count text with the size of the merged selection from
	 * getFolderSelected.
	 */
	public void RefreshFolderSelectedCount() {
		String format = getResources().getString(R.string.folder_selected_count);
		int count = getFolderSelected().size();
		((TextView) findViewById(R.id.textView_selected)).setText(format
				.replace("$1", String.valueOf(count)));
	}

	/**
	 * Stages an add only for a folder that is not stored. For a stored folder it drops any staged
	 * delete, which returns the folder to its stored state instead of recording a redundant add.
	 */
	public void AddFolder(String filePath) {
		if (FileItem.getIndex(VideoData.getVideoFolder(), filePath) < 0) {
			_changesFolder.put(filePath, 1);
		} else {
			if (_changesFolder.containsKey(filePath)) {
				_changesFolder.remove(filePath);
			}
		}
		RefreshFolderSelectedCount();
	}

	/**
	 * Mirror of AddFolder: stages a delete only for a stored folder; for a folder that is not
	 * stored it drops any staged add.
	 */
	public void RemoveFolder(String filePath) {
		if (FileItem.getIndex(VideoData.getVideoFolder(), filePath) >= 0) {
			_changesFolder.put(filePath, -1);
		} else {
			if (_changesFolder.containsKey(filePath)) {
				_changesFolder.remove(filePath);
			}
		}
		RefreshFolderSelectedCount();
	}

	/**
	 * A request made while a listing thread is still alive is dropped, and no new thread or popup
	 * is started.
	 */
	private void showFileList() {
		if (_refreshFileThread == null || !_refreshFileThread.isAlive()) {
			showProgressBar();
			_refreshFileTask = new RefreshFileTask();
			_refreshFileThread = new Thread(_refreshFileTask);
			_refreshFileThread.start();
		}
	}

	/**
	 * Runs on the listing thread and returns the visible subdirectories of foldPath in the order
	 * set by FileItem.sort, leaving out any path FileItem.IsMoliFolder accepts. A missing,
	 * unreadable or empty folder gives an empty list, because listFiles returns null or no
	 * entries.
	 */
	private ArrayList<FileItem> getFileList(String foldPath) {
		_currentFolder = foldPath;
		ArrayList<FileItem> result = new ArrayList<FileItem>();
		File file = new File(foldPath);
		File[] childFiles = file.listFiles();
		if (childFiles == null || childFiles.length == 0) {
			return result;
		}
		FileItem.sort(childFiles);
		for (int i = 0; i < childFiles.length; i++) {
			if (!childFiles[i].isHidden() && childFiles[i].isDirectory()) {
				FileItem fileItem = new FileItem();
				fileItem.FilePath = childFiles[i].getAbsolutePath();
				fileItem.IsDirectory = childFiles[i].isDirectory();
				fileItem.ModifiedDate = childFiles[i].lastModified();
				if (!fileItem.IsDirectory) {
					try {
						fileItem.FileSize = childFiles[i].length();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
				String path = fileItem.FilePath;
				if (!FileItem.IsMoliFolder(path)) {
					String filename = fileItem.getFileName();
					// The external card folder is moved to the front of the list; every other
					// folder keeps its sorted position.
					if (filename != null && filename.equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd))) {
						result.add(0, fileItem);
					} else {
						result.add(fileItem);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Key for _listPosition; a null current folder is stored under "/".
	 */
	private String getListPositionKey() {
		return (_currentFolder != null && _currentFolder != "") ? _currentFolder : "/";
	}

	/**
	 * A staged edit takes precedence (1 means selected, -1 means not selected); with no staged
	 * edit, membership in the stored folder list decides.
	 */
	private boolean isFolderSelected(String foldPath) {
		return (_changesFolder.containsKey(foldPath)) ? (_changesFolder
				.get(foldPath) > 0) : (FileItem.getIndex(
				VideoData.getVideoFolder(), foldPath) >= 0);
	}

	/**
	 * Builds the effective selection from the stored folders, less any path with a staged edit,
	 * followed by the staged adds in map order. For example, stored {A, B} with edits {B: -1, C:
	 * 1} gives [A, C].
	 */
	private ArrayList<FileItem> getFolderSelected() {
		ArrayList<FileItem> folders = VideoData.getVideoFolder();
		ArrayList<FileItem> mergedFolder = new ArrayList<FileItem>();
		int i;
		for (i = 0; i < folders.size(); i++) {
			if (!_changesFolder.containsKey(folders.get(i).FilePath)) {
				mergedFolder.add(folders.get(i));
			}
		}
		Object[] keys = _changesFolder.keySet().toArray();
		String key;
		for (i = 0; i < keys.length; i++) {
			key = (String) keys[i];
			if (_changesFolder.get(key) > 0) {
				FileItem f = new FileItem();
				f.FilePath = key;
				f.IsDirectory = true;
				mergedFolder.add(f);
			}
		}
		return mergedFolder;
	}

	/**
	 * Builds one map per folder with the keys FolderAdapter reads, then replaces the list adapter,
	 * restores this folder's saved scroll row and plays a fade-in. When data is null the list is
	 * left unchanged.
	 */
	private void bindData(ArrayList<FileItem> data, int listviewID, int layoutID) {
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		if (data != null) {
			int itemCount = data.size();
			for (int i = 0; i < itemCount; i++) {
				FileItem item = data.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("FilePath", item.FilePath);
				// 指定 内置存储卡显示
				if (item.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard))) {
					map.put("FileName", Utility.getResourceString(R.string.prompt_folder_sdcard));
				}
				// 指定外置sd卡显示
				else if (item.getFileName().equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd))) {
					File ef = new File(item.FilePath);
					// 只有当 外置sd卡可被读取 才显示外置sd卡
					if (ef.canRead()) {
						map.put("FileName", Utility.getResourceString(R.string.prompt_folder_sdcard_external_sd));
					} else {
						// An unreadable external card gets no row at all, not a row without a
						// label.
						continue;
					}
				}
				else {
					map.put("FileName", item.getFileName());
				}
				map.put("IsDirectory", item.IsDirectory);
				map.put("Icon", item.getDefaultIcon());
				map.put("Date", item.getDate());
				map.put("FileSize", item.getSize());
				// The checkbox state comes from isFolderSelected, so staged edits made in other
				// folders still show when the user returns.
				map.put("Selected", isFolderSelected(item.FilePath));
				listItem.add(map);
			}
			FolderAdapter listItemAdapter = new FolderAdapter(this, listItem,
					null, false, false);// 生成适配器的Item和动态数组对应的元素
			ListView listview = (ListView) findViewById(listviewID);
			listview.setAdapter(listItemAdapter);
			String key = getListPositionKey();
			if (_listPosition.containsKey(key)) {
				listview.setSelection(_listPosition.get(key));
			}
			Animation listViewFade =  AnimationUtils.loadAnimation(this, R.animator.list_fade_in);
			listview.startAnimation(listViewFade);
		}
	}

	/**
	 * Sets the target folder before showFileList reads it.
	 */
	public void EnterFolder(String foldPath) {
		_currentFolder = foldPath;
		showFileList();
	}

	private void AttatchEventListener() {
		ListView listview = (ListView) findViewById(R.id.listView_folder);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> itemMap = (HashMap<String, Object>) arg0
						.getItemAtPosition(arg2);
				if (itemMap != null) {
					Boolean directory = (Boolean) itemMap.get("IsDirectory");
					// A directory row clicks its own checkbox, and it also opens the folder only
					// when isApplicableFolder rejects the path.
					if (directory) {
						((CheckBox) arg1.findViewById(R.id.FolderItemCheckBox))
								.performClick();

						String foldPath = itemMap.get("FilePath").toString();
						if (!Utility.stringIsEmpty(foldPath)) {
							if (!Utility.isApplicableFolder(foldPath)) {
								if ((FolderListActivity.getInstance() != null)
										&& (FolderListActivity.getInstance() != null))
									FolderListActivity.getInstance()
											.EnterFolder(foldPath);
							}
						}
					} else {
						// A file row asks for confirmation before sending TASK_PLAYERBEGIN to the
						// owning player. Video files also send the decode index from Setting;
						// other files send only the path and source.
						final String filePath = itemMap.get("FilePath")
								.toString();
						if (VideoData.isVideo(filePath)) {
							Dialog dialog = new MyDialog(FolderListActivity.this)
									.setIcon(R.drawable.dialog_info)
									.setTitle(R.string.dialog_play_title)
									.setMessage(R.string.dialog_play_msg)
									.setPositiveButton(R.string.ok,
											new View.OnClickListener() {
												public void onClick(View v) {
													if (!Utility
															.isFileExists(filePath)) {
														showMessage(
																Utility.getStringFromFormat
																(getString(R.string.prompt_file_not_exists),filePath));
													} else {
														Bundle bundle = new Bundle();
														bundle.putString("file",
																filePath);
														bundle.putInt("from",
																ActivityType.FolderListAct
																		.ordinal());
														bundle.putInt("decode",Setting.getPlayDecodeIndex());
														if (MReliPlayerActivity
																.getInstance(_instanceKey) == null) {
															Utility.LogE(
																	"error",
																	"MReliPlayerActivity.getInstance(_instanceKey) == null");
														}else{
															MReliPlayerActivity
																.getInstance(_instanceKey).SendMessage(
																	MReliPlayerActivity.TASK_PLAYERBEGIN,
																	bundle);
														}
														// Set even when the player instance could not be
														// found.
														_needRefresh = true;
													}
												}
											})
									.setNegativeButton(R.string.cancel,
											new View.OnClickListener() {
												public void onClick(View v) {
												}
											}).create(null);
							// The dialog is shown only while this activity is alive and not
							// finishing.
							if ((getInstance() != null)
									&& !getInstance().isFinishing()) {
								dialog.show();
							}
						} else {
							Dialog dialog = new MyDialog(FolderListActivity.this)
							.setIcon(R.drawable.dialog_info)
							.setTitle(R.string.dialog_playunknown_title)
							.setMessage(R.string.dialog_playunknown_msg)
							.setPositiveButton(R.string.ok,
									new View.OnClickListener() {
										public void onClick(View v) {
											Bundle bundle = new Bundle();
											bundle.putString("file",
													filePath);
											bundle.putInt("from",
													ActivityType.FolderListAct
															.ordinal());
											if (MReliPlayerActivity
													.getInstance(_instanceKey) == null) {
												Utility.LogE(
														"error",
														"MReliPlayerActivity.getInstance(_instanceKey) == null");
											}else{
												MReliPlayerActivity
												.getInstance(_instanceKey).SendMessage(
													MReliPlayerActivity.TASK_PLAYERBEGIN,
													bundle);
											}
											_needRefresh = true;
										}
									})
							.setNegativeButton(R.string.cancel,
									new View.OnClickListener() {
										public void onClick(View v) {
										}
									}).create(null);
					dialog.show();
						}
					}
				}
			}
		});
		listview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is saved only once scrolling comes to rest, which avoids a write
				// for every scroll frame.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					_listPosition.put(getListPositionKey(),
							view.getFirstVisiblePosition());
				}
			}
		});

		TextView textview = ((TextView) findViewById(R.id.textView_selected));
		textview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The selected-folders dialog opens only when the merged selection is non-empty.
				if (getFolderSelected().size() > 0) {
					showFolderDialog();
				}
			}
		});

		OnClickListener toolbarClickListener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.imageView_curpath:
				case R.id.ToolbarFolderBack:
					// The path icon and the toolbar back button both move up one level; at the
					// root they show a message and stay put.
					if(!FileItem.isRoot(_currentFolder)){
						_currentFolder = FileItem.getParentFolder(_currentFolder);
						showFileList();
					}
					else{
						showMessage(getString(R.string.prompt_folder_root));
					}
					break;
				case R.id.ToolbarFolderCancel:
					finish();
					break;
				// With pending edits, saving runs on a background thread and the activity finishes
				// when TASK_SAVE_COMPLETE arrives; with none, it closes at once.
				case R.id.ToolbarFolderSave:
					if (_changesFolder.size() > 0) {
						showProgressBar();
						SaveChangesTask saveChangesTask = new SaveChangesTask();
						Thread saveThread = new Thread(saveChangesTask);
						saveThread.start();
					} else {
						finish();
					}
					break;
				}
			}
		};
		// One shared listener serves the path icon and every toolbar child, which are cast to
		// LinearLayout, and it branches on the view id.
		findViewById(R.id.imageView_curpath).setOnClickListener(toolbarClickListener);
		LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.ToolbarFolderLayout);
		int count = toolbarLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			((LinearLayout) toolbarLayout.getChildAt(i)).setOnClickListener(toolbarClickListener);
		}
		((CheckBox) findViewById(R.id.checkBox_curpath)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CheckBox checkbox = ((CheckBox) findViewById(R.id.checkBox_curpath));
				// A CheckBox has already toggled its state when its click listener runs, so
				// isChecked gives the new state.
				if (checkbox.isChecked()) {
					AddFolder(_currentFolder);
				} else {
					RemoveFolder(_currentFolder);
				}
			}
		});

		((TextView) findViewById(R.id.textView_curpath)).setOnClickListener(new OnClickListener() {
			// Clicking the path label forwards to the checkbox, so both toggle the current folder
			// the same way.
			public void onClick(View v) {
				((CheckBox) findViewById(R.id.checkBox_curpath)).performClick();
			}
		});
	}

	public class RefreshFileTask implements Runnable {
		public ArrayList<FileItem> FileItems;

		/**
		 * Runs off the UI thread; FileItems is only read after the handler receives the completion
		 * message.
		 */
		public void run() {
			FileItems = getFileList(_currentFolder);
			messageListener.sendEmptyMessage(TASK_LOOP_COMPLETE);
		}
	}

	public class SaveChangesTask implements Runnable {
		public void run() {
			// Works from a snapshot of the keys, applies each staged edit to VideoData (adds for
			// positive values, deletes otherwise) and leaves the map itself unchanged.
			Object[] keys = _changesFolder.keySet().toArray();
			String key;
			if(keys != null){
				for (int i = 0; i < keys.length; i++) {
					if(keys[i] != null){
						key = (String) keys[i];
						int action = _changesFolder.get(key);
						if (action > 0) {
							VideoData.addVideoFolder(key);
						} else {
							VideoData.deleteVideoFolder(key);
						}
					}
				}
			}
			messageListener.sendEmptyMessage(TASK_SAVE_COMPLETE);
		}
    }

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// The folder dialog is dismissed and shown again, and the progress popup is rebuilt, so
		// showProgressBar sizes it to the display's current width and height.
		if (_folderDialog != null && _folderDialog.isShowing()) {
			_folderDialog.dismiss();
			_folderDialog.show();
		}
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
			_progressDialog = null;
			showProgressBar();
		}
	}

	/**
	 * Lists the merged selection with every row marked selected and lets the user uncheck entries.
	 * Its save button behaves like the toolbar save, and both back and the create callback reload
	 * the listing when a checkbox was toggled.
	 */
	private void showFolderDialog() {
		LinearLayout selectedFolderViewFrame = new LinearLayout(this);
		ListView selectedFolderView = new ListView(this);
		selectedFolderView.setCacheColorHint(Color.TRANSPARENT);
		selectedFolderView.setScrollbarFadingEnabled(false);
		selectedFolderViewFrame.setPadding(5, 20, 5, 20);
		selectedFolderViewFrame.setGravity(Gravity.LEFT);
		selectedFolderViewFrame.addView(selectedFolderView);
		selectedFolderView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> itemMap = (HashMap<String, Object>) arg0
						.getItemAtPosition(arg2);
				Boolean directory = (Boolean) itemMap.get("IsDirectory");
				if (directory) {
					((CheckBox) arg1.findViewById(R.id.FolderItemCheckBox))
							.performClick();
				}
			}
		});

		_folderDialog = new MyDialog(this)
				.setTitle(R.string.folder_selected_title)
				.addView(selectedFolderViewFrame)
				.setPositiveButton(R.string.menu_save, new View.OnClickListener() {
					public void onClick(View v) {
						if (_changesFolder.size() > 0) {
							showProgressBar();
							SaveChangesTask saveChangesTask = new SaveChangesTask();
							Thread saveThread = new Thread(saveChangesTask);
							saveThread.start();
						} else {
							finish();
						}
					}
				}).setNegativeButton(R.string.back,new View.OnClickListener() {
					public void onClick(View v) {
						if (_changed) {
							showFileList();
						}
					}
				}).create(new View.OnClickListener() {
					public void onClick(View v) {
						if (_changed) {
							showFileList();
						}
					}
				});
		// Cleared after the dialog is built and before it is shown, so only toggles made in this
		// dialog count.
		_changed = false;
		final ArrayList<FileItem> data = getFolderSelected();
		int itemCount = data.size();
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < itemCount; i++) {
			FileItem item = data.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("FilePath", item.FilePath);
			map.put("FileName", item.getFileName());
			map.put("Selected", true);
			map.put("Icon", item.getDefaultIcon());
			map.put("IsDirectory", item.IsDirectory);
			listItem.add(map);
		}
		FolderAdapter listItemAdapter = new FolderAdapter(this, listItem,
			new OnClickListener() {
				public void onClick(View v) {
					_changed = true;
				}
			}, false, true);// 生成适配器的Item和动态数组对应的元素
		selectedFolderView.setAdapter(listItemAdapter);
		if ((getInstance() != null) && !getInstance().isFinishing()) {
			_folderDialog.show();
		}
	}

	/**
	 * Yes and No forward to the toolbar's save and cancel buttons, so leaving with pending edits
	 * takes the same paths as those buttons.
	 */
	private void showQuitDialog() {
		Dialog dialog = new MyDialog(FolderListActivity.this)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.dialog_quitfolder_title)
		.setMessage(R.string.dialog_quitfolder_msg)
		.setPositiveButton(R.string.yes,
				new View.OnClickListener() {
					public void onClick(View arg0) {
						findViewById(R.id.ToolbarFolderSave).performClick();
					}
				})
		.setNegativeButton(R.string.no,
				new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.ToolbarFolderCancel).performClick();
					}
				}).create(null);
	if ((getInstance() != null)
			&& !getInstance().isFinishing()) {
		dialog.show();
	}
	}
	
	/**
	 * The single toast is cancelled and reused, so a new message replaces the one on screen and
	 * messages do not queue.
	 */
	private void showMessage(String str) {
		if (_toast != null) {
			_toast.cancel();
		} else {
			_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		_toast.setText(str);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();

	}
	@Override
	protected void onDestroy() {
		Utility.removeContext(this);
		// The delayed dismissal in closeProgressBar may not have run yet.
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
		super.onDestroy();
		// Cleared after super.onDestroy so getInstance reports null from then on.
		_instance = null;
		if (_needRefresh) {
			if (MReliPlayerActivity.getInstance(_instanceKey) != null) {
				MReliPlayerActivity.getInstance(_instanceKey).RefreshFileList(
						new int[] { MReliPlayerActivity.TAB_RECENT, MReliPlayerActivity.TAB_VIDEO });
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while the progress popup is showing. Otherwise it moves toward the
		// default folder: with default "/mnt/sdcard/Movies", back at the root opens "/mnt" and
		// back at "/mnt" opens "/mnt/sdcard". At the default folder it leaves, asking first when
		// edits are pending, and anywhere else it moves to the parent.
		if (_progressDialog == null || !_progressDialog.isShowing()) {
			if(FileItem.isRoot(_currentFolder))
			{
				// Removes the leading slash and takes the first segment, which is appended to the
				// root path.
				String defaultFolder = Setting.getDefaultFolder().substring(1);
				if (defaultFolder.indexOf("/") > 0) {
					_currentFolder = _currentFolder + defaultFolder.substring(0, defaultFolder.indexOf("/"));
				} else {
					_currentFolder = _currentFolder + defaultFolder;
				}
				showFileList();
			}
			else if (_currentFolder.equalsIgnoreCase(Setting.getDefaultFolder())) {
				if(_changesFolder.size() > 0){
					showQuitDialog();
				}
				else
				{
					super.onBackPressed();
				}
			}
			else if (_currentFolder.startsWith(Setting.getDefaultFolder() + "/")) {
				_currentFolder = FileItem.getParentFolder(_currentFolder);
				showFileList();
			}
			else if(Setting.getDefaultFolder().startsWith(_currentFolder + "/"))
			{
				// The part of the default path below the current folder; its first segment is the
				// next level down.
				String defaultFolder = Setting.getDefaultFolder().substring(_currentFolder.length() + 1);
				if (defaultFolder.indexOf("/") > 0) {
					_currentFolder = _currentFolder + "/" + defaultFolder.substring(0, defaultFolder.indexOf("/"));
				} else {
					_currentFolder = _currentFolder + "/" + defaultFolder;
				}
				showFileList();
			}else {
				_currentFolder = FileItem.getParentFolder(_currentFolder);
				showFileList();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A placeholder item lets the menu key reach onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		LinearLayout toolbar = (LinearLayout) findViewById(R.id.ToolbarFolderLayout);
		// The menu key toggles the toolbar's visibility, and returning false keeps the menu itself
		// from opening.
		toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		return false;
	}

	/**
	 * Any earlier popup is dismissed first. The new one fills the display and is anchored to the
	 * list's parent, and a BadTokenException from showing it is ignored. Its loading animation
	 * runs linearly.
	 */
	public void showProgressBar() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		View parent = (View) findViewById(R.id.listView_folder).getParent();
		if (parent != null) {
			View contentView =  LayoutInflater.from(this).inflate(R.layout.refresh_popup, null, false);
			Display defaultDisplay = getWindowManager().getDefaultDisplay();
			_progressDialog = new PopupWindow(parent, defaultDisplay.getWidth(), defaultDisplay.getHeight());
			_progressDialog.setContentView(contentView);
			try{
				_progressDialog.showAtLocation(parent, Gravity.CENTER,0, 0);
			}
			catch(WindowManager.BadTokenException e){}
			Animation loadingAni = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
			LinearInterpolator lir = new android.view.animation.LinearInterpolator();
            loadingAni.setInterpolator(lir);
			// An infinite repeat count runs the loading animation until the popup is dismissed.
			loadingAni.setRepeatCount(Animation.INFINITE);
			contentView.findViewById(R.id.PopupLoading).startAnimation(loadingAni);
		}
	}
	
	/**
	 * Dismisses the popup 300 ms later through a Handler on the calling thread, and clears the
	 * field so a later showProgressBar starts fresh. onDestroy dismisses the popup itself in case
	 * this has not run yet.
	 */
	public void closeProgressBar() {
		Handler handler = new Handler();  
        handler.postDelayed(new Runnable()  
        {  
            public void run()  
            {
                try{
                	if(_progressDialog != null)
                	{
    					_progressDialog.dismiss();
    					_progressDialog = null;
                	}
                }  
                catch(Exception ex)  
                {  
                    ex.printStackTrace();  
                }  
            }  
        }, 300);  
	}
}
