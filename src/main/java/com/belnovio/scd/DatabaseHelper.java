/*
 * Keeps a video player's library in an SQLite database: a config key/value table, scanned video
 * files, recently played files with their subtitle and decode choices, per-folder summaries and
 * known file extensions. DatabaseHelper builds the version-9 schema on create and replays
 * per-version steps on upgrade. Each public method opens the database, runs one of the SQL strings
 * held in the CMD_ fields with bound arguments, and closes it again, so no connection is kept
 * between calls. Lookups that build FileItems from VideoFile or RecentVideoFile rows go through
 * getVideoFileFromDatabase, which, except for the lookup by name, drops small files and rows whose
 * Id was negated after a media-info failure. updateVideoPlayPosition and updateVideoMediaInfo
 * write RecentVideoFile first, then VideoFile, then ask VideoData to refresh.
 */
package com.belnovio.scd;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.TreeSet;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mreliplayer.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
     * onUpgrade run each new step, so a new schema change needs both a bump here and a matching
     * case in upgrade.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * Builds a new helper on every call rather than reusing one, and returns null after logging
     * when no MReliPlayerActivity instance is current, because the constructor reads that
     * activity's application context.
     */
    public static DatabaseHelper getInstance() {
        if (MReliPlayerActivity.getCurrentInstance() == null) {
			Utility.LogD("event", "instance is null");
            return null;
        }
        return new DatabaseHelper();
    }

    /**
     * Package-private; any caller other than getInstance must make sure an activity instance is
     * current, or calling getApplicationContext on null throws here.
     */
    DatabaseHelper() {
        super(MReliPlayerActivity.getCurrentInstance().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a new database file and creates the full current schema, already holding the
     * Subtitle and Decode columns that upgrade steps 7 and 8 add, so a fresh install at version 9
     * never runs upgrade. FileSize is declared TEXTS, which SQLite gives text affinity, so sizes
     * are stored as text and read back through getLong or a CAST.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tables
        db.execSQL("create table Config ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[Name] TEXT NOT NULL,[Value] TEXT NULL )");
        db.execSQL("create table VideoFile ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[FileName] TEXT NOT NULL, " +
        		"[FolderPath] TEXT NOT NULL, [Duration] INTEGER NULL,[FileSize] TEXTS NOT NULL,[Sample] TEXT NULL,[PlayPosition] INTEGER NULL, " +
        		"[MediaInfo] TEXT NULL )");
        db.execSQL("create table VideoFormat ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[Ext] TEXT NOT NULL)");
        // RecentVideoFile copies a VideoFile row without FolderPath, plus the Subtitle and Decode
        // chosen at play time; its AUTOINCREMENT Id grows with each insert, which
        // CMD_GetRecentVideoFile uses to list the newest entry first.
        db.execSQL("create table RecentVideoFile ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[FileName] TEXT NOT NULL," +
        		"[Duration] INTEGER NULL,[FileSize] TEXTS NOT NULL,[Sample] TEXT NULL,[PlayPosition] INTEGER NULL , [MediaInfo] TEXT NULL, " +
        		"[Subtitle] TEXT NULL ,[Decode] INTEGER NULL)");
        // VideoFolder keeps one summary row per folder, with the folder path held in FileName
        // rather than a FolderPath column, which changeSDPathInDB and CMD_DeleteVideoFolder rely
        // on.
        db.execSQL("create table VideoFolder ([Id] INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,[FileName] TEXT NOT NULL," +
        		"[FileCount] INTEGER NOT NULL,[Duration] INTEGER NULL,[FileSize] TEXTS NOT NULL,[Sample] TEXT NULL )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The first-time-use flag is set on every upgrade, before any step runs.
    	Setting.setFristTimeUse(true);
        if (newVersion > oldVersion) {
            // Applies each version after oldVersion in order, so going from 6 to 9 calls upgrade
            // with 7, 8 and 9.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                upgrade(db, i);
            }
        }
    }

    // applies the schema changes introduced by a single database version
    private void upgrade(SQLiteDatabase db, int version) {
    	// Versions with no case, such as anything up to 6, change nothing. Steps 7 and 8 add the
    	// same columns that onCreate declares, so the two must stay in step; step 9 only resets
    	// the stored media-info start id in Setting and touches no table.
    	switch(version) {
    	case 7:
    		db.execSQL("alter table RecentVideoFile add column Subtitle TEXT NULL");
    		break;
    	case 8:
    		db.execSQL("alter table RecentVideoFile add column Decode INTEGER NULL");
    		break;
    	case 9:
    		Setting.setMediaInfoStartId(0);
    		break;
    	}
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

	/**
	 * Returns the Value of the first Config row with this Name, or null when no row matches or the
	 * query throws SQLException. The name is bound through String.valueOf, so a null name is
	 * looked up as the text "null".
	 */
	public String getConfig(String name)
	{
		Cursor cursor = null;
		String result = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "select Value from Config where Name=?";
			cursor = db.rawQuery(sql , new String[]{String.valueOf(name)});
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			cursor.close();
			db.close();
		}
		catch (SQLException ex) {
		}
		return result;
	}

	/**
	 * Runs the same query as getConfig but only reports whether a row exists, so a row holding a
	 * NULL value still counts as present.
	 */
	public boolean configExists(String name)
	{
		Cursor cursor = null;
		boolean result = false;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "select Value from Config where Name=?";
			cursor = db.rawQuery(sql , new String[]{String.valueOf(name)});
			if (cursor.moveToFirst()) {
				result = true;
			}
			cursor.close();
			db.close();
		}
		catch (SQLException ex) {
		}
		return result;
	}

	/**
	 * Chooses update or insert by first calling configExists, which opens and closes its own
	 * connection, then writes through a second one; SQLite matches the lowercase column names
	 * case-insensitively. Both values pass through String.valueOf, so a null value is stored as
	 * the text "null" rather than SQL NULL. Returns false only when the write throws SQLException.
	 */
	public boolean setConfig(String name, String value)
	{
		try {
			String sql;
			Object[] args;
			if (configExists(name)) {
				sql = "update Config set value=? where name=?";
				args = new Object[]{String.valueOf(value), String.valueOf(name)};
			}
			else {
				sql = "insert into Config (name,value) values (?,?)";
				args = new Object[]{String.valueOf(name), String.valueOf(value)};
			}
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql, args);
			db.close();
			return true;
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds one VideoFile row per item in list order on a single connection, with Sample and
	 * MediaInfo null and PlayPosition 0 from CMD_InsertVideoFile. No duplicate check is made. Rows
	 * are written one at a time without a transaction, so an exception partway leaves the earlier
	 * rows in place and returns false.
	 */
	public boolean insertVideoFile(ArrayList<FileItem> videoItems)
	{
		try {
			SQLiteDatabase db = getWritableDatabase();
			int count = videoItems.size();
			for(int i = 0; i < count; i++)
			{
				FileItem item = videoItems.get(i);
				db.execSQL(CMD_InsertVideoFile, new Object[]{item.FilePath, item.getFolderPath(), item.FileSize, item.Duration, null, null});
			}
			db.close();
			return true;
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes only the VideoFile row for this exact path; a RecentVideoFile row with the same path
	 * stays.
	 */
	public boolean deleteVideoFile(String filePath)
	{
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(CMD_DeleteVideoFile, new Object[]{filePath});
			db.close();
			return true;
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public ArrayList<FileItem> getVideoFile() {
		// Visible rows only: positive Id and at least 102400 bytes.
		return getVideoFile(false);
	}

	/**
	 * getAll also returns the negative-Id rows. Under-100K rows are still dropped in
	 * getVideoFileFromDatabase.
	 */
	public ArrayList<FileItem> getVideoFile(boolean getAll)
	{
		String sql = getAll ? CMD_GetVideoFileIncludeHiddenFiles : CMD_GetVideoFile;
		return getVideoFileFromDatabase(sql, null);
	}

	/**
	 * Lists each distinct FolderPath in VideoFile by reading the table directly, so folders whose
	 * only rows have negative Ids or small sizes still appear. Returns an empty list on
	 * SQLException.
	 */
	public ArrayList<String> getAllVideoFolder() {
	    ArrayList<String> dirItems = new ArrayList<String>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(CMD_GetAllVideoFolder, null);
            while (cursor.moveToNext()) {
                dirItems.add(cursor.getString(cursor.getColumnIndex("FolderPath")));
            }
            cursor.close();
            db.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return dirItems;
    }

    /**
     * Returns the first matching row, whatever its Id or size, or null; Decode and Subtitle are
     * not filled, because the query does not select them.
     */
    public FileItem getVideoFileByName(String filePath) {
        // The same path is bound twice, once for each side of the union.
        ArrayList<FileItem> fileItems = getVideoFileFromDatabase(CMD_GetVideoFileByName,
                new String[] { String.valueOf(filePath), String.valueOf(filePath) });

        return fileItems == null || fileItems.size() <= 0 ? null : fileItems.get(0);
    }

    public FileItem getVideoFileById(int fileId) {
        // Because this lookup goes through the shared filter, an Id that is negative or belongs to
        // a file under 100K yields null even when the row exists.
        ArrayList<FileItem> fileItems = getVideoFileFromDatabase(CMD_GetVideoFileById,
                new String[] { String.valueOf(fileId) });

        return fileItems == null || fileItems.size() <= 0 ? null : fileItems.get(0);
    }

    public FileItem getVideoFileBySub(String filePath) {
        // Reads the RecentVideoFile row with select *, so unlike the lookup by name the result
        // carries Subtitle and Decode; a recent row under 100K still yields null.
        ArrayList<FileItem> fileItems = getVideoFileFromDatabase(CMD_GetRecentVideoFileSub,
                new String[] { String.valueOf(filePath) });

        return fileItems == null || fileItems.size() <= 0 ? null : fileItems.get(0);
    }


    // command : CMD_GetVideoFileByStartId

    public FileItem getVideoFileByStartId(int startId) {
        // Example: with qualifying Ids 3, 7 and 12, a startId of 7 returns the row with Id 12, and
        // a startId of 12 returns null.
        ArrayList<FileItem> fileItems = getVideoFileFromDatabase(CMD_GetVideoFileByStartId,
                new String[] { String.valueOf(startId) });

        return fileItems == null || fileItems.size() <= 0 ? null : fileItems.get(0);
    }

    /**
     * Maps each row the filter keeps into a FileItem with IsDirectory false and returns them in
     * query order; on SQLException it returns whatever items were collected before the failure.
     * Columns are found by name, so a query must select FileName, FileSize, Duration,
     * PlayPosition, Sample, MediaInfo and Id, while Decode and Subtitle are optional.
     */
    private ArrayList<FileItem>  getVideoFileFromDatabase(String command, String[] args) {
        Cursor cursor = null;
        ArrayList<FileItem> videoItems = new ArrayList<FileItem>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(command, args);
            if(cursor!=null) {
	            while (cursor.moveToNext()) {
					FileItem item = new FileItem();
					item.FilePath = cursor.getString(cursor.getColumnIndex("FileName"));
					// FileSize comes from a text-affinity column; getLong converts the stored text
					// to a number.
					item.FileSize = cursor.getLong(cursor.getColumnIndex("FileSize"));
					item.Duration = cursor.getInt(cursor.getColumnIndex("Duration"));
					// A NULL PlayPosition, as left by clearVideoPlayHistory, reads back as 0.
					item.PlayPosition = cursor.getInt(cursor.getColumnIndex("PlayPosition"));
					item.Sample = cursor.getString(cursor.getColumnIndex("Sample"));
					item.MediaInfo = cursor.getString(cursor.getColumnIndex("MediaInfo"));
					item.Id = cursor.getInt(cursor.getColumnIndex("Id"));
					// Except for the lookup by name, rows under 102400 bytes (100 * 1024) are
					// dropped here, and so are rows with a negative Id (media info failed) unless
					// the query is CMD_GetVideoFileIncludeHiddenFiles. The skip happens before
					// Decode and Subtitle are read.
					if (!command.equals(CMD_GetVideoFileByName) && ((item.Id < 0 && !command.equals(CMD_GetVideoFileIncludeHiddenFiles)) || item.FileSize < (100 * 1024))) continue; // skip files whose media info failed, and files under 100K
					// getColumnIndex returns -1 when the query did not select the column, as with
					// VideoFile rows and the lookups by Id and by name, so the field keeps its
					// default.
					if (cursor.getColumnIndex("Decode") > -1)
						item.Decode = cursor.getInt(cursor.getColumnIndex("Decode"));
					if (cursor.getColumnIndex("Subtitle") > -1)
						item.subtitle = cursor.getString(cursor.getColumnIndex("Subtitle"));
					item.IsDirectory = false;
					videoItems.add(item);
				}
				cursor.close();
				db.close();
	        }
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return videoItems;
    }

    // command : CMD_ClearVideoFile

    public boolean clearVideoFile(String folderPath)
    {
        // Deletes a folder's VideoFile rows except those whose path is also in RecentVideoFile, so
        // recent entries keep their backing rows for later lookups by name.
        try {
            SQLiteDatabase db = getReadableDatabase();
            db.execSQL(CMD_ClearVideoFile, new Object[]{folderPath});
            db.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return true;
    }

	// command : CMD_UpdateVideoFilePlayPosition

	public boolean updateVideoPlayPosition(String filePath, int playPosition) {
	    // A position of 0 is stored as -1, which differs from the 0 written at insert and the NULL
	    // set by clearVideoPlayHistory; 1500 is stored unchanged. RecentVideoFile is updated first
	    // and its result ignored, so it may change even when the VideoFile write then fails;
	    // VideoData refreshes only after that write succeeds.
	    if (playPosition == 0) playPosition = -1;
	    updateRecentVideoPlayPosition(filePath, playPosition);
		try{
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(CMD_UpdateVideoFilePlayPosition, new Object[]{playPosition, filePath});
			db.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		VideoData.RefreshAllVideoFiles();
		return true;
	}

	// command : CMD_UpdateVideoFileMediaInfo

	public boolean updateVideoMediaInfo(String filePath, int duration, String sample, String mediaInfo) {
	    // Same order as updateVideoPlayPosition: the recent row is updated first with its result
	    // ignored, then the VideoFile row, then VideoData refreshes on success.
	    updateRecentVideoMediaInfo(filePath, duration, sample, mediaInfo);
		try{
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(CMD_UpdateVideoFileMediaInfo, new Object[]{duration, sample, mediaInfo, filePath});
			db.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		VideoData.RefreshAllVideoFiles();
		return true;
	}

	// command : CMD_UpdateVideoFileMediaInfoFailed

	public boolean updateVideoMediaInfoFailed(int fileId) {
	    // CMD_UpdateVideoFileMediaInfoFailed negates the Id, so Id 42 becomes -42 and drops out of
	    // every Id>0 query, and the RecentVideoFile row is deleted by path. The row is found
	    // through getVideoFileById, which applies the shared filter, so a negative Id or a file
	    // under 100K yields null; then nothing is written, yet VideoData still refreshes and true
	    // is returned.
	    try {
            FileItem item = getVideoFileById(fileId);
            if (item != null) {
                SQLiteDatabase db = getWritableDatabase();
        	    String sql = CMD_UpdateVideoFileMediaInfoFailed;
                db.execSQL(sql, new Object[]{fileId});

                sql = CMD_DeleteRecentVideoFile;
                db.execSQL(sql, new Object[]{item.FilePath});

                db.close();
	        }
	    }
	    catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        VideoData.RefreshAllVideoFiles();
        return true;
    }

    //command : CMD_ClearVideoFileHistory

	public boolean clearVideoPlayHistory()
	{
        // Sets PlayPosition to NULL on every VideoFile row; RecentVideoFile positions are left as
        // they are.
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(CMD_ClearVideoFileHistory);
            db.close();
            return true;
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
	}

	// command : CMD_InsertVideoFolder

	public boolean insertVideoFolder(FileItem item) {
	    // Writes a new summary row with Sample null; there is no existence check, so calling it
	    // twice for one path leaves two rows.
	    try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(CMD_InsertVideoFolder, new Object[]{item.FilePath, item.FileSize, item.Duration, item.FileCount, null});
            db.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // command : CMD_UpdateVideoFolder
    public boolean updateVideoFolder(String folderPath, int duration, String sample, int count, long fileSize)
    {
        // Argument order must match CMD_UpdateVideoFolder: duration, sample, count, size, then the
        // path matched against FileName. A path with no row changes nothing and still returns
        // true.
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(CMD_UpdateVideoFolder, new Object[]{duration, sample, count, fileSize, folderPath});
            db.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // command : CMD_DeleteVideoFolder

    public boolean deleteVideoFolder(String folderPath)
    {
        // Removes the summary row only; the folder's VideoFile rows stay.
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(CMD_DeleteVideoFolder, new Object[]{folderPath});
            db.close();
            return true;
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }

	// command : CMD_GetVideoFolder

	public ArrayList<FileItem> getVideoFolder()
	{
		// Unlike the file lookups there is no size or Id filter here, and each item is marked
		// IsDirectory.
		Cursor cursor = null;
		ArrayList<FileItem> folderItems = new ArrayList<FileItem>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(CMD_GetVideoFolder, null);
			while (cursor.moveToNext()) {
				FileItem item = new FileItem();
				folderItems.add(item);
				item.FilePath = cursor.getString(cursor.getColumnIndex("FileName"));
				item.FileSize = cursor.getLong(cursor.getColumnIndex("FileSize"));
				item.FileCount = cursor.getInt(cursor.getColumnIndex("FileCount"));
				item.Duration = cursor.getInt(cursor.getColumnIndex("Duration"));
				item.Sample = cursor.getString(cursor.getColumnIndex("Sample"));
				item.IsDirectory = true;
			}
			cursor.close();
			db.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		return folderItems;
	}

	// command : CMD_ClearVideoFolder

	public boolean clearVideoFolder()
	{
		try {
			// Empties VideoFolder; VideoFile rows are untouched.
			SQLiteDatabase db = getReadableDatabase();
			db.execSQL(CMD_ClearVideoFolder);
			db.close();
			return true;
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

    // command : CMD_InsertRecentVideoFile

    public boolean insertRecentVideoFile(String filePath, String subtitle, int decode)
    {
        // Looks the path up in both tables with the unfiltered name query. When neither has it,
        // FileItem.getFileItem builds the item from the path and it is also added to VideoFile, so
        // the recent entry has a backing row; if that too gives null, nothing is written and false
        // is returned.
        FileItem item = getVideoFileByName(filePath);
        boolean recentExists = true;
        if (item == null) {
            item = FileItem.getFileItem(filePath);
            recentExists = false;
        }
        if (item == null) {
            return false;
        }
        // An existing recent row for the path is deleted before the insert, so replaying a file
        // moves it to the top of getRecentVideoFile, which lists by Id descending. recentExists is
        // also true when only VideoFile had the path; the delete then matches no row.
        if (recentExists) {
            deleteRecentVideoFile(filePath);
        }
        else {
            ArrayList<FileItem> newItems = new ArrayList<FileItem>();
            newItems.add(item);
            insertVideoFile(newItems);
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Copies size, duration, sample, media info and play position from the found item,
            // plus the subtitle and decode passed in.
            db.execSQL(CMD_InsertRecentVideoFile, new Object[] {
                    item.FilePath, item.FileSize, item.Duration, item.Sample, item.MediaInfo, item.PlayPosition, subtitle, decode });
            db.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // command : CMD_DeleteRecentVideoFile

    public boolean deleteRecentVideoFile(String filePath)
    {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(CMD_DeleteRecentVideoFile, new Object[]{filePath});
            db.close();
            return true;
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }

	// command : CMD_GetRecentVideoFile

	public ArrayList<FileItem> getRecentVideoFile()
	{
		// Lists newest first by Id; rows under 100K are dropped by the shared filter, and Subtitle
		// and Decode are filled because select * includes them.
		return getVideoFileFromDatabase(CMD_GetRecentVideoFile, null);
	}

	// command : CMD_ClearRecentVideoFile

	public boolean clearRecentVideoFile()
	{
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Empties the recent list; AUTOINCREMENT keeps new Ids above any used before, so
			// ordering by Id stays newest first.
			db.execSQL(CMD_ClearRecentVideoFile);
			db.close();
			return true;
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	// command : CMD_UpdateRecentVideoFilePlayPosition

	public boolean updateRecentVideoPlayPosition(String filePath, int playPosition) {
        // Stores the position as given; the 0-to--1 mapping happens only in
        // updateVideoPlayPosition, so a direct call writes 0 unchanged.
        try{
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(CMD_UpdateRecentVideoFilePlayPosition, new Object[]{playPosition, filePath});
            db.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // command : CMD_UpdateRecentVideoFileMediaInfo

    public boolean updateRecentVideoMediaInfo(String filePath, int duration, String sample, String mediaInfo)
    {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(CMD_UpdateRecentVideoFileMediaInfo, new Object[]{duration, sample, mediaInfo, filePath});
            db.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    // swaps the /mnt/sdcard and /mnt/sdcard2 prefixes in stored paths via a temporary prefix
    public boolean changeSDPathInDB()
    {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String sql;
            // The LIKE patterns include the trailing slash, so '/mnt/sdcard/%' does not match
            // '/mnt/sdcard2/x', and %% becomes a literal % after String.format. The exact-match
            // templates catch a FolderPath or folder FileName equal to the bare prefix.
            // RecentVideoFile has no FolderPath column, so it gets only the FileName template.
            String[] templates = {
                    "update VideoFile set FileName=replace(FileName, '%1$s/', '%2$s/') where FileName like '%1$s/%%'",
                    "update VideoFile set FolderPath=replace(FolderPath, '%1$s/', '%2$s/') where FolderPath like '%1$s/%%'",
                    "update VideoFile set FolderPath=replace(FolderPath, '%1$s', '%2$s') where FolderPath='%1$s'",
                    "update RecentVideoFile set FileName=replace(FileName, '%1$s/', '%2$s/') where FileName like '%1$s/%%'",
                    "update VideoFolder set FileName=replace(FileName, '%1$s/', '%2$s/') where FileName like '%1$s/%%'",
                    "update VideoFolder set FileName=replace(FileName, '%1$s', '%2$s') where FileName='%1$s'",
            };
            // A direct rename in one pass would merge both prefixes, so three passes go through a
            // temporary one. Example: '/mnt/sdcard/a.mp4' becomes '/mnt/sdcard_tmp_moli/a.mp4'
            // here and '/mnt/sdcard2/a.mp4' in the last pass, while '/mnt/sdcard2/b.mp4' becomes
            // '/mnt/sdcard/b.mp4' in the second.
            for (String s : templates) {
                sql = String.format(s, "/mnt/sdcard", "/mnt/sdcard_tmp_moli");
                db.execSQL(sql);
            }
            for (String s : templates) {
                sql = String.format(s, "/mnt/sdcard2", "/mnt/sdcard");
                db.execSQL(sql);
            }
            for (String s : templates) {
                sql = String.format(s, "/mnt/sdcard_tmp_moli", "/mnt/sdcard2");
                db.execSQL(sql);
            }
            db.close();
            return true;
        }
        catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

	// command : CMD_GetAllSamples

	public ArrayList<String> getAllSamples()
	{
        // UNION removes samples that repeat within or across the two tables; null and empty values
        // are skipped, and rows of every Id and size are read.
        ArrayList<String> results = new ArrayList<String>();
        try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.rawQuery(CMD_GetAllSamples, null);
			while (cursor.moveToNext()) {
			    String sample = cursor.getString(0);
			    if (sample != null && !sample.isEmpty()) {
	                results.add(sample);
			    }
			}
			cursor.close();
			db.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
        return results;
	}

	public TreeSet<String> getVideoFormat()
	{
		// TreeSet keeps extensions sorted and unique. When the table yields nothing,
		// getDefaultFormat supplies the list and stores it, so later calls read from the table.
		// "dat" is removed from the returned set only; it stays in the table and in the default
		// list.
		TreeSet<String> formatItems = new TreeSet<String>();
		try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.rawQuery(CMD_GetVideoFormat, null);
			while (cursor.moveToNext()) {
				String format = cursor.getString(0);
				if (!formatItems.contains(format)) {
					formatItems.add(format);
				}
			}
			cursor.close();
			db.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		if (formatItems.size() == 0)
		{
			formatItems = getDefaultFormat();
		}

		if (formatItems.contains("dat"))
		{
			formatItems.remove("dat");
		}

		return formatItems;
	}

	private TreeSet<String> getDefaultFormat()
	{
		// Builds the built-in extension list, then writes each entry into VideoFormat on one
		// connection; if the write throws, the list is still returned and the next getVideoFormat
		// call may seed again.
		TreeSet<String> formatItems = new TreeSet<String>();
		formatItems.add("264");
		formatItems.add("26l");
		formatItems.add("3g2");
		formatItems.add("3gp");
		formatItems.add("4kn");
		formatItems.add("5kn");
		formatItems.add("5ks");
		formatItems.add("aac");
		formatItems.add("aacp");
		formatItems.add("ac3");
		formatItems.add("acm");
		formatItems.add("acm-2");
		formatItems.add("act");
		formatItems.add("aif");
		formatItems.add("aiff");
		formatItems.add("amr");
		formatItems.add("amv");
		formatItems.add("aob");
		formatItems.add("ape");
		formatItems.add("asf");
		formatItems.add("asx");
		formatItems.add("at3");
		formatItems.add("au");
		formatItems.add("avc");
		formatItems.add("avd");
		formatItems.add("avi");
		formatItems.add("avs");
		formatItems.add("awb");
		formatItems.add("ax");
		formatItems.add("bit");
		formatItems.add("bits");
		formatItems.add("caf");
		formatItems.add("cdk");
		formatItems.add("cmp");
		formatItems.add("cpk");
		formatItems.add("cpl");
		formatItems.add("dat");
		formatItems.add("divx");
		formatItems.add("dll-2");
		formatItems.add("dmskm");
		formatItems.add("drc");
		formatItems.add("dts");
		formatItems.add("duk");
		formatItems.add("dv");
		formatItems.add("dvr-ms");
		formatItems.add("eac3");
		formatItems.add("evo");
		formatItems.add("f4v");
		formatItems.add("fa");
		formatItems.add("flac");
		formatItems.add("flc");
		formatItems.add("fli");
		formatItems.add("flv");
		formatItems.add("gxf");
		formatItems.add("h264");
		formatItems.add("hlv");
		formatItems.add("ivf");
		formatItems.add("jsv");
		formatItems.add("jvt");
		formatItems.add("k3g");
		formatItems.add("kar");
		formatItems.add("la");
		formatItems.add("lvf");
		formatItems.add("lxf");
		formatItems.add("m2p");
		formatItems.add("m2t");
		formatItems.add("m2ts");
		formatItems.add("m2v");
		formatItems.add("m4a");
		formatItems.add("m4b");
		formatItems.add("m4v");
		formatItems.add("mcm");
		formatItems.add("mid");
		formatItems.add("midi");
		formatItems.add("mjpg");
		formatItems.add("mka");
		formatItems.add("mkv");
		formatItems.add("mlp");
		formatItems.add("mmv");
		formatItems.add("mod");
		formatItems.add("mov");
		formatItems.add("movie");
		formatItems.add("mp1");
		formatItems.add("mp2");
		formatItems.add("mp3");
		formatItems.add("mp4");
		formatItems.add("mpc");
		formatItems.add("mpeg");
		formatItems.add("mpg");
		formatItems.add("mqv");
		formatItems.add("mts");
		formatItems.add("mtv");
		formatItems.add("mxf");
		formatItems.add("mza");
		formatItems.add("neo");
		formatItems.add("nsv");
		formatItems.add("nuv");
		formatItems.add("ocx");
		formatItems.add("ogg");
		formatItems.add("ogm");
		formatItems.add("ogv");
		formatItems.add("oma");
		formatItems.add("orc");
		formatItems.add("oxm");
		formatItems.add("pcm");
		formatItems.add("pmd");
		formatItems.add("pmf");
		formatItems.add("pmp");
		formatItems.add("pss");
		formatItems.add("pva");
		formatItems.add("qcp");
		formatItems.add("qt");
		formatItems.add("qts");
		formatItems.add("qtx");
		formatItems.add("r3d");
		formatItems.add("ra");
		formatItems.add("ram");
		formatItems.add("rec");
		formatItems.add("rm");
		formatItems.add("rma");
		formatItems.add("rmvb");
		formatItems.add("rmx");
		formatItems.add("s16");
		formatItems.add("sfd");
		formatItems.add("shn");
		formatItems.add("skm");
		formatItems.add("smv");
		formatItems.add("snm");
		formatItems.add("spc");
		formatItems.add("spu");
		formatItems.add("spx");
		formatItems.add("ssif");
		formatItems.add("swf");
		formatItems.add("swp");
		formatItems.add("td");
		formatItems.add("tiff");
		formatItems.add("tp");
		formatItems.add("trp");
		formatItems.add("try2");
		formatItems.add("ts");
		formatItems.add("tta");
		formatItems.add("vc1");
		formatItems.add("vcm");
		formatItems.add("vdr");
		formatItems.add("vid");
		formatItems.add("vmf");
		formatItems.add("vob");
		formatItems.add("vp5");
		formatItems.add("vp6");
		formatItems.add("vp7");
		formatItems.add("vqa");
		formatItems.add("vqf");
		formatItems.add("vwp");
		formatItems.add("w64");
		formatItems.add("wav");
		formatItems.add("webm");
		formatItems.add("webp");
		formatItems.add("wm");
		formatItems.add("wma");
		formatItems.add("wmv");
		formatItems.add("wot");
		formatItems.add("wtv");
		formatItems.add("wv");
		formatItems.add("xa");
		formatItems.add("xesc");
		formatItems.add("xma");
		formatItems.add("znm");

		try {
			String sql = CMD_InsertVideoFormat;
			SQLiteDatabase db = getWritableDatabase();
			for (String item:formatItems){
				db.execSQL(sql, new Object[]{item});
			}
			db.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		return formatItems;
	}

    /**
     * These three are String.format templates with %1$s for the name and %2$s for the value,
     * unlike the ? statements below.
     */
    public final String CMD_GetConfig = "select Value from Config where Name='%1$s'";
    public final String CMD_SetConfig = "update Config set value='%2$s' where name='%1$s'";
    public final String CMD_InsertConfig = "insert into Config (name,value) values ('%1$s','%2$s')";
	/**
	 * Six placeholders in the order FileName, FolderPath, FileSize, Duration, Sample, MediaInfo;
	 * PlayPosition is fixed at 0 for new rows.
	 */
	public final String CMD_InsertVideoFile = "insert into VideoFile (FileName, FolderPath, FileSize, Duration, Sample, MediaInfo, PlayPosition) values (?,?,?,?,?,?,0)";
    public final String CMD_InsertRecentVideoFile = "insert into RecentVideoFile (FileName, FileSize, Duration, Sample, MediaInfo, PlayPosition, Subtitle , Decode) values (?,?,?,?,?,?,?,?)";
	public final String CMD_InsertVideoFolder = "insert into VideoFolder (FileName, FileSize, Duration, FileCount, Sample) values (?,?,?,?,?)";
	public final String CMD_UpdateVideoFilePlayPosition = "update VideoFile set PlayPosition=? where FileName=?";
    public final String CMD_UpdateRecentVideoFilePlayPosition = "update RecentVideoFile set PlayPosition=? where FileName=?";
	public final String CMD_UpdateVideoFileMediaInfo = "update VideoFile set Duration=?, Sample=?, MediaInfo=? where FileName=?";
    public final String CMD_UpdateRecentVideoFileMediaInfo = "update RecentVideoFile set Duration=?, Sample=?, MediaInfo=? where FileName=?";
    public final String CMD_UpdateVideoFolder = "update VideoFolder set Duration=?, Sample=?, FileCount=?, FileSize=? where FileName=?";
    /**
     * Negating the Id keeps the row and its data but hides it from every query that requires Id>0.
     */
    public final String CMD_UpdateVideoFileMediaInfoFailed = "update VideoFile set Id=-Id where Id=?";
	public final String CMD_ClearVideoFileHistory = "update VideoFile set PlayPosition=NULL";
	public final String CMD_ClearVideoFile = "delete from VideoFile where FolderPath=? and FileName not in (select FileName from RecentVideoFile)";
    public final String CMD_ClearRecentVideoFile = "delete from RecentVideoFile";
	public final String CMD_ClearVideoFolder = "delete from VideoFolder";
	public final String CMD_GetVideoFile = "select * from VideoFile where Id>0 order by FileName";
	public final String CMD_GetVideoFileIncludeHiddenFiles = "select * from VideoFile order by FileName";
	public final String CMD_GetVideoFileByFolder = "select * from VideoFile where Id>0 FolderPath=? order by FileName";
    /**
     * Selects no Decode or Subtitle column, which getVideoFileFromDatabase tolerates through its
     * index checks.
     */
    public final String CMD_GetVideoFileById = "select [Id],[FileName],[Duration],[FileSize],[Sample],[PlayPosition],[MediaInfo] from VideoFile where Id=?";
    public final String CMD_GetVideoFileByName = "select [Id],[FileName],[Duration],[FileSize],[Sample],[PlayPosition],[MediaInfo] from VideoFile where FileName=? " +
            "union all " +
            "select [Id],[FileName],[Duration],[FileSize],[Sample],[PlayPosition],[MediaInfo] from RecentVideoFile where FileName=?";
    public final String CMD_GetRecentVideoFileSub = "select * from RecentVideoFile where FileName=?";
    public final String CMD_GetRecentVideoFile = "select * from RecentVideoFile order by Id desc";
	public final String CMD_GetVideoFolder = "select * from VideoFolder";
    public final String CMD_GetAllVideoFolder = "select distinct FolderPath from VideoFile";
	/**
	 * Ext has no unique constraint, so repeated seeding stores duplicate rows, which the TreeSet
	 * in getVideoFormat collapses when reading.
	 */
	public final String CMD_InsertVideoFormat = "insert into VideoFormat (Ext) values (?)";
	public final String CMD_DeleteVideoFormat = "delete from VideoFormat where Ext=?";
    public final String CMD_DeleteRecentVideoFile = "delete from RecentVideoFile where FileName=?";
	public final String CMD_DeleteVideoFolder = "delete from VideoFolder where FileName=?";
	public final String CMD_DeleteVideoFile = "delete from VideoFile where FileName=?";
	public final String CMD_GetVideoFormat = "select Ext from VideoFormat order by Ext";
	/**
	 * Takes one row after startId in Id order, skipping files under 100K as the Java-side filter does.
	 */
	public final String CMD_GetVideoFileByStartId = "select * from VideoFile where Id>? and CAST(FileSize AS INTEGER)>=102400 order by Id asc LIMIT 1";
	public final String CMD_GetAllSamples = "select [Sample] from VideoFile union select [Sample] from RecentVideoFile";
}
