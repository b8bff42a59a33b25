/*
 * Stores and reads the application's settings as string key/value pairs through DatabaseHelper,
 * and adds a few helpers for storage paths, resources and font sizes. Almost every accessor
 * follows one pattern: get DatabaseHelper.getInstance(), return a fixed default if it is null,
 * read or write one key, close the helper, then convert the text to the wanted type with its own
 * default for unset values. Booleans are stored as "true"/"false", numbers as decimal text, and
 * sort choices as an enum name with an optional "-" prefix. Resources and the package name come
 * lazily from MReliPlayerActivity's current instance, so those helpers give null or an empty
 * string until an activity exists.
 */
package com.belnovio.scd;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class Setting {
	/**
	 * Config keys: each string is the row key a value is saved under, so changing one leaves
	 * earlier saved values behind under the old key.
	 */
	public final static String CONFIG_VIDEOFOLDER = "VideoFolder";
	public final static String CONFIG_AUTOPLAYNEXT = "AutoPlayNext";
	public final static String CONFIG_EXITCLEARRECENT = "ExitClearRecent";
	public final static String CONFIG_MUTEAUDIO = "MuteAudio";
	public final static String CONFIG_LOWERIMAGE = "LowerImage";
	public final static String CONFIG_PLAYSTYLE = "PlayerStyle";
	public final static String CONFIG_PLAYFONTSIZE = "PlayerFontSize";
	public final static String CONFIG_PLAYFONTCOLOR = "PlayerFontColor";
	public final static String CONFIG_SCRIPTRERADY = "ScriptReady";
	public final static String CONFIG_INCOMINGFOLDER = "config_incomingfolder";
	public final static String CONFIG_FASTBYCHOICE = "FastByChoice";
	public final static String CONFIG_ISOPENSHARE = "config_isopenshare";
	public final static String CONFIG_SHARENAME = "config_sharename";
	public final static String CONFIG_FRISTTIMEUSE = "config_fristTimeUse";
	public final static String CONFIG_ISHASEXCEPTION = "IsHasException";
	public final static String CONFIG_EXCEPTIONSTRING = "config_exception_string";
	public static final String CONFIG_MEDIAINFO_STARTID = "config_mediainfo_startid";
	public static final String CONFIG_VIEDOCAPTUERPATH = "config_videocapture_path";
	/**
	 * Used as a prefix with the tab index appended, so tab 2 reads and writes "config_tab_sort2".
	 */
	public static final String CONFIG_TAB_SORT = "config_tab_sort";
	/**
	 * Also a prefix: tab 0 keeps its flag under "config_tab_filter0".
	 */
	public static final String CONFIG_TAB_FILTER = "config_tab_filter";
	public static final String CONFIG_BRIGHTNESS = "config_brightness";
	public static final String CONFIG_UPGRADE_INTERVAL="config_upgrade_interval";
	public static final String CONFIG_UPGRADE_LASTTIME="config_upgrade_lasttime";
	public static final String CONFIG_PLAY_DECODE="config_play_decode";
	public static final String CONFIG_PLAY_RECENTCOUNT="config_play_recentcount";
	public static final String CONFIG_PLAY_INTERVAL="config_play_interval";
	public static final String CONFIG_LOCKED="config_controlpanel_locked";
	public static final String CONFIG_UUID="config_uuid";
	
	/**
	 * Template whose %s is filled with the package name by getIconFolder.
	 */
	private final static String _iconFolder = "/data/data/%s/files";
	private static String _packageName = null;

	/**
	 * Cached on the first lookup that succeeds. It stays null while no activity instance exists,
	 * so callers such as getPlayStyle check for null before use.
	 */
	private static Resources _myResources = null;
	public static Resources getResources()
	{
		if(_myResources == null   && MReliPlayerActivity.getCurrentInstance() !=null )
		{
			_myResources = MReliPlayerActivity.getCurrentInstance().getResources();
		}
		return _myResources;
	}
	
	/**
	 * Absolute path of external storage; isSDCardOK and isSDCardCanWrite test the same directory
	 * for read or write access.
	 */
	public static String getDefaultFolder()
	{
		File sdCard = Environment.getExternalStorageDirectory();
		return sdCard.getAbsolutePath();
	}

	public static boolean isSDCardOK()
	{
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard.exists() && sdCard.canRead())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean isSDCardCanWrite()
	{
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard.exists() && sdCard.canWrite())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A package name p gives "/data/data/p/files".
	 */
	public static String getIconFolder()
	{
		return String.format(_iconFolder, getPackageName());
	}

	/**
	 * Returns _packageName when it is non-empty. Otherwise it asks the current activity on every
	 * call without caching the answer, and returns "" when no activity is running.
	 */
	public static String getPackageName()
	{
		String result = "";
		if (Utility.stringIsEmpty(_packageName))
    	{
			Context context = MReliPlayerActivity.getCurrentInstance();
    		if (context != null)
    			result = context.getPackageName();
    		else
    			result = "";
    	}
		else
		{
			result = _packageName;
		}
		return result;
	}

	/**
	 * Returns "" only when no helper is available; otherwise it returns whatever
	 * DatabaseHelper.getConfig gives, which the getters below treat as possibly null.
	 */
	public static String getConfig(String key)
	{
		String result = "";
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return result;
		result = db.getConfig(key);
		db.close();
		return result;
	}
	/**
	 * Yields 0 when no helper is available, the key is unset, or the text is not an integer; parse
	 * failures are printed, not thrown.
	 */
	public static int getConfigInt(String key)
	{
		int result = 0;
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db != null)
		{
			String tmp = db.getConfig(key);
			db.close();
			if(tmp !=null)
			{
				try
				{
					result = Integer.parseInt(tmp);	
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return result;
	}
	/**
	 * The write is dropped when no helper is available, with no error to the caller.
	 */
	public static void setConfig(String key, String value)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(key, value);
		db.close();
	}
	
	/**
	 * Unset gives 0. A stored value must be decimal integer text, as setMediaInfoStartId writes
	 * it.
	 */
	public static int getMediaInfoStartId()
	{
		int result=0;
		String tmp = getConfig(CONFIG_MEDIAINFO_STARTID);
		if(tmp !=null && tmp!="")
			result = Integer.valueOf(tmp);
		return result;
	}
	public static void setMediaInfoStartId(int startId)
	{
		setConfig(CONFIG_MEDIAINFO_STARTID, String.valueOf(startId));
	}
	/*加的亮度设置*/	
	public static int getBrightness(){
		// 6 is the value returned when nothing is stored.
		int value = 6;
		String tmp = getConfig(CONFIG_BRIGHTNESS);
		if(tmp !=null && tmp!=""){
			value = Integer.parseInt(tmp);
		}
		return value;
	}
	public static void setBrightness(int brightness){
		setConfig(CONFIG_BRIGHTNESS, String.valueOf(brightness));
	}

	/**
	 * Each tab keeps its own filter flag; anything other than case-insensitive "true" reads as
	 * false.
	 */
	public static boolean getFilterSelected(int tabIndex)
	{
		boolean result = false;
		String key = CONFIG_TAB_FILTER + tabIndex;
		String tempvalue = getConfig(key);
		if (tempvalue !=null&&tempvalue != "")
			result = Boolean.parseBoolean(tempvalue);
		return result;
	}
	
	/**
	 * Returns a two-element array {SortType, Boolean ascending} that callers must cast. Stored
	 * "-Size" gives {Size, false}, "Duration" gives {Duration, true}, and an unset key gives
	 * {None, true}. The text after the optional "-" must exactly match a SortType constant name.
	 */
	public static Object[] getSortSelected(int tabIndex)
	{
		String key = CONFIG_TAB_SORT + tabIndex;
		SortType sortType = SortType.None;
		boolean asc = true;
		
		String sortString = getConfig(key);
		if (sortString != null && sortString != "")
		{
			if (sortString.startsWith("-"))
			{
				asc = false;
				sortString = sortString.substring(1);
			}
			sortType = SortType.valueOf(sortString);
		}
		
		return new Object[]{ sortType, asc };
	}
	
	public static void setFilterSelected(int tabIndex, boolean value)
	{
		String key = CONFIG_TAB_FILTER + tabIndex;
		setConfig(key, String.valueOf(value));
	}

	/**
	 * Saves the enum name, prefixed with "-" for descending; for example, Size descending on tab 1
	 * saves "-Size" under "config_tab_sort1", and getSortSelected reverses this.
	 */
	public static void setSortSelected(int tabIndex, SortType value, boolean asc)
	{

		String key = CONFIG_TAB_SORT + tabIndex;
		if (asc)
			setConfig(key, String.valueOf(value));
		else
			setConfig(key, "-" + value);
	}

	public static void setExitClearRecent(Boolean clear)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_EXITCLEARRECENT, clear.toString());
		db.close();
	}

	/**
	 * Boolean.parseBoolean maps an unset (null) value to false, so this setting reads false until
	 * "true" is saved.
	 */
	public static Boolean getExitClearRecent()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean val = Boolean.parseBoolean(db.getConfig(CONFIG_EXITCLEARRECENT));
		db.close();
		return val;
	}
	
	public static void setAutoPlayNext(Boolean autoPlayNext)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_AUTOPLAYNEXT, autoPlayNext.toString());
		db.close();
	}

	public static Boolean getAutoPlayNext()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean val = Boolean.parseBoolean(db.getConfig(CONFIG_AUTOPLAYNEXT));
		db.close();
		return val;
	}
	
	/**
	 * Starts or stops sharing first and then persists the choice; without a helper the persist
	 * step is skipped, but the start or stop has already happened.
	 */
	public static void setIsOpenShare(Boolean isOpenShare)
	{
		if (isOpenShare)
			MReliPlayerActivity.startShare();
		else
			MReliPlayerActivity.stopShare();
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db != null)
		{
			db.setConfig(CONFIG_ISOPENSHARE, isOpenShare.toString());
			db.close();
		}
	}
	/**
	 * Gives false whenever Reachability's checkWifiwork check fails, whatever the stored choice;
	 * otherwise it gives the stored choice.
	 */
	public static boolean getIsOpenShare()
	{
		boolean result = true;
		if(!Reachability.getInstance().checkWifiwork())
		{
			result = false;
		}
		else
		{
			result = getSettingIsOpenShare();
		}
		return result;
		
	}
	/**
	 * Defaults differ by case: true when no helper is available, false when the key is unset or
	 * empty.
	 */
	public static boolean getSettingIsOpenShare()
	{
		boolean result = true;
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return result;
		String tempvalue = db.getConfig(CONFIG_ISOPENSHARE);
		db.close();
		if (!Utility.stringIsEmpty(tempvalue))
		{
			result = Boolean.parseBoolean(tempvalue);
		}else{
			result = false;
		}
		return result;
	}
	
	public static void setShareName(String shareName)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_SHARENAME, shareName);
		db.close();
	}
	
	/**
	 * Falls back to the device model name (Build.MODEL) when nothing or an empty string is stored;
	 * returns "" only when no helper is available.
	 */
	public static String getShareName()
	{
		String shareName = "";
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return shareName;
		shareName = db.getConfig(CONFIG_SHARENAME);
		db.close();
		if(shareName == null || (shareName != null && shareName.length() <= 0)){
			shareName = Build.MODEL;
		}
		return shareName;
	}
	
	public static void setFastByChoice(Boolean fastByChoice)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_FASTBYCHOICE, fastByChoice.toString());
		db.close();
	}
	/**
	 * Both a missing helper and an unset key give true, so this option reads true until "false" is
	 * saved.
	 */
	public static Boolean getFastByChoice()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return true;
		String temp = db.getConfig(CONFIG_FASTBYCHOICE);
		db.close();
		if(temp!=null && temp!="")
			return Boolean.valueOf(temp);
		else
			return true;
	}
	
	public static void setFristTimeUse(Boolean fristTimeUse)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_FRISTTIMEUSE, fristTimeUse.toString());
		db.close();
	}
	/**
	 * Same defaults as getFastByChoice: true until "false" is saved.
	 */
	public static Boolean getFristTimeUse()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return true;
		String temp = db.getConfig(CONFIG_FRISTTIMEUSE);
		db.close();
		if(temp!=null && temp!="")
			return Boolean.valueOf(temp);
		else
			return true;
	}
	
	/**
	 * Returns the helper's result, or false when no helper is available.
	 */
	public static Boolean clearPlayVideoTrace()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean clear = db.clearVideoPlayHistory();
		db.close();
		return clear;
	}
	
	/**
	 * Order matters here. Recent entries are cleared first. Each file from
	 * VideoData.getVideoFileWithoutFolder is then deleted from the file table, and play history is
	 * cleared. VideoData is refreshed while the helper is still open, and the return value
	 * reflects only the first step.
	 */
	public static boolean clearRecentVideo()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		
		Boolean clear = db.clearRecentVideoFile();//清除最近播放记录
		ArrayList<FileItem> files = VideoData.getVideoFileWithoutFolder();
		if (files.size() > 0)
		{
			for (FileItem fileItem : files)
			{
				db.deleteVideoFile(fileItem.FilePath);//删除播放列表文件记录
			}
		}
		
		db.clearVideoPlayHistory();//清除播放时间点记录
		VideoData.RefreshAllVideoFiles();
		db.close();
		return clear;
	}
	
	public static void setRecentCount(int count)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_PLAY_RECENTCOUNT, String.valueOf(count));
		db.close();
	}
	
	/**
	 * 10 when no helper is available or nothing is stored; stored text must be integer text.
	 */
	public static int getRecentCount()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return 10;
		String config= db.getConfig(CONFIG_PLAY_RECENTCOUNT);
		db.close();
		if(config == null || config == "")
			return 10;
		return Integer.valueOf(config);
	}
	
	public static void setPlayInterval(int second)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_PLAY_INTERVAL, String.valueOf(second));
		db.close();
	}
	
	/**
	 * Defaults to 2 in the same cases as getRecentCount.
	 */
	public static int getPlayInterval()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return 2;
		String config= db.getConfig(CONFIG_PLAY_INTERVAL);
		db.close();
		if(config == null || config == "")
			return 2;
		return Integer.valueOf(config);
	}
	
	public static void setPlayStyle(String style)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_PLAYSTYLE, style);
		db.close();
	}
	
	/**
	 * An unset style falls back to the first entry of R.array.setting_playstyle_items, or to
	 * "black" if resources are not yet available. "black" is also returned without a helper, and
	 * an empty stored string is returned as it is.
	 */
	public static String getPlayStyle()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return "black";
		String style= db.getConfig(CONFIG_PLAYSTYLE);
		db.close();
		if(style == null)
		{
			if(getResources() !=null)
			{
				style =getResources().getStringArray(R.array.setting_playstyle_items)[0];
			}
			else
			{
				style ="black";
			}
		}
			
		return style;
	}
	public static void setPlayFontSize(int fontSize)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_PLAYFONTSIZE, String.valueOf(fontSize));
		db.close();
	}
	/**
	 * Unset, unparsable, zero or negative values fall back to getDefaultFontSize(), which is 21.
	 */
	public static int getPlayFontSize()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return getDefaultFontSize();
		String fontSize = db.getConfig(CONFIG_PLAYFONTSIZE);
		db.close();
		int result =0;
		if (fontSize !=null && fontSize!="")
		{
			try
			{
				result = Integer.valueOf(fontSize);	
			}
			catch(Exception ex)
			{
				result  =0;
			}
		}
		if (result <=0)
		{
			result = getDefaultFontSize();
		}
		return result;
	}
	
	
	public static void setPlayFontColor(String color)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_PLAYFONTCOLOR, color);
		db.close();
	}
	/**
	 * Works like getPlayStyle but uses R.array.setting_playfontcolor_items, with "" as the
	 * last-resort value.
	 */
	public static String getPlayFontColor()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return "";
		String color=db.getConfig(CONFIG_PLAYFONTCOLOR);
		db.close();
		if(color == null)
		{
			if(getResources() !=null)
			{
				color =getResources().getStringArray(R.array.setting_playfontcolor_items)[0];
			}
			else
			{
				color ="";
			}
		}
		return color;
	}
	
	public static void setLowerImage(Boolean isLowerImage)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_LOWERIMAGE, isLowerImage.toString());
		db.close();
	}
	
	public static Boolean getLowerImage()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean value = Boolean.parseBoolean(db.getConfig(CONFIG_LOWERIMAGE));
		db.close();
		return value;
	}
	
	public static void setMuteAudio(Boolean isMuteAudio)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_MUTEAUDIO, isMuteAudio.toString());
		db.close();
	}
	
	public static Boolean getMuteAudio()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean isMute = Boolean.parseBoolean(db.getConfig(CONFIG_MUTEAUDIO));
		db.close();
		return isMute;
	}
	
	public static void setIsHasException(Boolean isHasException)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_ISHASEXCEPTION, isHasException.toString());
		db.close();
	}
	
	/**
	 * parseBoolean gives false for an unset key, so this reads false until "true" is saved.
	 */
	public static Boolean getIsHasException()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean isHasException = Boolean.parseBoolean(db.getConfig(CONFIG_ISHASEXCEPTION));
		db.close();
		return isHasException;
	}
	
	public static void setExceptionString(String exceptionString)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_EXCEPTIONSTRING, exceptionString);
		db.close();
	}
	
	/**
	 * Turns unset and empty values into null, so callers only need to test for null.
	 */
	public static String getExceptionString()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return null;
		String exceptionString=db.getConfig(CONFIG_EXCEPTIONSTRING);
		db.close();
		if(exceptionString == null || exceptionString.equals(""))
			return null;
		return exceptionString;
	}

	public static void setVideoCapturePath(String path)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_VIEDOCAPTUERPATH, path);
		db.close();
	}

	/**
	 * Returns "" rather than null when nothing is stored.
	 */
	public static String getVideoCapturePath()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return "";
		String path = db.getConfig(CONFIG_VIEDOCAPTUERPATH);
		db.close();

		if (path == null || path == "")
			return "";
		return path;
	}
	

	/**
	 * Finds the incoming folder under external storage, creates it if needed, and registers it
	 * with VideoData when it is not yet listed. With root "/r/", if "/r/incoming" is a plain file
	 * it tries "/r/incoming0", then "/r/incoming1", and so on. An existing directory with a
	 * candidate name is reused.
	 */
	public static String getIncomingFolder()
	{
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Adds a separator only when the root path lacks one.
		if (!root.endsWith("/"))
			root += "/";
		
		String incomingFolder = root + "incoming";
		
		String candidate = incomingFolder;
		String result = null;
		int index = 0;
		// a plain file may occupy the name, so try numbered names until a folder is found or created
		do {
			File file = new File(candidate);
			if (file.exists())
			{
				if (file.isDirectory())
				{
					result = candidate;
				}
				else
				{
					candidate = root + "incoming" + index++;
				}
			}
			else
			{
				// mkdirs also creates missing parent folders; the loop ends at the first candidate
				// that does not exist.
				file.mkdirs();
				result = candidate;
			}
		}while(result == null);
		
		// Registering only when absent keeps VideoData from holding the same folder twice.
		if (!VideoData.isContainsFolder(result))
		{
			VideoData.addVideoFolder(result);
		}
		
		return result;
	}
	
	public static Boolean getScriptState()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return false;
		Boolean isScriptReady = Boolean.parseBoolean(db.getConfig(CONFIG_SCRIPTRERADY));
		db.close();
		return isScriptReady;
	}
	public static void setScriptState(Boolean isScriptReady)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_SCRIPTRERADY, isScriptReady.toString());
		db.close();
	}
	
	/**
	 * Returns 0 when no helper is available, nothing is stored, or the text is not an integer; the
	 * parse error is swallowed.
	 */
	public static int getUpgradeIntervalIndex()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return 0;
		String intervalIndex = db.getConfig(CONFIG_UPGRADE_INTERVAL);
		db.close();
		int result = 0;
		if (!Utility.stringIsEmpty(intervalIndex))
		{
			try
			{
				result = Integer.valueOf(intervalIndex);
			}
			catch (Exception e)
			{
				
			}
		}
		return result;
	}
	/**
	 * Maps the stored index to a value: 0 gives 0, 1 gives 12*60 = 720, 2 gives -1, and any other
	 * index gives 0.
	 */
	public static int getUpgradeInterval(int index)
	{
		int result = 0;
		switch(index)
		{
			case 0:
				result = 0;
				break;
			case 1:
				result = 12*60;
				break;
			case 2:
				result = -1;
				break;
			default:
				break;
				
		}
		return result;
	}
	public static void setUpgradeIntervalIndex(int interval)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_UPGRADE_INTERVAL, String.valueOf(interval));
		db.close();
	}
	
	public static void setPlayDecodeIndex(int value)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_PLAY_DECODE, String.valueOf(value));
		db.close();
	}
	/**
	 * 0 unless a value is stored; the stored text must be integer text, as setPlayDecodeIndex
	 * writes it.
	 */
	public static int getPlayDecodeIndex(){
		DatabaseHelper db = DatabaseHelper.getInstance();
		int decode_value =0;
		if(db!=null)
		{
			String value = db.getConfig(CONFIG_PLAY_DECODE);
			db.close();
			if(value !=null && value!="")
			{
				decode_value= Integer.valueOf(value);
			}
		}
		return decode_value;
	}
	public static void setLockedState(int state){
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_LOCKED, String.valueOf(state));
		db.close();
	}
	/**
	 * Same shape as getPlayDecodeIndex: 0 unless a state is stored.
	 */
	public static int getLockedState(){
		DatabaseHelper db = DatabaseHelper.getInstance();
		int state =0;
		if(db!=null)
		{
			String config= db.getConfig(CONFIG_LOCKED);
			db.close();
			if(config !=null && config!="")
			{
				state=Integer.valueOf(config);
			}
		}
		return state;
	}
	
	/**
	 * 0 when no helper is available, the key is unset, or the text is not a long;
	 * setLastUpgradeTime stores it as decimal text.
	 */
	public static long getLastUpgradeTime()
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return 0;
		String lastTime = db.getConfig(CONFIG_UPGRADE_LASTTIME);
		db.close();
		long result = 0;
		if (!Utility.stringIsEmpty(lastTime))
		{
			try
			{
				result = Long.valueOf(lastTime);
			}
			catch (Exception e)
			{
				
			}
		}
		return result;
	}
	public static void setLastUpgradeTime(long lastTime)
	{
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		db.setConfig(CONFIG_UPGRADE_LASTTIME, String.valueOf(lastTime));
		db.close();
	}
	public static int getMaxFontSize()
	{
		return 27;
	}
	public static int getDefaultFontSize()
	{
		return getFontSizeByIndex(2);
	}
	/**
	 * Sizes step down by 3 from the maximum: index 0 gives 27, index 2 gives 21 (the default),
	 * index 4 gives 15.
	 */
	public static int getFontSizeByIndex(int index)
	{
		int max = getMaxFontSize();
		return max - index * 3;
	}
	/**
	 * Reverses getFontSizeByIndex using integer division, clamped to 0..4. For example, 21 gives
	 * 2, 20 gives 7/3 = 2, 30 gives -1 clamped to 0, and 10 gives 17/3 = 5 clamped to 4.
	 */
	public static int getFontSizeIndex(int size)
	{
		int max = getMaxFontSize();
		int result = (max - size)/3;
		if(result <0)
			result = 0;
		if(result>4)
			result = 4;
		return result;
	}
	
	/**
	 * Creates a random UUID on the first call and stores it, so later calls return the same
	 * string; the helper is closed only after the possible write. Returns "" without a helper, and
	 * then nothing is stored.
	 */
	public static String getMyUUID()
	{
		String result = "";
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return result;
		result = db.getConfig(CONFIG_UUID);
		if(result == null || result.length() == 0){
			result = UUID.randomUUID().toString();
			db.setConfig(CONFIG_UUID, result);
		}
		db.close();
		return result;
	}

}
