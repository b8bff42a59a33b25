/*
 * Keeps process-wide caches of the library's folders, files and known extensions, loads them
 * lazily from DatabaseHelper, and answers membership, audio and next/previous queries from them.
 * Each database access takes DatabaseHelper.getInstance() and closes the helper when done, and a
 * null helper makes readers return an empty collection or false. The folder and file caches reload
 * only while they are empty and their refresh flag is set, so mutators call RefreshVideoFolders or
 * RefreshAllVideoFiles after writing to the database. addVideoFolder and deleteVideoFolder write
 * through to the database, and updateVideoFolder recomputes per-folder totals from the file cache.
 */
package com.belnovio.scd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VideoData {

	/**
	 * Replaced wholesale by the database result on reload, and also appended to directly by
	 * addVideoFolder.
	 */
	private static ArrayList<FileItem> _videoFolders = new ArrayList<FileItem>();
	private static ArrayList<FileItem> _videoFiles = new ArrayList<FileItem>();
	/**
	 * Loaded by the first call that finds it empty; an empty database result means the next call
	 * queries again.
	 */
	private static TreeSet<String> _videoFormats = new TreeSet<String>();
	/**
	 * Both flags are set by the Refresh methods and cleared after a load, so an empty database
	 * result is not queried again until the next refresh.
	 */
	private static boolean _refreshFolder = true;
	private static boolean _refreshVideo = true;
	/**
	 * Built on first use by getVideoSimpleFormat and never cleared.
	 */
	private static TreeSet<String> _videoSimpleFormats = null;
	/**
	 * Clearing the list and setting the flag must happen together, because getVideoFolder reloads
	 * only when the list is empty and the flag is set.
	 */
	public static void RefreshVideoFolders(){
		_videoFolders.clear();
		_refreshFolder = true;
	}
	public static void RefreshAllVideoFiles(){
		_videoFiles.clear();
		_refreshVideo = true;
	}
	/**
	 * Returns a clone so callers can change the set without altering the cache; a null helper
	 * gives a fresh empty set and caches nothing.
	 */
	public static TreeSet<String> getVideoFormats(){
		if(_videoFormats.size() == 0){
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if(helper == null) return new TreeSet<String>();
			_videoFormats = helper.getVideoFormat();
			helper.close();
		}
		return (TreeSet<String>)_videoFormats.clone();
	}
	
	/**
	 * Fixed lower-case extension list used by the default checks; the same instance is returned on
	 * every call, so callers share it.
	 */
	public static TreeSet<String> getVideoSimpleFormat()
	{
		if(_videoSimpleFormats == null){
			_videoSimpleFormats = new TreeSet<String>();
			_videoSimpleFormats.add("3gp");
			_videoSimpleFormats.add("asf");
			_videoSimpleFormats.add("asx");
			_videoSimpleFormats.add("avi");
			_videoSimpleFormats.add("f4v");
			_videoSimpleFormats.add("flv");
			_videoSimpleFormats.add("m2t");
			_videoSimpleFormats.add("m2ts");
			_videoSimpleFormats.add("hlv");
			_videoSimpleFormats.add("mkv");
			_videoSimpleFormats.add("mov");
			_videoSimpleFormats.add("mp3");
			_videoSimpleFormats.add("mp4");
			_videoSimpleFormats.add("mpeg");
			_videoSimpleFormats.add("mpg");
			_videoSimpleFormats.add("rm");
			_videoSimpleFormats.add("rma");
			_videoSimpleFormats.add("rmvb");
			_videoSimpleFormats.add("ts");
			_videoSimpleFormats.add("vob");
			_videoSimpleFormats.add("wav");
			_videoSimpleFormats.add("webm");
			_videoSimpleFormats.add("wm");
			_videoSimpleFormats.add("wma");
			_videoSimpleFormats.add("wmv");
		}
		return _videoSimpleFormats;
	}
	
	public static boolean isVideo(String filePath){
		return isVideo(filePath,false);
	}
	/**
	 * The extension is lower-cased before lookup, so an upper-case MKV matches mkv;
	 * allSupportFormat selects the database-backed set instead of the fixed list.
	 */
	public static boolean isVideo(String filePath, boolean allSupportFormat){
		String extension = Utility.getExtension(filePath);
		boolean isVideo = false;
		if(extension != null && extension != ""){
			extension = extension.toLowerCase();
			
			if(allSupportFormat) {
				isVideo = getVideoFormats().contains(extension);
			}
			else {
				isVideo = getVideoSimpleFormat().contains(extension);
			}
		}
		return isVideo;
	}
	
	/**
	 * A file counts as audio only when it has a database record with no sample and its media-info
	 * document has an audio node but no video node; a missing helper, record or media info gives
	 * false.
	 */
	public static boolean isAudio(String filePath) {
		boolean isAudio = false;
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if(helper != null)
		{
			FileItem fileItem = helper.getVideoFileByName(filePath);
			helper.close();
			
			if(fileItem != null && (fileItem.Sample == null || fileItem.Sample.equals("")))
			{
				if(fileItem.MediaInfo != null && fileItem.MediaInfo != "")
				{
					Document mediaDocument = Utility.getDocument(fileItem.MediaInfo);
					Node videoNode = Utility.getNode(mediaDocument, "video");
					Node audioNode = Utility.getNode(mediaDocument, "audio");
					if(videoNode == null && audioNode != null)
						isAudio = true;
				}
			}
		}
			
		return isAudio;
	}
	
	/**
	 * Reloads only when the cache is empty and the refresh flag is set, then clears the flag; the
	 * clone lets callers sort or edit the list without touching the cache.
	 */
	public static ArrayList<FileItem> getVideoFolder(){
		if(_videoFolders.size() == 0 && _refreshFolder){
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if(helper == null) return new ArrayList<FileItem>();
			_videoFolders = helper.getVideoFolder();
			helper.close();
			_refreshFolder = false;
		}
		return ((ArrayList<FileItem>)_videoFolders.clone());
	}
	public static ArrayList<FileItem> getAllVideoFiles(){
		if(_videoFiles.size() == 0 && _refreshVideo){
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if(helper == null) return new ArrayList<FileItem>();
			_videoFiles = helper.getVideoFile();
			helper.close();
			_refreshVideo = false;
		}
		return ((ArrayList<FileItem>)_videoFiles.clone());
	}
	
	/**
	 * Shares _videoFiles and _refreshVideo with getAllVideoFiles, so whichever of the two runs
	 * first after a refresh decides whether hidden files are in the cache.
	 */
	public static ArrayList<FileItem> getAllVideoFilesIncludeHiddenFiles(){
		if(_videoFiles.size() == 0 && _refreshVideo){
			DatabaseHelper helper = DatabaseHelper.getInstance();
			if(helper == null) return new ArrayList<FileItem>();
			_videoFiles = helper.getVideoFile(true);
			helper.close();
			_refreshVideo = false;
		}
		return ((ArrayList<FileItem>)_videoFiles.clone());
	}
	
	/**
	 * Keeps cached files whose folder path lies under the given folder, as judged by
	 * FileItem.isSubFolder; null entries are skipped.
	 */
	public static ArrayList<FileItem> getVideoFiles(String folder){
		ArrayList<FileItem> dbFiles = new ArrayList<FileItem>();
		ArrayList<FileItem> files = getAllVideoFiles();
		int count = files.size();
		for(int i = 0; i < count; i++){
			if(files.get(i) != null && FileItem.isSubFolder(folder, files.get(i).getFolderPath()))
				dbFiles.add(files.get(i));
		}
		return dbFiles;
	}
	
	/**
	 * True as soon as any registered folder covers folderPath according to FileItem.isSubFolder.
	 */
	public static boolean isContainsFolder(String folderPath){
		boolean isContains = false;
		ArrayList<FileItem> folders = getVideoFolder();
		for(int j = 0; j < folders.size(); j++){
			if(FileItem.isSubFolder(folders.get(j).FilePath, folderPath))
			{
				isContains = true;
				break;
			}
		}
		return isContains;
	}

	/**
	 * Paths are compared case-insensitively, and null entries or null paths are skipped.
	 */
	public static boolean isContainsVideo(String filePath){
		boolean isContains = false;
		ArrayList<FileItem> files = getAllVideoFiles();
		for(int j = 0; j < files.size(); j++){
			if(files.get(j) != null && files.get(j).FilePath != null && files.get(j).FilePath.equalsIgnoreCase(filePath))
			{
				isContains = true;
				break;
			}
		}
		return isContains;
	}
	
	/**
	 * The list is a shallow clone, so the returned item is the cached object itself.
	 */
	public static FileItem getContainsVideo(String filePath){
		ArrayList<FileItem> files = getAllVideoFiles();
		for(int j = 0; j < files.size(); j++){
			if(files.get(j) != null && files.get(j).FilePath != null && files.get(j).FilePath.equalsIgnoreCase(filePath))
			{
				return files.get(j);
			}
		}
		return null;
	}

	/**
	 * When no registered folder covers the path, the folder's files are scanned from disk and only
	 * those not yet cached are inserted; otherwise its files come from the cache. Either way the
	 * folder's FileCount becomes the number of those files and their sizes are added to FileSize,
	 * e.g. files of 10, 20 and 30 bytes give FileCount 3 and add 60.
	 */
	public static void addVideoFolder(String folderPath){
		FileItem fileItem = FileItem.getFileItem(folderPath);
		if(fileItem != null){
			DatabaseHelper helper = DatabaseHelper.getInstance();
		    if(helper != null){
		    	ArrayList<FileItem> folderFiles;
		    	
		    	int addedCount = 0;
		    	if(!isContainsFolder(folderPath))
		    	{
		    		folderFiles = FileItem.getVideoFiles(folderPath);
		    		ArrayList<FileItem> addVideoFiles = VideoData.getAddedFileItems(folderFiles);
		    		addedCount = addVideoFiles.size();
		    		helper.insertVideoFile(addVideoFiles);
		    	}
		    	else
		    	{
		    		folderFiles = getVideoFiles(folderPath);
		    	}
		    	fileItem.FileCount = folderFiles.size();
		    	for(FileItem file: folderFiles)
		    		fileItem.FileSize += file.FileSize;
		    	// Checks the stored folder rows rather than the cache, so a folder already in the
		    	// database is not inserted twice.
		    	ArrayList<FileItem> videoFolders = helper.getVideoFolder();
		    	if(!isContainsVideoFolder(videoFolders,fileItem))
		    	{
		    		helper.insertVideoFolder(fileItem);
		    	}
		    	helper.close();
		    	
		    	// The cache is appended to directly, even when the database row already existed.
		    	_videoFolders.add(fileItem);
		    	// When nothing new was inserted but the folder has files, only the folder totals
		    	// need recomputing; otherwise the file cache is dropped so the next read sees the
		    	// inserted rows.
		    	if(addedCount == 0 && fileItem.FileCount > 0)
		    		updateVideoFolder();
		    	else
		    		RefreshAllVideoFiles();
		    }
		}
	}

	/**
	 * Compares paths exactly and case-sensitively, unlike the case-insensitive checks elsewhere in
	 * this class.
	 */
	private static boolean isContainsVideoFolder(ArrayList<FileItem> videoFolders, FileItem fileItem) {
		
		boolean isContains = false;
		if(videoFolders == null) return isContains;
		for(int i=0;i<videoFolders.size();i++){
			FileItem fi = videoFolders.get(i);
			if(fi != null && fi.FilePath.equals(fileItem.FilePath))
				isContains = true;
			
		}
		return isContains;
	}

	public static void deleteVideoFolder(String folderPath) {
		// Removes matches from the cache case-insensitively, and decrements i after each removal
		// so the element shifted into that slot is still checked.
		for(int i = 0; i < _videoFolders.size(); i++){
			if(_videoFolders.get(i).FilePath.equalsIgnoreCase(folderPath))
				_videoFolders.remove(i--);
		}
		DatabaseHelper helper = DatabaseHelper.getInstance();
	    if(helper != null){
	    	helper.deleteVideoFolder(folderPath);
	    	
	    	// Once the folder row is gone, stored folders that no registered folder covers any
	    	// more have their file rows cleared.
	    	ArrayList<String> deletedFolders = getDeletedVideoFolder();
	    	if(deletedFolders.size() > 0)
	    	{
	    		int deletedFolderLength = deletedFolders.size();
		    	for(int j=0;j<deletedFolderLength;j++){
		    		helper.clearVideoFile(deletedFolders.get(j));
		    	}
	    	}
	    	
	    	helper.close();
	    	
	    	// Dropping the file cache makes later reads reflect the cleared rows.
	    	RefreshAllVideoFiles();
	    }
	}
	
	/**
	 * Returns cached files that no registered folder covers, testing each file against the folders
	 * with isSubFolder and stopping at the first folder that covers it.
	 */
	public static ArrayList<FileItem> getVideoFileWithoutFolder() {
		ArrayList<FileItem> dbFiles = new ArrayList<FileItem>();
		ArrayList<FileItem> files = getAllVideoFiles();
		ArrayList<FileItem> dbFolders = getVideoFolder();
		for(FileItem file: files)
		{
			boolean isContains = false;
			for(FileItem folder: dbFolders)
			{
				if(FileItem.isSubFolder(folder.FilePath, file.FilePath))
				{
					isContains = true;
					break;
				}
			}
			if(!isContains)
			{
				dbFiles.add(file);
			}
		}
		return dbFiles;
	}

	/**
	 * For each registered folder, sums the positive durations, file count and size of the cached
	 * files under it and takes the first non-empty sample, then writes the folder row when these
	 * differ from the stored values or a duration or sample exists.
	 */
	public static void updateVideoFolder() {
		ArrayList<FileItem> allFiles = VideoData.getAllVideoFiles();
    	// Sorting by name makes the chosen sample come from the first file by name; the list is a
    	// clone, so the cache order is unchanged.
    	Collections.sort(allFiles, FileItem.compareByName);
    	
    	ArrayList<FileItem> folders = VideoData.getVideoFolder();
	    DatabaseHelper helper = DatabaseHelper.getInstance();
	    if(helper!= null){
	    	int folderCount = folders.size();
	    	int allFilesCount = allFiles.size();
	    	boolean refresh = false;
	    	for(int i=0;i<folderCount;i++)
	    	{
	    		FileItem folder = folders.get(i);
	    		if(folder == null) continue;
	    		int duration = 0;
	    		String sample = null;
	    		int count = 0;
	    		long size = 0;
	    		for(int j=0;j<allFilesCount;j++)
	    		{
	    			FileItem file = allFiles.get(j);
	    			if(FileItem.isSubFolder(folder.FilePath, file.FilePath))
	    			{
	    				count +=1;
	    				// Non-positive durations are skipped so that unknown lengths do not lower
	    				// the total.
	    				if(file.Duration > 0)
	    					duration += file.Duration;
	    				size += file.FileSize;
	    				if(sample == null && file.Sample != null && !file.Sample.equals(""))
	    					sample = file.Sample;
	    			}
	    		}
	    		// For example, a folder whose count and size already match is still rewritten when
	    		// any file has a positive duration, but one with no duration, no sample and
	    		// unchanged totals is skipped.
	    		if(duration > 0 || sample != null || count != folder.FileCount || size != folder.FileSize)
	    		{
	    			helper.updateVideoFolder(folder.FilePath, duration, sample, count, size);
	    			refresh = true;
	    		}
	    	}
	    	helper.close();
	    	// Only a database write clears the folder cache, so the next getVideoFolder reloads
	    	// the updated rows.
	    	if(refresh)
	    		VideoData.RefreshVideoFolders();
	    }
	}
	public static ArrayList<FileItem> getRecentVideoFile() {
		ArrayList<FileItem> files;
		DatabaseHelper helper = DatabaseHelper.getInstance();
		if(helper == null) return new ArrayList<FileItem>();
		files = helper.getRecentVideoFile();
		helper.close();
		int count = files.size();
		int recentCount = Setting.getRecentCount();
		// Cuts the list to the first Setting.getRecentCount() entries; e.g. 12 results with a
		// limit of 10 keep indexes 0 to 9.
		if(count > recentCount)
		{
			ArrayList<FileItem> recentFiles = new ArrayList<FileItem>();
			for(int i=0;i<recentCount;i++)
				recentFiles.add(files.get(i));
			return recentFiles;
		}
		return files;
	}
	
	/**
	 * Collects stored folder paths that isContainsFolder does not find under any cached registered
	 * folder.
	 */
	private static ArrayList<String> getDeletedVideoFolder() {
		ArrayList<String> resultList = new ArrayList<String>();
		DatabaseHelper helper = DatabaseHelper.getInstance();
	    if(helper != null){
	    	ArrayList<String> dirItems = helper.getAllVideoFolder();
	    	helper.close();
	    	int dirLength = dirItems.size();
	    	for(int i=0;i<dirLength;i++){
	    		boolean isContain = isContainsFolder(dirItems.get(i));
	    		if(!isContain)
	    			resultList.add(dirItems.get(i));
	    	}
	    }
		return resultList;
	}
	
	/**
	 * Keeps only files whose path is not already in the file cache, using the case-insensitive
	 * isContainsVideo.
	 */
	private static ArrayList<FileItem> getAddedFileItems(ArrayList<FileItem> files) {
		ArrayList<FileItem> resultList = new ArrayList<FileItem>();
		int count = files.size();
		for(int i = 0; i < count; i++)
		{
			if(!isContainsVideo(files.get(i).FilePath))
				resultList.add(files.get(i));
		}
		return resultList;
	}
	
	/**
	 * With folders registered, steps through the cached file list in its stored order and wraps
	 * from the last entry to the first; with none, falls back to the next file by name in the same
	 * directory on disk.
	 */
	public static String getNextVideo(String playUrl) {
		String nextFilePath =null;
		if(playUrl != null && playUrl != ""){
			ArrayList<FileItem> files = VideoData.getAllVideoFiles();
			int count = files.size();
			int j = 0;
			// This search leaves j at the matching index, or at count when the path is not cached.
			for(; j < count && (files.get(j) == null || !playUrl.equals(files.get(j).FilePath)  ); j++);
			
			ArrayList<FileItem> videoFolders = VideoData.getVideoFolder();
			if(videoFolders != null && videoFolders.size() > 0){
				// If playUrl was not found (j equals count), neither branch matches and null is
				// returned.
				if(j < count-1 && files.get(j+1) != null)
					nextFilePath = files.get(j+1).FilePath;
				if(j == count-1 && files.get(0) != null)
					nextFilePath = files.get(0).FilePath;
				
			}else{
				nextFilePath = VideoData.getNextVideoFile(playUrl,1);
			}
		}
		return nextFilePath;
	}
	public static String getPreVideo(String playUrl){
		String preFilePath =null;
		if(playUrl != null && playUrl != ""){
			ArrayList<FileItem> files = VideoData.getAllVideoFiles();
			int count = files.size();
			int j = 0;
			for(; j < count && (files.get(j) == null || !playUrl.equals(files.get(j).FilePath) ) ; j++);
			
			ArrayList<FileItem> videoFolders = VideoData.getVideoFolder();
			if(videoFolders == null || videoFolders.size() <= 0){
				preFilePath = VideoData.getNextVideoFile(playUrl,2);
			}else{
				try{
					// A path that was not found leaves j at count, so this branch returns the last
					// cached file; an empty list returns null.
					if(j > 0 && files.get(j-1) != null)
						preFilePath = files.get(j-1).FilePath;
					else
						if(count > 0 && files.get(count-1) != null)//if no previous item, then goto list last one
							preFilePath = files.get(count-1).FilePath;
				}
				catch (ArrayIndexOutOfBoundsException err)
				{
					err.printStackTrace();
				}
			}
		}
		return preFilePath;
	}
	
	
	/**
	 * Orders files by lower-cased name, so sibling navigation on disk ignores case.
	 */
	public static Comparator<File> compareByName= 
		new Comparator<File>()
		{
		    @Override
		    public int compare(File a, File b) 
		    {
		    	if(a ==null || b == null ) return -1;
		        return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
		    }
	    };
	/**
	 * Lists the directory of playUrl, keeps files whose extension is in the fixed video list,
	 * sorts them by name and returns the neighbour in the direction given by type, wrapping around
	 * at either end; any other type returns null.
	 */
	public static String getNextVideoFile(String playUrl, int type){
		String nextFilePath = null;
		if(playUrl!= null){
			// The folder is everything before the last "/"; a path without one gives null.
			int index = playUrl.lastIndexOf("/");
			String folderUrl = index < 0 ? null : playUrl.substring(0,index);
			if(folderUrl != null){
				File f = new File(folderUrl);
				// listFiles gives null when the path is not a readable directory, which leaves
				// fileList null and the result null.
				File[] fs = f.listFiles();
				ArrayList<File> fileList = null;
				if(fs != null){
					fileList = new ArrayList<File>();
					for(int i=0;i<fs.length;i++){
						if(fs[i] != null)
							if(isVideo(fs[i].getAbsolutePath()))
								fileList.add(fs[i]);
					}
				}
				
				if( fileList != null){
					Collections.sort(fileList, compareByName);
					int count = fileList.size();
					int j = 0;
					// Matching uses getAbsolutePath, so playUrl must be in that same form to be
					// found; otherwise j ends at count, type 1 returns null and type 2 returns the
					// last file.
					for(; j < count && (fileList.get(j) == null || !playUrl.equals(fileList.get(j).getAbsolutePath()) ); j++);
					// 1: next file, 2: previous file
					if(type == 1){
						if(j < count-1 && fileList.get(j+1) != null)
							nextFilePath = fileList.get(j+1).getAbsolutePath();
						if(j == count-1 && fileList.get(0) != null)
							nextFilePath = fileList.get(0).getAbsolutePath();
					}else if(type == 2){
						if(j > 0 && fileList.get(j-1) != null)
							nextFilePath = fileList.get(j-1).getAbsolutePath();
						else
							if(count > 0 && fileList.get(count-1) != null)//if no previous item, then goto list last one
								nextFilePath = fileList.get(count-1).getAbsolutePath();
					}
				}
			}
			
		}
		return nextFilePath;
	}

}
