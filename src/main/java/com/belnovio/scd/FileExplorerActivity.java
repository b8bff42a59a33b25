/*
 * Lets the user browse writable folders under external storage and pick one as the video capture
 * path. getDir lists a folder's writable, non-hidden subfolders into the ListView through
 * FileExplorerAdapter. _fullPath holds both the folder being shown and the folder Save will store.
 * Row clicks and the enter icon rewrite _fullPath and reload the list through checkBoxSelect, and
 * the row checkbox listener rewrites it again as boxes toggle. Save passes _fullPath to the player
 * taken from ControlpanelView when launched with type CONTROLPANELTYPE, and always records it
 * through Setting.setVideoCapturePath.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileExplorerActivity extends Activity {
	
    /**
     * Absolute path of external storage, captured when the activity is constructed; Back and the
     * back key never climb above it.
     */
    private String root = Environment.getExternalStorageDirectory()
    		.getAbsolutePath();
	/**
	 * Current folder, which is also the capture path that Save stores; getDir displays this value
	 * rather than its argument, so callers set it first.
	 */
	private String _fullPath = root;
	/**
	 * Set only when launched with type CONTROLPANELTYPE and a ControlpanelView instance exists;
	 * otherwise stays null.
	 */
	private BasePlayer _play = null;
    /**
     * The one row checkbox currently checked, so checking another row can uncheck it.
     */
    CheckBox _selectedBox;
    /**
     * Kept so each new message cancels the one still on screen instead of queuing behind it.
     */
    private Toast _toast = null;
    public static final int CONTROLPANELTYPE=1;
    public static final int SETTINGTYPE=2;
    /**
     * Stays 0 when the intent carries no extras, which matches neither CONTROLPANELTYPE nor
     * SETTINGTYPE.
     */
    int activityType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Registered with Utility here and removed in onDestroy, so the two calls must stay
    	// paired.
    	Utility.addContext(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.folderlist_activity);
        
        //!!!Using the same Activity with different textView
    	((TextView)findViewById(R.id.textView_folderlist_title)).setText(getString(R.string.controlpanel_video_capturePath));
    	((TextView)findViewById(R.id.textView_selected)).setVisibility(View.GONE);
    	((CheckBox) findViewById(R.id.checkBox_curpath)).setVisibility(View.GONE);
    	((ImageView) findViewById(R.id.imageView_curpath)).setVisibility(View.GONE);
    	
    	// The "type" extra decides whether a player is fetched and whether Save calls back into
    	// SettingActivity.
    	Bundle extras = this.getIntent().getExtras();
    	if(extras !=null){
    		activityType=extras.getInt("type");
    	}
    	if(activityType == CONTROLPANELTYPE){
	        ControlpanelView controlPanel = ControlpanelView.getInstance();
	        if (controlPanel != null) {
	        	_play = controlPanel._player;
	        }
    	}
        
        LinearLayout btnBack = (LinearLayout) findViewById(R.id.ToolbarFolderBack);
        LinearLayout btnSave = (LinearLayout) findViewById(R.id.ToolbarFolderSave);
        LinearLayout btnCancel = (LinearLayout) findViewById(R.id.ToolbarFolderCancel); 
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// At root the path is reloaded unchanged with a toast; otherwise the last segment
				// is dropped, e.g. root + "/DCIM/Camera" becomes root + "/DCIM".
				if (_fullPath == "/" || !_fullPath.contains("/")) return;
				if (_fullPath.equals(root)) {
					_fullPath = root;
					showMessage(getString(R.string.prompt_folder_root));
				}
				else {
					_fullPath = _fullPath.substring(0, _fullPath.lastIndexOf("/"));
				}
				getDir(_fullPath);				
			}
		});
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// finish only schedules teardown, so the statements below still run and the path
				// is stored.
				finish();
				// The success message on the control panel shows only when the player accepts the
				// path.
				if (_play != null && _play.OnMediaCapture(_fullPath)) {
					if (_play._controlpanel != null) _play._controlpanel.disPlaySaveSuccessful();
				}
				Setting.setVideoCapturePath(_fullPath);
				// With no player and a SETTINGTYPE launch, SettingActivity rereads the capture
				// path that was just stored.
				if(_play == null&&activityType==SETTINGTYPE){
					SettingActivity.initVideoCapture();
				}
			}
		});
        // The first listing shows root, which matches the initial value of _fullPath.
        getDir(root);
    }
    @Override
    protected void onDestroy () {
    	Utility.removeContext(this);
   		super.onDestroy();
    }

    /**
     * Builds the list of writable, non-hidden subfolders of dirPath, sorted by name, and updates
     * the path label from _fullPath.
     */
    public void getDir(String dirPath) {
    	// Nothing is listed while Setting reports the SD card as not writable.
    	if(!Setting.isSDCardCanWrite()) {
    		return;
    	}
        if (dirPath.length() == 0||dirPath == null) {
            return;
        }
        File f = new File(dirPath);
        File[] files = f.listFiles();

        // A toast is shown both for an unreadable folder (null listing) and for one with no
        // entries.
        if (files == null || files.length == 0) {
        	showMessage(getString(R.string.fileexplore_nochild_folder));
        }
        
        ArrayList<FileItem> filesInFolder = new ArrayList<FileItem>();
        FileItem fileItem;
        if (files != null) {
	        for (File file: files) {
	        	// Plain files, read-only folders and hidden folders are all skipped, so only
	        	// folders usable as a capture target appear.
	        	if (file == null || !file.isDirectory() || !file.canWrite()) {
	        		continue;
	        	}
	        	if (file.isHidden()) continue;
	        	fileItem = new FileItem();
				fileItem.IsDirectory = file.isDirectory();
				fileItem.FilePath = file.getAbsolutePath();
				fileItem.subtitle = file.getName();
				fileItem.ModifiedDate = file.lastModified();
				filesInFolder.add(fileItem);
	        }
        }
        // Case-insensitive order by folder name, via getFileName on the absolute path.
        Collections.sort(filesInFolder, FileItem.compareByName);
    	//Set the to external Sd card folder name
        for(int i=0;i<filesInFolder.size();i++){
	        fileItem=filesInFolder.get(i);
	        if(fileItem==null||fileItem.subtitle==null){
	        	continue;
	        }
	        if(fileItem.subtitle.equalsIgnoreCase(getString(R.string.prompt_foldername_sdcard_external_sd))){
	        	fileItem.subtitle=Utility.getResourceString(R.string.prompt_folder_sdcard_external_sd);
	        	filesInFolder.remove(i);
	        	File ef=new File(fileItem.FilePath);
	        	// The relabelled entry is put back at index 0 only if readable; otherwise it is
	        	// dropped from the list.
	        	if(ef.canRead()){
	        		filesInFolder.add(0, fileItem);
	        	}
	        	
	        	break;
	        }
        }
		ListView list = (ListView) findViewById(R.id.listView_folder);
		// When no folder qualifies the adapter is left as it was and only the toast is shown.
		if (filesInFolder != null && filesInFolder.size()>0){
			FileExplorerAdapter file_adapter = new FileExplorerAdapter(filesInFolder);
			list.setAdapter(file_adapter);
		}
		else {
			 showMessage(getString(R.string.fileexplore_nochild_folder));
		}
		TextView textView_curpath = (TextView) findViewById(R.id.textView_curpath);
		// The label shows the Utility.getCovertPath form of the path whenever
		// Utility.needCovertPath accepts it.
		textView_curpath.setText(Utility.needCovertPath(_fullPath) 
			? Utility.getCovertPath(_fullPath) : _fullPath);
		
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {		
    	// A placeholder item makes the options menu exist, so pressing the menu key reaches
    	// onMenuOpened.
    	menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	// The menu key toggles the toolbar; returning false stops the menu itself from opening.
    	LinearLayout toolbar = (LinearLayout) findViewById(R.id.ToolbarFolderLayout);
    	if (toolbar != null)
    		toolbar.setVisibility((toolbar.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
    	return false;
    }
    
    @Override
    public void onBackPressed() {
		// Same step-up rule as the toolbar Back button, except that at root the activity finishes
		// instead of showing a toast.
		if (_fullPath == "/" || !_fullPath.contains("/")) return;
		if (_fullPath.equals(root)) {
			finish();
		} else {
			_fullPath = _fullPath.substring(0, _fullPath.lastIndexOf("/"));
		}
    	getDir(_fullPath); 
    }
    
    /**
     * Toggles a row's checkbox and reloads _fullPath. setChecked fires the row listeners, which
     * rewrite _fullPath: checking leaves it at the row's folder, so the list enters that folder;
     * unchecking a checked row moves it to the parent, so the parent is reloaded.
     */
    private void checkBoxSelect(CheckBox folderItemCheckBox) {
    	if (folderItemCheckBox.isChecked()) {
    		folderItemCheckBox.setChecked(false);
    		_selectedBox = null;
    	}
    	else {
    		if (_selectedBox != null)
    			_selectedBox.setChecked(false);
    		folderItemCheckBox.setChecked(true);
    		_selectedBox = folderItemCheckBox;
    	}
    	getDir(_fullPath);
    }
    /**
     * Makes a short toast centred on screen, cancelling any earlier toast first.
     */
    private void showMessage(String msg) {
    	if (_toast != null) {
    		_toast.cancel();
    	}
    	_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	_toast.setText(msg);
    	_toast.setGravity(Gravity.CENTER,0,0);
        _toast.show();
    }    

    /**
     * Binds FileItem folders to rows showing the display name and modified date, with click
     * handlers that drive selection and navigation.
     */
    class FileExplorerAdapter extends BaseAdapter {
    	ArrayList<FileItem> _folders;
    	public FileExplorerAdapter(ArrayList<FileItem> folders) {
    		_folders = folders;
    	}

    	@Override
    	public int getCount() {
    		return _folders.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		if (convertView == null) {
    			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			// The inflated row is reused for later positions, so every handler below is
    			// attached again on each call.
    			convertView = inflater.inflate(R.layout.folder_item_layout, null);
    		}
    		convertView.setPadding(0, 0, 0, 0);
    		final FileItem fileItem = _folders.get(position);
    		TextView folderItemName = (TextView) convertView.findViewById(R.id.FolderItemName);
    		TextView folderItemPath = (TextView) convertView.findViewById(R.id.FolderItemPath);
    		folderItemName.setText(fileItem.subtitle);
    		// The second line shows the modified date as yyyy-MM-dd, not a path.
    		folderItemPath.setText(fileItem.getDate());
    		
    		ImageView folderItemIcon = (ImageView) convertView.findViewById(R.id.FolderItemIcon);
    		folderItemIcon.setVisibility(View.GONE);
    		
    		
            final CheckBox folderItemCheckBox = (CheckBox) convertView.findViewById(R.id.FolderItemCheckBox);
            folderItemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The clicked folder becomes the current path before the checked state
							// is examined.
							_fullPath = fileItem.FilePath;
							TextView textView_curpath = (TextView) findViewById(R.id.textView_curpath);
							String fullPath = _fullPath;
							if (folderItemCheckBox.isChecked()) {
								if (_selectedBox != null) {
									// Unchecking the previous box fires its own listener, which
									// overwrites _fullPath with that row's parent; the next line
									// restores this row's path.
									_selectedBox.setChecked(false);
									_fullPath = fullPath;
								}
								_selectedBox = folderItemCheckBox;								
							}
							else {								
								// Unchecking leaves the parent of this row's folder as current,
								// e.g. root + "/Movies" becomes root.
								_selectedBox = null;
								if (_fullPath == "/" || !_fullPath.contains("/")) {
								}
								else {
									_fullPath = _fullPath.substring(0, _fullPath.lastIndexOf("/"));
								}
								fullPath = _fullPath;
							}
							if (Utility.needCovertPath(fullPath)) fullPath = Utility.getCovertPath(fullPath);
							// The label shows the (possibly converted) path without reloading the
							// list.
							textView_curpath.setText(fullPath);
						}
					});
    		convertView.setOnClickListener(new View.OnClickListener() {	
    			@Override
    			public void onClick(View v) {
    				// Clicking a row selects it and enters it, because checkBoxSelect reloads the
    				// path set here.
    				_fullPath = fileItem.FilePath;
    				checkBoxSelect(folderItemCheckBox);
    			}
    		});
    		ImageView folderItemEnter = (ImageView) convertView.findViewById(R.id.FolderItemEnter);
    		folderItemEnter.setOnClickListener(new View.OnClickListener() {	
    			@Override
    			public void onClick(View v) {
    				// The enter icon behaves exactly like a row click.
    				_fullPath = fileItem.FilePath;
    				checkBoxSelect(folderItemCheckBox);
    			}
    		});
    		return convertView;
    	}
    }
}
