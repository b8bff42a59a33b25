/*
 * Provides a settings screen whose rows show each stored preference, and whose taps change those
 * preferences through the Setting class. onCreate loads the option arrays from resources into
 * static fields and gets the row view from SingleAdapter. It then calls initialView to fill the
 * description texts and check boxes, and AttachEventListener to wire the taps. Tapping a choice
 * row calls showDialog with a numeric id: onCreateDialog builds the dialog once, and
 * onPrepareDialog reselects the stored value each time it appears. The OK handlers write to
 * Setting and refresh the matching description. Static fields (_instance, contentView, the option
 * arrays and the int* selection indexes) hold the state these callbacks share, and onDestroy
 * clears the view and can refresh the owning player's lists.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.BadTokenException;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingActivity extends Activity 
{
	/**
	 * Points at the live activity from onCreate until onDestroy; getInstance is read by
	 * initVideoCapture, showProgressBar and the share-name EditText, so all three see null once
	 * the screen is gone.
	 */
	private static SettingActivity _instance;
	public static SettingActivity getInstance() {
		return _instance;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 // Set before super.onCreate so that any code reached during the rest of setup can already
		 // get this activity through getInstance.
		 _instance = this;
		
		// Registered with Utility here and removed again in onDestroy, so the two calls bracket
		// the activity's life.
		Utility.addContext(this);
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before any content is added, so this
		// must stay ahead of setContentView or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_activity);
		// Extras are null when the activity is started without any; _instanceKey then keeps its
		// default of 0, as it also does when the key is absent.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
			_instanceKey = bundle.getLong("InstanceKey", 0);
		
		// The arrays are loaded before initialView runs, because initialView indexes straight into
		// them; playInterval and playInterval_seconds are parallel lists read with the same stored
		// interval index.
		Resources myResources = getResources();      
		playStyleItems = myResources.getStringArray(R.array.setting_playstyle_items);
		playFontSizeItems = myResources.getStringArray(R.array.setting_playfontsize_items);
		playFontColorItems = myResources.getStringArray(R.array.setting_playfontcolor_items);
		playRecent = myResources.getStringArray(R.array.setting_recent);
		playInterval = myResources.getStringArray(R.array.setting_interval);
		playInterval_seconds = myResources.getStringArray(R.array.setting_interval_seconds);
		playDecode = myResources.getStringArray(R.array.setting_fontdecode);
		upgradeInterval = myResources.getStringArray(R.array.setting_upgradeinterval);
		
		// The view returned by the adapter is kept in the static contentView; initialView and
		// AttachEventListener both do nothing when it is null, so it must be assigned before they
		// are called.
		SingleAdapter adapter = new SingleAdapter( this, R.layout.setting );
		contentView = adapter.getView();
		// initialView sets the check boxes before AttachEventListener adds their change listeners,
		// so loading the stored states here does not write them straight back to Setting.
		initialView();
		AttachEventListener();
		ListView list = (ListView)this.findViewById(R.id.SettingList);
		list.setSelected(false);
		list.setAdapter(adapter);
	}
	
	/**
	 * Ids for Activity's managed dialogs: onCreateDialog builds a dialog once per id and the
	 * activity reuses it on later showDialog calls, until removeDialog discards it;
	 * onPrepareDialog runs before every showing.
	 */
	private final static int DIALOG_CLEARRECENT = 1;
	private final static int DIALOG_RECENTCOUNT = 2;
	private final static int DIALOG_INTERVAL = 3;
	private final static int DIALOG_STYLE = 4;
	private final static int DIALOG_FONTSIZE = 5;
	private final static int DIALOG_FONTCOLOR = 6;
	private final static int DIALOG_ABOUT = 7;
	private final static int DIALOG_UPGRADEINTERVAL = 8;
	private final static int DIALOG_THANKS = 9;
	private final static int DIALOG_DECODE = 10;
	private final static int DIALOG_SHARENAME = 11;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for an id not handled below, and that null is what is returned.
		Dialog myDialog = null;
		switch(id) 
		{
		case DIALOG_CLEARRECENT:
			// Confirmation for clearing the recent list; OK clears it through Setting and sets
			// _needRefresh, so onDestroy refreshes the player's recent and video tabs.
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_clear_title)
			.setMessage(R.string.setting_clear_msg)
			.setPositiveButton(R.string.setting_clear, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Setting.clearRecentVideo();
					_needRefresh = true;
				}
			})
			.setNegativeButton(R.string.setting_cancel, new OnClickListener(){
				@Override
				public void onClick(View view)
				{
					
				}
			})
			.create(null);
			break;
		case DIALOG_RECENTCOUNT:
			// The checked index 1 given here only applies if onPrepareDialog does not change it;
			// onPrepareDialog always re-checks the position of the stored count.
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_recentcount_title)
			.setSingleChoiceItems(playRecent, 1, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Only remembers the tapped row in the static intRecent; nothing is saved
					// until OK reads it.
					intRecent = whichButton;
				}
			})
			.setPositiveButton(R.string.ok, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					
					// GetItemString falls back to the first entry when the index is past the end,
					// and Integer.valueOf parses the label, so every playRecent entry must be a
					// plain integer string or a NumberFormatException is thrown; e.g. with entries
					// {"10","20"} and intRecent 1 the count becomes 20.
					String count = SettingActivity.this.GetItemString(playRecent, intRecent);
						Setting.setRecentCount(Integer.valueOf(count));
						TextView recentcount_text = (TextView)contentView.findViewById(R.id.SettingRecentCountDesc);
						recentcount_text.setText(SettingActivity.this.getString(R.string.setting_recentcount_desc) + count);
						// A new recent count changes what the player lists show, so the tabs are
						// marked for refresh on close.
						_needRefresh = true;
				}
			})
			.setNegativeButton(R.string.cancel, new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					
				}
			})
			.create(null);
			break;
			
		// Labels are built from the percent mode read at creation time. The dialog is removed on
		// both OK and Cancel, so the next showDialog rebuilds it with the current unit; a cached
		// copy would keep showing the old unit after the percent box is toggled.
		case DIALOG_INTERVAL:
			final boolean intervalBypercent_checked = Setting.getFastByChoice();
			// Percent mode appends "%" to playInterval[i] (e.g. "5" becomes "5%"). Otherwise
			// playInterval_seconds[i] gets the minute suffix string. The loop runs to
			// playInterval.length, so the seconds array needs at least as many entries.
			final String interval[] = new String[playInterval.length];
			for(int i=0; i<playInterval.length; i++) {
				if(intervalBypercent_checked) {
					interval[i] = playInterval[i] + "%";
				}
				else {
					interval[i] = playInterval_seconds[i] + this.getString(R.string.setting_playIntervalMinute);
				}
			}
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_interval_title)
			.setSingleChoiceItems(interval, intInterval, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					intInterval = which;
				}
			})
			.setPositiveButton(R.string.ok, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					
					// Stores the index into the option arrays, not the value shown, so the same
					// index serves both the percent list and the seconds list.
					Setting.setPlayInterval(intInterval);
					// interval[] already carries the unit suffix chosen when the dialog was built,
					// so the description is the prefix plus that entry.
					TextView interval_text = (TextView)contentView.findViewById(R.id.SettingIntervalDesc);
					if(intervalBypercent_checked) {
						interval_text.setText(SettingActivity.this.getString(R.string.setting_interval_desc) + interval[intInterval]);
					}
					else {
						interval_text.setText(SettingActivity.this.getString(R.string.setting_interval_desc) + interval[intInterval]);
					}
					
					SettingActivity.this.removeDialog(DIALOG_INTERVAL);
				}
			})
			.setNegativeButton(R.string.cancel, new OnClickListener(){
				@Override
				public void onClick(View view)
				{
					SettingActivity.this.removeDialog(DIALOG_INTERVAL);
				}
			})
			.create(null);
			break;
			
		case DIALOG_STYLE:
			// Play style is stored as the label text itself; onPrepareDialog maps it back to a row
			// with GetItemInt, which picks row 0 if the stored text matches no entry.
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_playstyle_title)
			.setSingleChoiceItems(playStyleItems, 0, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					intStyle = which;
				}
				
			}).setPositiveButton(R.string.setting_ok, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// An index past the end of the array yields the first style.
					String style = SettingActivity.this.GetItemString(playStyleItems, intStyle); 
					Setting.setPlayStyle(style);
					TextView style_text = (TextView)contentView.findViewById(R.id.text_style_desc);
					style_text.setText(SettingActivity.this.getString(R.string.setting_playstyle_desc) + style);
				}
			}).setNegativeButton(R.string.setting_cancel, new OnClickListener(){
				@Override
				public void onClick(View view)
				{
					
				} 
			})
			.create(null);
			break;
			
		case DIALOG_FONTSIZE:
			// Rows are indexes; Setting.getFontSizeByIndex turns the chosen row into a size, and
			// onPrepareDialog uses Setting.getFontSizeIndex for the reverse mapping.
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_fontsize_title)
			.setSingleChoiceItems(playFontSizeItems, 0, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					intFontSize = which;
				}
				
			}).setPositiveButton(R.string.setting_ok, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					int size = Setting.getFontSizeByIndex(intFontSize); 
					Setting.setPlayFontSize(size);
					TextView fontsize_text = (TextView)contentView.findViewById(R.id.SettingFontSizeDesc);
					// The description shows the row label, not the numeric size stored in Setting.
					fontsize_text.setText(SettingActivity.this.getString(R.string.setting_fontsize_desc) + playFontSizeItems[intFontSize]);
				}
			})
			.setNegativeButton(R.string.setting_cancel, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					
				}
			})
			.create(null);
			break;
			
		case DIALOG_FONTCOLOR:
			// Font colour is saved as the label text, like the style, and mapped back to a row
			// with GetItemInt when the dialog is shown again.
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_fontcolor_title)
			.setSingleChoiceItems(playFontColorItems, 0, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					intFontColor = which;
				}
			})
			.setPositiveButton(R.string.setting_ok, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String color = SettingActivity.this.GetItemString(playFontColorItems, intFontColor);
					Setting.setPlayFontColor(color);
				}
			})
			.setNegativeButton(R.string.setting_cancel, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					
				}
			})
			.create(null);
			break;
			
		case DIALOG_ABOUT:
			// Inflated with no parent because MyDialog.addView places it. The version name stays
			// empty if the package lookup fails, and is substituted into the HTML format string;
			// LinkMovementMethod makes its links tappable.
			final View aboutView = LayoutInflater.from(this).inflate(R.layout.about, null);
			TextView htmlView = (TextView)aboutView.findViewById(R.id.SettingAboutHtml);
			String packageName = this.getPackageName();
			String versionName = "";  
			try {  
				versionName = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();  
			} 
			htmlView.setText(Html.fromHtml(String.format(getString(R.string.setting_aboutreli_html), versionName)));
			htmlView.setMovementMethod(LinkMovementMethod.getInstance());
			myDialog = new MyDialog(this)
			.addView(aboutView)
			.setPositiveButton(R.string.setting_aboutreli_button, new OnClickListener() 
			{
				@Override
				public void onClick(View view)
				{	
					// Opens the site URL from resources in any app that handles VIEW; when none
					// exists the ActivityNotFoundException is passed to Utility with the URI.
					Uri uri = Uri.parse(getString(R.string.officialsite_url));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try{
						startActivity(intent);
					}
					catch(ActivityNotFoundException e) {
						Utility.handleActivityNotFoundError(uri);
					}
				}
			}).setNegativeButton(R.string.back, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					
				}
				
			}).create(null);
			break;
			
		case DIALOG_UPGRADEINTERVAL:
			// Stores the chosen row index through Setting.setUpgradeIntervalIndex; onPrepareDialog
			// resets out-of-range stored indexes to 0 before showing.
			myDialog = new MyDialog(this).setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_upgradeinterval_title)
			.setSingleChoiceItems(upgradeInterval, 0, new DialogInterface.OnClickListener()
			{
	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					intUpgradeInterval = which;
				}
				
			}).setPositiveButton(R.string.setting_ok, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Setting.setUpgradeIntervalIndex(intUpgradeInterval);
					TextView upgradeinterval_text = (TextView)contentView.findViewById(R.id.SettingUpgradeIntervalDesc);
					upgradeinterval_text.setText(SettingActivity.this.getString(R.string.setting_upgradeinterval_desc) + upgradeInterval[intUpgradeInterval]);
				}
			})
			.setNegativeButton(R.string.setting_cancel, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					
				}
			})
			.create(null);
			break;
			
		case DIALOG_THANKS:
			// Information only: a title, a message and a single back button whose handler does
			// nothing itself.
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_thanks)
			.setMessage(R.string.setting_thanks_message)
			.setNegativeButton(R.string.back, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					
				}
			})
			.create(null);
			break;
			
		case DIALOG_DECODE:
			// Stores the decoder choice as a row index; the description shows the matching
			// playDecode label.
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_decode_title)
			.setSingleChoiceItems(playDecode, 0, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					intDecode = which;
				}
				
			}).setPositiveButton(R.string.setting_ok, new OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					Setting.setPlayDecodeIndex(intDecode);
					TextView decode_text = (TextView)contentView.findViewById(R.id.SettingDecodeDesc);
					decode_text.setText(SettingActivity.this.getString(R.string.setting_decode_desc) + playDecode[intDecode]);
				}
				
			})
			.setNegativeButton(R.string.setting_cancel, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					
				}
			})
			.create(null);
			break;
			
		case DIALOG_SHARENAME:
			// The length filter rejects the whole inserted chunk when the text left after the
			// replaced range plus the insert would exceed SHARENAME_MAXCOUNT. With 18 characters
			// present, pasting 2 is accepted (20) but pasting 3 is dropped entirely.
			InputFilter inputFilter = new InputFilter() {
			    @Override
			    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			        int destLen = dest.length() - (dend - dstart);
			        int sourceLen = end - start;
			        return (destLen+sourceLen) > SHARENAME_MAXCOUNT ? "" : source;
			    }
			};
			// Drops an insert only when its whole text is exactly "."; typing a dot is blocked,
			// but pasting "a.b" passes because the text is not equal to ".".
			InputFilter inputFilterPoint = new InputFilter() {
			    @Override
			    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			     if(source.toString().equals(".")){
			   	  return "";
			     }
			        return source;
			    }
			};
			// The filters are installed after setText, so the stored name is loaded without
			// passing through them and only later edits are limited. No onPrepareDialog case
			// resets this field, so a reopened dialog shows the text as it was last left.
			final EditText editText = new EditText(getInstance());
			editText.setText(Setting.getShareName());
			editText.setFilters(new InputFilter[] {inputFilter,inputFilterPoint});
			myDialog = new MyDialog(this)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_sharename_title)
			.addView(editText)
			.setPositiveButton(R.string.ok, new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Saves the raw edit text; the description then reads the name back through
					// Setting.getShareName rather than using the local string.
					Setting.setShareName(editText.getText().toString());
					TextView sharename_des = (TextView)contentView.findViewById(R.id.settingsharenamedesc);
					sharename_des.setText(SettingActivity.this.getString(R.string.setting_sharename_des) + Setting.getShareName());
				}
			})
			.setNegativeButton(R.string.cancel, new OnClickListener(){
				@Override
				public void onClick(View view)
				{
					
				}
			})
			.create(null);
			break;
			
		}
		return myDialog;
	}
	/**
	 * Row indexes shared between each single-choice listener (writes), its OK handler (reads) and
	 * onPrepareDialog (resets from Setting). Being static, they outlive one activity instance.
	 * Recent count and interval start at 1, the rest at 0.
	 */
	private static int intStyle = 0;
	private static int intFontSize = 0;
	private static int intFontColor = 0;
	private static int intRecent = 1;
	private static int intInterval = 1;
	private static int intUpgradeInterval = 0;
	private static int intDecode = 0;
	/**
	 * Option labels loaded from resources in onCreate; the dialogs, initialView and the percent
	 * toggle all index into them.
	 */
	private static String[] playStyleItems;
	private static String[] playFontSizeItems;
	private static String[] playFontColorItems;
	private static String[] playRecent;
	private static String[] playInterval;
	private static String[] playInterval_seconds;
	private static String[] playDecode;
	private static String[] upgradeInterval;
	
	/**
	 * Root of the settings rows. It is static so that the static initVideoCapture can reach it;
	 * onDestroy sets it to null, which turns initialView, AttachEventListener and initVideoCapture
	 * into no-ops.
	 */
	private static View contentView;
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_STYLE:
			intStyle = GetItemInt(playStyleItems, Setting.getPlayStyle());
			((ListView)dialog.findViewById(R.id.DialogContentList)).setItemChecked(intStyle, true);
			break;
		case DIALOG_FONTSIZE:
			intFontSize = Setting.getFontSizeIndex(Setting.getPlayFontSize());
			((ListView)dialog.findViewById(R.id.DialogContentList)).setItemChecked(intFontSize, true);
			break;
		case DIALOG_FONTCOLOR:
			intFontColor = GetItemInt(playFontColorItems, Setting.getPlayFontColor());
			((ListView)dialog.findViewById(R.id.DialogContentList)).setItemChecked(intFontColor, true);
			break;
		case DIALOG_RECENTCOUNT:
			// The stored count is turned into text to match a label, e.g. 20 becomes "20"; a count
			// matching no label selects row 0.
			intRecent = GetItemInt(playRecent, String.valueOf(Setting.getRecentCount()));
			((ListView)dialog.findViewById(R.id.DialogContentList)).setItemChecked(intRecent, true);
			break;
		case DIALOG_INTERVAL:
			// Used as stored; unlike the upgrade and decode cases, no range check is applied here.
			intInterval = Setting.getPlayInterval();
			((ListView)dialog.findViewById(R.id.DialogContentList)).setItemChecked(intInterval, true);
			break;
			
		case DIALOG_UPGRADEINTERVAL:
			intUpgradeInterval = Setting.getUpgradeIntervalIndex();
			if(intUpgradeInterval >= upgradeInterval.length) {
				intUpgradeInterval = 0;
			}
			((ListView)dialog.findViewById(R.id.DialogContentList)).setItemChecked(intUpgradeInterval, true);
			break;
		case DIALOG_DECODE:
			intDecode = Setting.getPlayDecodeIndex();
			if(intDecode >= playDecode.length)
				intDecode = 0;
			((ListView)dialog.findViewById(R.id.DialogContentList)).setItemChecked(intDecode, true);
		}
	}

	@Override
	protected void onDestroy() 
	{
		// The progress bar is closed and _instance and the view cleared here. The owning player's
		// recent and video tabs are refreshed only if a setting asked for it and that player still exists.
		Utility.removeContext(this);
		super.onDestroy();
		// closeProgressBar posts the dismissal 300 ms later, so any popup from the video search
		// closes after the activity is already destroyed.
		closeProgressBar();
		SettingActivity._instance = null;
		contentView = null;
		// _instanceKey is 0 when the activity was started without extras.
		if(_needRefresh && MReliPlayerActivity.getInstance(_instanceKey) != null)
			MReliPlayerActivity.getInstance(_instanceKey).RefreshFileList(new int[]{MReliPlayerActivity.TAB_RECENT, MReliPlayerActivity.TAB_VIDEO});
		
	}
	
	/**
	 * Reads every setting from Setting and writes the description texts and check box states into
	 * contentView. Runs once from onCreate, before the change listeners exist.
	 */
	public void initialView()
	{
		if(contentView != null)
		{
			View view = contentView;				
			TextView recentcount_text = (TextView)view.findViewById(R.id.SettingRecentCountDesc);
			recentcount_text.setText(this.getString(R.string.setting_recentcount_desc) + String.valueOf(Setting.getRecentCount()));
			
			LinearLayout searchLayout = (LinearLayout)view.findViewById(R.id.Search_video);
			// Scans external storage for videos on a worker thread while the progress popup spins.
			// It passes the found paths to FolderListActivity and finishes this screen, whose
			// onDestroy then closes the popup.
			searchLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Without a usable SD card no scan starts and only a toast is shown.
					if(Setting.isSDCardOK()) {
						showProgressBar();
						Thread thread = new Thread(new Runnable(){
							@Override
							public void run() {
								final ArrayList<String> paths = new ArrayList<String>();
								final ArrayList<FileItem> videoFiles = FileItem.getVideoFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
								// Null entries in the scan result are skipped; only each item's
								// FilePath is forwarded.
								for(int i =0;i < videoFiles.size();i++){
									if (videoFiles.get(i)!=null) {
										paths.add(videoFiles.get(i).FilePath);
									}
								}
								Bundle bundle = new Bundle();
								bundle.putStringArrayList("paths", paths);
								final Intent intent = new Intent(SettingActivity.this, FolderListActivity.class);
								intent.putExtra("InstanceKey", _instanceKey);
								// The paths travel as a nested Bundle under "video_paths", holding
								// the list under "paths", together with the player key under
								// "InstanceKey".
								intent.putExtra("video_paths", bundle);
								startActivity(intent);
								SettingActivity.this.finish();
							}
						});
						thread.start();
					}
					else {
						showMessage(R.string.nosd_msg);
					}
				}
			});
			
			//开关模块 局部变量存在
			TextView clear_text = (TextView)view.findViewById(R.id.SettingExitClearDesc);
			// Every on/off row below follows the same pattern: read the flag from Setting, set the
			// box, and choose one of two description strings.
			CheckBox clear_box = (CheckBox) view.findViewById(R.id.SettingExitClearRecentCheckBox);
			boolean clear_checked = Setting.getExitClearRecent();
			clear_box.setChecked(clear_checked);
			if(clear_checked) {
				clear_text.setText(R.string.setting_exit_clear_recent_select);
			}
			else {
				clear_text.setText(R.string.setting_exit_clear_recent);
			}
			
			//开关模块 局部变量存在
			TextView auto_text = (TextView)view.findViewById(R.id.SettingPlayNextDesc);
			CheckBox auto_box = (CheckBox)view.findViewById(R.id.SettingPlayNextBox);
			boolean auto_checked = Setting.getAutoPlayNext();
			auto_box.setChecked(auto_checked);
			if(auto_checked) {
				auto_text.setText(R.string.setting_playnext);
			}
			else {
				auto_text.setText(R.string.setting_playselected);
			}
			
	
			//开关模块 与上面类似，但是判断方法在序号之内
			TextView intervalBypercent_text = (TextView)view.findViewById(R.id.SettingIntervalpercentDesc);
			CheckBox intervalBypercent_box = (CheckBox)view.findViewById(R.id.SettingIntervalByPercentBox);
			// The percent flag decides both this row's text and which unit the interval
			// description below uses.
			boolean intervalBypercent_checked = Setting.getFastByChoice();
			intervalBypercent_box.setChecked(intervalBypercent_checked);
			if(intervalBypercent_checked) {
				intervalBypercent_text.setText(R.string.setting_intervalpercent_title);
			}
			else {
				intervalBypercent_text.setText(R.string.setting_intervalsecond_desc);
			}
			
			TextView interval_text = (TextView)contentView.findViewById(R.id.SettingIntervalDesc);
			int index_playInterval = Setting.getPlayInterval();	
			// Each array is clamped separately to its last entry, e.g. a stored index 7 with five
			// percent entries shows playInterval[4].
			int index_playInterval_seconds = index_playInterval;
			if(playInterval.length <= index_playInterval) {
				index_playInterval = playInterval.length - 1;
			}
			if(playInterval_seconds.length <= index_playInterval_seconds) {
				index_playInterval_seconds = playInterval_seconds.length - 1;
			}
			if(intervalBypercent_checked) {
				interval_text.setText(this.getString(R.string.setting_interval_desc) + playInterval[index_playInterval] + "%");
			}
			else {
				interval_text.setText(this.getString(R.string.setting_interval_desc) + playInterval_seconds[index_playInterval_seconds] + this.getString(R.string.setting_playIntervalMinute));
			}
			
			TextView fontsize_text = (TextView)view.findViewById(R.id.SettingFontSizeDesc);
			// The stored size is mapped back to a row index to pick its label.
			fontsize_text.setText(this.getString(R.string.setting_fontsize_desc) + playFontSizeItems[Setting.getFontSizeIndex(Setting.getPlayFontSize())]);
			
			TextView style_text = (TextView)view.findViewById(R.id.text_style_desc);
			// The stored style string is shown as is, without looking it up in playStyleItems.
			String style = Setting.getPlayStyle();
			style_text.setText(this.getString(R.string.setting_playstyle_desc) + style);
			
			TextView play_decode = (TextView)view.findViewById(R.id.SettingDecodeDesc);
			int index = Setting.getPlayDecodeIndex();
			play_decode.setText(this.getString(R.string.setting_decode_desc) + playDecode[index]);
			
			// Fills the capture-path row through the static helper, which can also be called
			// without an activity reference.
			initVideoCapture();
			
			//开关模块 局部变量存在
			TextView image_text = (TextView)view.findViewById(R.id.text_ableimage_desc);
			CheckBox image_box = (CheckBox)view.findViewById(R.id.checkBox_ableimage);
			// Boolean unboxes into setChecked and the if below.
			Boolean image_checked = Setting.getLowerImage();
			image_box.setChecked(image_checked);
			if(image_checked)
			{
				image_text.setText(R.string.setting_ableimage_desc_2);
			}
			else
			{
				image_text.setText(R.string.setting_ableimage_desc_1);
			}
			
			//开关模块 局部变量存在
			TextView audio_text = (TextView)view.findViewById(R.id.text_ableaudio_desc);
			CheckBox audio_box = (CheckBox)view.findViewById(R.id.checkBox_ableaudio);
			Boolean audio_checked = Setting.getMuteAudio();
			audio_box.setChecked(audio_checked);
			if(audio_checked) {
				audio_text.setText(R.string.setting_ableaudio_desc_2);
			}
			else {
				audio_text.setText(R.string.setting_ableaudio_desc_1);
			}
			//开关模块 局部变量存在
			TextView isopenshare_text = (TextView)view.findViewById(R.id.openshare_desc);
			CheckBox isopenshare_box = (CheckBox)view.findViewById(R.id.layout_opensharebox);
			Boolean isopnensharebox_checked = Setting.getIsOpenShare();
			isopenshare_box.setChecked(isopnensharebox_checked);
			if(isopnensharebox_checked) {
				isopenshare_text.setText(R.string.setting_openshare_desc1);
			}
			else {
				isopenshare_text.setText(R.string.setting_openshare_desc2);
			}
			
			//共享名称
			TextView sharename_des = (TextView) view.findViewById(R.id.settingsharenamedesc);
			// Shows the stored share name after its label.
			sharename_des.setText(this.getString(R.string.setting_sharename_des) + Setting.getShareName());
			
			TextView upgradeinterval_text = (TextView)view.findViewById(R.id.SettingUpgradeIntervalDesc);
			upgradeinterval_text.setText(this.getString(R.string.setting_upgradeinterval_desc) + upgradeInterval[Setting.getUpgradeIntervalIndex()]);
		}
	}

	/**
	 * Static so it can run without an activity reference; it does nothing unless both contentView
	 * and _instance are set. Paths that Utility says need it are converted first, an empty path
	 * shows a "not set" string, and a null path is concatenated as the text "null".
	 */
	public static void initVideoCapture() {
		if(contentView != null) {
			if(getInstance() != null) {
				TextView videoCapture_path = (TextView)contentView.findViewById(R.id.SettingVideoCaptureDesc);
				String path = Setting.getVideoCapturePath();
				if(Utility.needCovertPath(path)) {
					path = Utility.getCovertPath(path);
				}
				if(path != null && path.equals("")){
					path = getInstance().getResources().getString(R.string.setting_videoCapture_nosetting);
				}
				videoCapture_path.setText(getInstance().getResources().getString(R.string.setting_videoCapture_desc) + path);
			}
		}
	}
	
	/**
	 * Wires every row: choice rows open their dialog, on/off rows toggle their box, and the box's
	 * change listener saves to Setting and updates the row text. Link rows start other activities.
	 */
	private void AttachEventListener() 
	{
		if(contentView != null) 
		{
			final View view = contentView;
			
			// Highlights the pressed row. When the touched view is neither a LinearLayout nor a
			// RelativeLayout (for example a CheckBox), its parent is highlighted instead.
			// ACTION_DOWN sets the colour and ACTION_UP or ACTION_CANCEL removes the background
			// with resource 0.
			OnTouchListener touchListener = new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					View view = v;
					if(!(v  instanceof LinearLayout ) && !(v  instanceof RelativeLayout)) {
						view = (View)v.getParent();
					}
					if(view != null) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							view.setBackgroundResource(R.color.listview_actiondown);
						}
						else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
							view.setBackgroundResource(0);
						}
					}
					
					// Returning false leaves the event unconsumed, so the click listeners and the
					// check box's own toggling still run.
					return false;
				}
			};

			//操作模块
			LinearLayout layout_clear = (LinearLayout) view.findViewById(R.id.SettingClearRecent);
			layout_clear.setOnTouchListener(touchListener);
			layout_clear.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SettingActivity.this.showDialog(DIALOG_CLEARRECENT);
				}
			});
			
			//开关模块 局部变量存在
			RelativeLayout layout_exit_clear = (RelativeLayout) view.findViewById(R.id.SettingExitClearRecent);
        	layout_exit_clear.setOnTouchListener(touchListener);
			// A tap on the row and a tap on the box both flip the box, and both paths end in the
			// one change listener that saves the value.
			final CheckBox clear_auto = (CheckBox) view.findViewById(R.id.SettingExitClearRecentCheckBox);
			clear_auto.setOnTouchListener(touchListener);
			layout_exit_clear.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					clear_auto.setChecked(!clear_auto.isChecked());
				}
			});
			clear_auto.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Setting.setExitClearRecent(isChecked);
					// Finds the description through the box's grandparent, so it relies on the box
					// sitting two levels below a view that contains the description.
					TextView clear_text = (TextView)((View)buttonView.getParent().getParent()).findViewById(R.id.SettingExitClearDesc);
					if(isChecked) {
						clear_text.setText(R.string.setting_exit_clear_recent_select);
					}
					else {
						clear_text.setText(R.string.setting_exit_clear_recent);
					}
				}
			});
			
			//开关模块 局部变量存在
			RelativeLayout layout_auto = (RelativeLayout) view.findViewById(R.id.SettingPlayNext);
        	layout_auto.setOnTouchListener(touchListener);
			final CheckBox box_auto = (CheckBox) view.findViewById(R.id.SettingPlayNextBox);
			box_auto.setOnTouchListener(touchListener);
			layout_auto.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{	
					box_auto.setChecked(!box_auto.isChecked());
				}
			});
			box_auto.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Saved as soon as the box changes; there is no OK step for on/off rows.
					Setting.setAutoPlayNext(isChecked);
					TextView auto_text = (TextView)((View)buttonView.getParent().getParent()).findViewById(R.id.SettingPlayNextDesc);
					if(isChecked) {
						auto_text.setText(R.string.setting_playnext);
					}
					else {
						auto_text.setText(R.string.setting_playselected);
					}
				}
				
			});
			
			//开关模块
			RelativeLayout layout_intervalChoice = (RelativeLayout) view.findViewById(R.id.SettingIntervalByPercent);
        	layout_intervalChoice.setOnTouchListener(touchListener);
			final CheckBox box_intervalByChoice = (CheckBox) view.findViewById(R.id.SettingIntervalByPercentBox);
			layout_intervalChoice.setOnTouchListener(touchListener);
			layout_intervalChoice.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{	
					box_intervalByChoice.setChecked(!box_intervalByChoice.isChecked());
				}
			});
			box_intervalByChoice.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Besides saving the mode, this rewrites the interval description in the new
					// unit, clamping the stored index separately for each array. The interval
					// dialog is removed after every use, so it is rebuilt with matching labels.
					Setting.setFastByChoice(isChecked);
					TextView intervalByChoice_text = (TextView)((View)buttonView.getParent().getParent()).findViewById(R.id.SettingIntervalpercentDesc);
					TextView interval_text = (TextView)contentView.findViewById(R.id.SettingIntervalDesc);
					int index = Setting.getPlayInterval();	
					int index_seconds = Setting.getPlayInterval();
					if(Setting.getPlayInterval() >= playInterval.length) {
						index = playInterval.length - 1;
					}
					if(Setting.getPlayInterval() >= playInterval_seconds.length) {
						index_seconds = playInterval_seconds.length - 1;
					}
					if(isChecked) {
						intervalByChoice_text.setText(R.string.setting_intervalpercent_title);
						interval_text.setText(SettingActivity.this.getString(R.string.setting_interval_desc) + playInterval[index] + "%");
						
					}
					else {
						intervalByChoice_text.setText(R.string.setting_intervalsecond_desc);
						interval_text.setText(SettingActivity.this.getString(R.string.setting_interval_desc) + playInterval_seconds[index_seconds] + SettingActivity.this.getString(R.string.setting_playIntervalMinute));
					}
				}
			});
			
			LinearLayout layout_recentcount = (LinearLayout)view.findViewById(R.id.SettingRecentCount);
			layout_recentcount.setOnTouchListener(touchListener);
			layout_recentcount.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_RECENTCOUNT);
				}
			});
			
			// Interval is shown through a dialog that is rebuilt on every opening, unlike the
			// other choice rows.
			LinearLayout layout_interval = (LinearLayout)view.findViewById(R.id.SettingInterval);
			layout_interval.setOnTouchListener(touchListener);
			layout_interval.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_INTERVAL);
				}
			});
			
			LinearLayout layout_videocapture = (LinearLayout)view.findViewById(R.id.layout_videoCapture);
			layout_videocapture.setOnTouchListener(touchListener);
			layout_videocapture.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the file explorer in its settings mode to choose the capture folder.
					final Intent intent = new Intent(SettingActivity.this, FileExplorerActivity.class);
					intent.putExtra("type", FileExplorerActivity.SETTINGTYPE);
					startActivity(intent);
				}
			});
			
			//开关模块
			RelativeLayout layout_isopneShare = (RelativeLayout) view.findViewById(R.id.layout_openshare);
			layout_isopneShare.setOnTouchListener(touchListener);
			final CheckBox box_isOpenShare = (CheckBox) view.findViewById(R.id.layout_opensharebox);
			layout_isopneShare.setOnTouchListener(touchListener);
			layout_isopneShare.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{	
					// The row does not toggle the box itself; shareBoxClick decides whether a
					// change is allowed.
					SettingActivity.this.shareBoxClick(box_isOpenShare);
				}
			});
			// Replaces the shared highlight listener on this box and always returns true, so the
			// box's own toggle never runs. Only ACTION_DOWN calls shareBoxClick, and every change
			// goes through that check.
			box_isOpenShare.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch(action) {
					case MotionEvent.ACTION_DOWN:
						SettingActivity.this.shareBoxClick(box_isOpenShare);
						break;
					}
					return true;
				}
			});
			box_isOpenShare.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Setting.setIsOpenShare(isChecked);
					// Looks up the text through the captured row view rather than the box's
					// grandparent.
					TextView isopenShare_text = (TextView)view.findViewById(R.id.openshare_desc);
					if(isChecked) {
						isopenShare_text.setText(R.string.setting_openshare_desc1);
					}
					else {
						isopenShare_text.setText(R.string.setting_openshare_desc2);
					}
				}
				
			});
			
			LinearLayout layout_decode = (LinearLayout)view.findViewById(R.id.SettingDecode);
			layout_decode.setOnTouchListener(touchListener);
			layout_decode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_DECODE);
				}
			});
			
			LinearLayout layout_sharename = (LinearLayout) view.findViewById(R.id.layout_settingsharename);
			layout_sharename.setOnTouchListener(touchListener);
			layout_sharename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_SHARENAME);
				}
			});
			
			LinearLayout layout_style = (LinearLayout)view.findViewById(R.id.layout_style);
			layout_style.setOnTouchListener(touchListener);
			layout_style.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_STYLE);
				}
			});
			
			LinearLayout layout_fontsize = (LinearLayout)view.findViewById(R.id.layout_fontsize);
			layout_fontsize.setOnTouchListener(touchListener);
			layout_fontsize.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_FONTSIZE);
				}
			});
			
			LinearLayout layout_fontcolor = (LinearLayout)view.findViewById(R.id.layout_fontcolor);
			layout_fontcolor.setOnTouchListener(touchListener);
			layout_fontcolor.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_FONTCOLOR);
				}
			});
			
			//开关模块 局部变量存在
			RelativeLayout layout_image = (RelativeLayout)view.findViewById(R.id.layout_ableimage);
			layout_image.setOnTouchListener(touchListener);
			final CheckBox box_image = (CheckBox) view.findViewById(R.id.checkBox_ableimage);
			box_image.setOnTouchListener(touchListener);
			layout_image.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					box_image.setChecked(!box_image.isChecked());
				}
			});
			box_image.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Setting.setLowerImage(isChecked);
					TextView image_text = (TextView)((View)buttonView.getParent().getParent()).findViewById(R.id.text_ableimage_desc);
					if(isChecked)
					{
						image_text.setText(R.string.setting_ableimage_desc_2);
					}
					else
					{
						image_text.setText(R.string.setting_ableimage_desc_1);
					}
				}
				
			});
			
			//开关模块 局部变量存在
			RelativeLayout layout_audio = (RelativeLayout)view.findViewById(R.id.layout_ableaudio);
			layout_audio.setOnTouchListener(touchListener);
			final CheckBox box_audio = (CheckBox) view.findViewById(R.id.checkBox_ableaudio);
			box_audio.setOnTouchListener(touchListener);
			layout_audio.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					box_audio.setChecked(!box_audio.isChecked());
				}
			});
			box_audio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Setting.setMuteAudio(isChecked);
					TextView audio_text = (TextView)((View)buttonView.getParent().getParent()).findViewById(R.id.text_ableaudio_desc);
					if(isChecked) {
						audio_text.setText(R.string.setting_ableaudio_desc_2);
					}
					else {
						audio_text.setText(R.string.setting_ableaudio_desc_1);
					}
				}
				
			});
			
			LinearLayout layout_tipreli = (LinearLayout)view.findViewById(R.id.layout_tipreli);
			layout_tipreli.setOnTouchListener(touchListener);
			layout_tipreli.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the comments URL; a missing handler is passed to Utility as in the
					// about dialog.
					Uri uri = Uri.parse(getString(R.string.comments_url));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try{
						startActivity(intent); 
					}
					catch(ActivityNotFoundException e) {
						Utility.handleActivityNotFoundError(uri);
					}
				}
			});
			
			LinearLayout layout_aboutreli = (LinearLayout)view.findViewById(R.id.layout_aboutreli);
			layout_aboutreli.setOnTouchListener(touchListener);
			layout_aboutreli.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_ABOUT);
				}
			});
			LinearLayout layout_thanks = (LinearLayout)view.findViewById(R.id.layout_thanks);
			layout_thanks.setOnTouchListener(touchListener);
			layout_thanks.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SettingActivity.this.showDialog(DIALOG_THANKS);
				}
			});
			LinearLayout layout_feedback = (LinearLayout)view.findViewById(R.id.layout_feedback);
			layout_feedback.setOnTouchListener(touchListener);
			layout_feedback.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Builds a send intent with the address, the subject and a body listing the
					// device model, the Android release and the app version. The version is empty
					// if the package lookup fails. createChooser lets the user pick the mail app.
					Intent emailIntent = new Intent(   
							android.content.Intent.ACTION_SEND);   
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   
							new String[]{getString(R.string.email_address)});   
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,   
							getString(R.string.email_subject));   
					String packageName = getPackageName();
					String versionName = "";  
					try {  
						versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
					} catch (NameNotFoundException e) {
					}
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,   
							getString(R.string.setting_feedback_modle) + Build.MODEL + getString(R.string.setting_feedback_androidversion) + Build.VERSION.RELEASE + getString(R.string.setting_feedback_appversion) + versionName);   
					startActivity(Intent.createChooser(emailIntent, getString(R.string.email_dialog_title)));   
				}
			});

			LinearLayout layout_upgradeinterval = (LinearLayout)view.findViewById(R.id.layout_upgradeinterval);
			layout_upgradeinterval.setOnTouchListener(touchListener);
			layout_upgradeinterval.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SettingActivity.this.showDialog(DIALOG_UPGRADEINTERVAL);
				}
			});
		}
	}
	
	/**
	 * Needs Wi-Fi, or only a toast is shown. An unchecked box (turning sharing on) is refused
	 * while the player's stop flag is set, and a checked box (turning off) while its start flag is
	 * set. Otherwise the box is flipped, and its change listener saves the new state.
	 */
	private void shareBoxClick(CheckBox box_isOpenShare) {
		if(!Reachability.getInstance().checkWifiwork()) {
			showMessage(R.string.link_title);
		} else {
			if(!box_isOpenShare.isChecked()) {
				if(MReliPlayerActivity._stopShareHandlerFlag) {
					showMessage(R.string.setting_sharestop_msg );
					return;
				}
			}
			else {
				if(MReliPlayerActivity._startShareHandlerFlag) {
					showMessage(R.string.setting_sharestart_msg);
					return;
				}
			}
			
			box_isOpenShare.setChecked(!box_isOpenShare.isChecked());	
		}
	}
	
	/**
	 * Upper limit used by the share-name length filter.
	 */
	private final int SHARENAME_MAXCOUNT = 20;
	
	/**
	 * Set by the recent-list actions; onDestroy only refreshes the player's tabs when it is true.
	 */
	private boolean _needRefresh = false;
	
	/**
	 * Key for MReliPlayerActivity.getInstance; forwarded to FolderListActivity so the next screen
	 * refers to the same player.
	 */
	private Long _instanceKey = (long) 0;
	
	private Toast _toast = null;
	/**
	 * Cancels the previous toast first, so quick successive messages replace each other instead of
	 * queuing; each one is shown centred.
	 */
	public void showMessage(int msg) {
		if(_toast != null) {
			_toast.cancel();
		}
		_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		_toast.setText(this.getString(msg));
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}
	
	/**
	 * If the spinner is showing, it is recreated after the configuration change so it covers the
	 * new display size. This callback only reaches the activity for changes it declares it handles
	 * itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf)
	{
		super.onConfigurationChanged(conf);
		if(_progressDialog != null && _progressDialog.isShowing())
		{
			_progressDialog.dismiss();
			_progressDialog = null;
			showProgressBar();
		}
	}
	/**
	 * Returns the entry at i, or the first entry when i is past the end; e.g. with four items, i =
	 * 4 gives items[0].
	 */
	private String GetItemString(String[] items, int i) 
	{
		return i > items.length-1?items[0]:items[i];
	}
	
	/**
	 * Returns the index of the first exact match, or 0 when nothing matches, so an unknown stored
	 * value selects the first row.
	 */
	private int GetItemInt(String[] items, String str) 
	{
		for(int i=0; i<items.length; i++){
			if(items[i].equals(str)) 
			{
				return i ;
			}
		}
		return 0;
	}
	
	/**
	 * Full-screen popup holding the loading spinner; it is null whenever no spinner is active, and
	 * that null is what lets a new one be created.
	 */
	private PopupWindow _progressDialog;
    public void showProgressBar()
    {
    	// The null check stops a second popup from stacking over an existing one, and nothing is
    	// shown once _instance has been cleared.
    	if(_progressDialog == null && getInstance() != null)
    	{
    		View view = contentView;
    		if(view != null) {
	    		// This local contentView holds the popup's inflated layout and shadows the static
	    		// field; the static row view, read into view above, is only the anchor.
	    		final View contentView = LayoutInflater.from(this).inflate(R.layout.refresh_popup, null, false);
	        	Display display = this.getWindowManager().getDefaultDisplay();
	    		_progressDialog = new PopupWindow(view, display.getWidth(), display.getHeight());
	    		_progressDialog.setContentView(contentView);
	    		try{
	    			// If the anchor's window cannot take a popup yet, BadTokenException is thrown
	    			// and the method returns before starting the animation.
	    			_progressDialog.showAtLocation(view, Gravity.CENTER, 0, 0); 
	    		}
	    		catch(BadTokenException e) {
	    			return;
	    		}
	    		// The loading animation repeats without end at a constant rate until the popup is
	    		// dismissed.
	    		Animation anim = AnimationUtils.loadAnimation(this, R.animator.popup_loading);
	            LinearInterpolator lir = new LinearInterpolator();
	            anim.setInterpolator(lir);
	            anim.setRepeatCount(Animation.INFINITE);
	            contentView.findViewById(R.id.PopupLoading).startAnimation(anim);
    		}
    	}
    } 
    /**
     * Dismisses the popup 300 ms later on the looper of the thread that calls it. Any exception
     * during dismissal is printed and swallowed, and the field is reset so showProgressBar can
     * open a new one.
     */
    public void closeProgressBar()
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try{
					if(_progressDialog != null)
					{
							_progressDialog.dismiss();
							_progressDialog = null;	
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 300);
	}
}
