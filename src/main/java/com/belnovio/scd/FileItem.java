/*
 * Serializable record of a file or folder with media details, plus static helpers that scan the
 * file system and sort entries. Instances are filled through public fields, by the folder listing
 * in the explorer or by getFileItem and getVideoFiles, which set Duration to -1. Getter methods
 * turn those fields into display text: sizes, dates, times and name parts. Comparators order items
 * by name, extension or numeric field, and compare orders plain Files with folders first, then
 * video files, then other files.
 */
package com.belnovio.scd;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.w3c.dom.Document;

public class FileItem implements Serializable
{
	private static final long serialVersionUID = 1;
	public String getDuration() {
		// Duration is in milliseconds and is passed to Utility.getTimeString in seconds; the -1
		// set by the factory methods gives "".
		return Duration <= 0 ? "" : Utility.getTimeString(Duration / 1000);
	}
	
	public String getSize() {
		// Anything under 1024 bytes, including 0, shows "1K". 5,000,000 bytes gives
		// 5000000/1024/1024 = 4 in long division, so "4M"; 3,000,000,000 bytes gives 2.79, which
		// "#.#" rounds to "2.8G".
		DecimalFormat df = new DecimalFormat( "#.#"); 
		return FileSize < 1024
				? "1K" : FileSize < 1048576
				? (int)(FileSize / 1024) + "K" : FileSize < 1073741824
				? (int)(FileSize / 1024 / 1024) + "M"
				: df.format(FileSize / 1024.0 / 1024.0 / 1024.0) + "G";
	}

	public String getDate() {
		String date = "";
		// A modified time of 0 or less yields "", otherwise the date in the default time zone,
		// e.g. "2013-05-07" style.
		if (ModifiedDate > 0) {
			Date d = new Date(ModifiedDate);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
			date = format.format(d);
		}
		return date;
	}
	
	public String getFileCount(){
		// FileCount followed by a fixed literal suffix.
		return FileCount + "\ufffd\ufffd\ufffd\ufffd\u01b5\ufffd\u013c\ufffd"; 
	}
	
	public String getPosition() {
		// Empty unless both position and duration are positive; the position is in milliseconds,
		// like Duration.
		return (PlayPosition > 0 && Duration > 0) ? Utility.getTimeString(PlayPosition / 1000) : "";
	}
	
	public String getFileName() {
		String path = FilePath;
		// Text after the last '/', or the whole path when it has none, since lastIndexOf returns
		// -1 and -1 + 1 is 0.
		return path.substring(path.lastIndexOf("/") + 1);
	}
	
	public String getFolderPath() {
		if (IsDirectory) return FilePath;
		String path = FilePath.substring(0, FilePath.lastIndexOf("/"));
		// A file directly under root, e.g. "/a.mp4", leaves "", which becomes "/".
		if (path.equals("")) path = "/";
		return path;
	}
	
	public String getExt() {
		String filename = getFileName();
		// Text after the last '.', e.g. "clip.MP4" gives "MP4"; a name without a dot is returned
		// whole.
		return filename.substring(filename.lastIndexOf(".") + 1);
	}
	
	public int getDefaultIcon() {
		// Folders get the folder icon; files get the video icon when VideoData.isVideo accepts the
		// path, and the generic file icon otherwise.
		return IsDirectory ? R.drawable.folder_default : (VideoData.isVideo(FilePath) ? R.drawable.video_default : R.drawable.file);
	}
	
	public boolean isAudio() {
		Document xmlDoc = Utility.getDocument(MediaInfo);
		// Audio only when the MediaInfo document has an "audio" node but no "video" node.
		return Utility.getNode(xmlDoc, "video") == null && Utility.getNode(xmlDoc, "audio") != null;
	}
	
	public String subtitle;
	public String MediaInfo;
	public String Sample;
	public int Duration;
	public int PlayPosition;
	public int Decode;
	public int Id;
	public String FilePath;
	public boolean IsDirectory;
	public long FileSize;
	public long ModifiedDate;
	public int FileCount;
	
	public static Comparator<File> compareFile = new Comparator<File>() {
		public int compare(File object1, File object2) {
			return FileItem.compare(object1, object2);
		}
	};

    public static Comparator<FileItem> compareByName = new Comparator<FileItem>() {
		public int compare(FileItem file1, FileItem file2) {
			if (file1 == null || file2 == null || file1.getFileName() == null || file2.getFileName() == null) return -1;
			// Case-insensitive comparison of the part after the last '/'.
			return file1.getFileName().toLowerCase().compareTo(file2.getFileName().toLowerCase());
		}
	};
	
	public static Comparator<FileItem> compareByDuration = new Comparator<FileItem>() {
		public int compare(FileItem file1, FileItem file2) {
			// Ascending by Duration, so the -1 of unprobed items sorts first.
			return  file1.Duration > file2.Duration ? 1 : (file1.Duration < file2.Duration ? -1 : 0);
		}
	};
	
	public static Comparator<FileItem> compareBySize = new Comparator<FileItem>() {
		public int compare(FileItem file1, FileItem file2) {
			return  file1.FileSize > file2.FileSize ? 1 : (file1.FileSize < file2.FileSize ? -1 : 0);
		}
	};
	
	public static Comparator<FileItem> compareByCount = new Comparator<FileItem>() {
		public int compare(FileItem file1, FileItem file2) {
			return  file1.FileCount > file2.FileCount ? 1 : (file1.FileCount < file2.FileCount ? -1 : 0);
		}
	};
	
	public static Comparator<FileItem> compareByExt = new Comparator<FileItem>() {
		public int compare(FileItem file1, FileItem file2) {
			return file1.getExt().toLowerCase().compareTo(file2.getExt().toLowerCase());
		}
	};
	
	/**
	 * Sorts the caller's array in place through a temporary list, using compare.
	 */
	public static void sort(File[] files){
		ArrayList<File> list = new ArrayList<File>();
		for (File f : files) {
			list.add(f);
		}
		Collections.sort(list, compareFile);
		for (int i = 0; i < list.size(); i++) {
			files[i] = list.get(i);
		}
	}

	/**
	 * Collects video files depth first, listing each folder's matches before those of its
	 * subfolders. Any folder for which IsMoliFolder is true, and therefore its whole subtree,
	 * gives nothing.
	 */
	public static ArrayList<FileItem> getVideoFiles(String folder) {
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		File file = new File(folder);
		if (!file.exists()) return files;
		if (IsMoliFolder(folder)) return files;
		VideoFileFilter fileFilter = new VideoFileFilter();
		File[] fileList = file.listFiles(fileFilter);
		FileItem fileItem;
		if(fileList != null && fileList.length > 0){
			for(int i = 0; i < fileList.length; i++){
				fileItem = new FileItem();
				fileItem.FilePath = fileList[i].getAbsolutePath();
				fileItem.IsDirectory = fileList[i].isDirectory();
				try {
					// A failed length read leaves FileSize at 0 and the item is still added.
					fileItem.FileSize = fileList[i].length();
				}
				catch (SecurityException exception){
					exception.printStackTrace();
				}
				fileItem.Duration = -1;
				files.add(fileItem);
			}
		}
		//Search child directory
		File[] fileDirectoryList = file.listFiles(new FileFilter(){	
			@Override
			public boolean accept(File pathname) {
					
				return pathname.isDirectory();
			}		
		});
		if(fileDirectoryList != null){
			for(int i=0;i<fileDirectoryList.length;i++){
				files.addAll(getVideoFiles(fileDirectoryList[i].getAbsolutePath()));
			}
		}
		return files;
	}
	
	public static boolean IsMoliFolder(String folder) {
		if (Utility.stringIsEmpty(folder)) return false;
		// A trailing '/' is added so the fixed prefix matches the folder itself as well as every
		// path inside it.
		if (!folder.endsWith("/")) folder += "/";
		String moliPath = "/mnt/sdcard/MoliVideo/";
		return folder.startsWith(moliPath);
	}
	
	/**
	 * Same recursive scan as getVideoFiles but returns only absolute paths and does not skip any
	 * folder.
	 */
	public static ArrayList<String> getVideoFileNames(String folder) {
		ArrayList<String> filenames = new ArrayList<String>();
		File file = new File(folder);
		if (!file.exists()) return filenames;
		VideoFileFilter fileFilter = new VideoFileFilter();
		File[] fileList = file.listFiles(fileFilter);
		
		if(fileList != null && fileList.length > 0){
			for(int i = 0; i < fileList.length; i++){				
				filenames.add(fileList[i].getAbsolutePath());
			}
		}
		//Search child directory
		File[] fileDirectoryList = file.listFiles(new FileFilter(){	
			@Override
			public boolean accept(File pathname) {					
				return pathname.isDirectory();
			}		
		});
		if(fileDirectoryList != null){
			for(int i=0;i<fileDirectoryList.length;i++){
				filenames.addAll(getVideoFileNames(fileDirectoryList[i].getAbsolutePath()));
			}
		}
		return filenames;
	}
	
	/**
	 * Returns null for a null or nonexistent path; folders get size and count 0, and files get
	 * their length.
	 */
	public static FileItem getFileItem(String filePath) {
		if (filePath == null) return null;
		FileItem fileItem = null;	
		File file = new File(filePath);
		if(file.exists()) {
			fileItem = new FileItem();	
			fileItem.FilePath = file.getAbsolutePath();
			fileItem.IsDirectory = file.isDirectory();					
			fileItem.Duration = -1;
			if (fileItem.IsDirectory) {
				fileItem.FileSize = 0;
				fileItem.FileCount = 0;
			}
			else {
				try {
					fileItem.FileSize = file.length();
				}
				catch (SecurityException exception){
					exception.printStackTrace();
				}
			}
		}
		return fileItem;
	}
	
	/**
	 * Index of the first item whose path matches ignoring case, or -1.
	 */
	public static int getIndex(ArrayList<FileItem> items, String file){
		int count = items.size();
		for(int i = 0; i < count; i++){
			if(items.get(i).FilePath.equalsIgnoreCase(file)){
				return i;
			}
		}
		
		return -1;
	}
	
	public static boolean isSubFolder(String pFolder, String sFolder) {
		// Trailing slashes stop partial-name matches: "/a/bc" is not under "/a/b" because "/a/bc/"
		// does not start with "/a/b/". A folder also counts as its own subfolder.
		if (!pFolder.endsWith("/")) pFolder += "/";
		if (!sFolder.endsWith("/")) sFolder += "/";
		return sFolder.startsWith(pFolder);
	}
	
	/**
	 * True on the first non-hidden subfolder found; an unreadable or empty folder gives false.
	 */
	public static boolean hasFolderChilds(String folderName) {
		File folder = new File(folderName);
		File[] childFolders = folder.listFiles();
		if(childFolders != null && childFolders.length != 0){
			for(int i=0;i<childFolders.length;i++){
				if(childFolders[i].isDirectory()){
					//Remove hidden directory
					if(childFolders[i].isHidden()){
						continue;
					}
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isRoot(String folder) {
		if (folder == null || folder.equals("")) return true;
		if (folder.equalsIgnoreCase("/")) return true;
		return false;
	}
	
	public static String getParentFolder(String folder) {
		// Null, "" and "/" all map to "/"; other paths use File.getParent, e.g. "/mnt/sdcard"
		// gives "/mnt".
		if (isRoot(folder)) return "/";
		File folderFile = new File(folder);
		return folderFile.getParent();
	}

	public static int compare(File file1, File file2) {
		// Starts at -1, so every branch that does not assign keeps file1 first. Folders precede
		// files, and two folders compare by lowercase name. Between files, a video file precedes a
		// non-video one, and two files of the same kind compare by lowercase name.
		int result = -1;
		if (file1.isDirectory() && !file2.isDirectory());
		else if (file2.isDirectory() && !file1.isDirectory())
			result = 1;
		else if (file1.isDirectory() && file2.isDirectory())
			result = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
		else {
			boolean isV1 = VideoData.isVideo(file1.getAbsolutePath());
			boolean isV2 = VideoData.isVideo(file2.getAbsolutePath());
			if (!isV1 || isV2) {	
				if (isV2 && !isV1) result = 1;
				else result = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
			}
		}
		return result;
	}
}
