package com.belnovio.scd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Static helpers shared by the whole app: logging, the stack of live activities, text formatting,
 * media-info XML, storage path display, subtitle and file names, and the rate and Konka checks.
 */
public class Utility {
	/** Set once the user has chosen "rate"; the rate dialog never shows again after that. */
	private final static String CONFIG_RATED = "config_rated";
	/** Set once the Konka /mnt/sdcard <-> /mnt/sdcard2 swap has been applied to the database. */
	private final static String CONFIG_KONKA_SDPATH = "config_konka_sdpath_changed";

	private final static String[] SUBTITLE_EXTS = { "srt", "ass", "ssa", "smi", "sami", "sub", "vtt" };
	private final static String[] MUSIC_EXTS = { "mp3", "wma", "wav", "aac", "m4a", "flac", "ape", "amr",
		"mid", "midi", "mka", "ra", "rma", "ac3", "mp2", "ogg", "oga", "opus" };

	/** Live activities in creation order; the last one is the current context. */
	private final static ArrayList<Context> _contexts = new ArrayList<Context>();
	private final static Random _random = new Random();

	/**
	 * Log wrappers. A null message is logged as "null", because android.util.Log rejects null.
	 */
	public static void LogD(String tag, String msg)
	{
		Log.d(String.valueOf(tag), String.valueOf(msg));
	}

	public static void LogW(String tag, String msg)
	{
		Log.w(String.valueOf(tag), String.valueOf(msg));
	}

	public static void LogE(String tag, String msg)
	{
		Log.e(String.valueOf(tag), String.valueOf(msg));
	}

	public static boolean stringIsEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * Pushes an activity on onCreate. An activity already on the stack moves to the top.
	 */
	public static void addContext(Context context)
	{
		if (context == null)
			return;
		synchronized (_contexts)
		{
			_contexts.remove(context);
			_contexts.add(context);
		}
	}

	/**
	 * Drops an activity on onDestroy, wherever it sits in the stack.
	 */
	public static void removeContext(Context context)
	{
		synchronized (_contexts)
		{
			_contexts.remove(context);
		}
	}

	/**
	 * The most recently created activity that is still alive, or null when there is none.
	 */
	public static Context getCurrentContext()
	{
		synchronized (_contexts)
		{
			if (_contexts.isEmpty())
				return null;
			return _contexts.get(_contexts.size() - 1);
		}
	}

	/**
	 * Clock text for a number of seconds, e.g. 205 gives "00:03:25". Negative values count as 0.
	 */
	public static String getTimeString(int seconds)
	{
		if (seconds < 0)
			seconds = 0;
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
	}

	/**
	 * Puts one argument into a resource format ("%s" style) through String.format.
	 */
	public static String getStringFromFormat(String format, String arg)
	{
		return String.format(format, arg);
	}

	/**
	 * Parses media-info XML. Returns null for null, empty or malformed text.
	 */
	public static Document getDocument(String xml)
	{
		if (stringIsEmpty(xml))
			return null;
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			LogW("Utility", "getDocument failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The first element with this tag name, the root included, or null (also for a null
	 * document).
	 */
	public static Node getNode(Document document, String tagName)
	{
		if (document == null || tagName == null)
			return null;
		NodeList list = document.getElementsByTagName(tagName);
		if (list == null || list.getLength() == 0)
			return null;
		return list.item(0);
	}

	/**
	 * The attribute value of a node. A null node, a missing attribute or an empty value all give
	 * the literal "" constant, which callers compare with ==.
	 */
	public static String getAttribute(Node node, String name)
	{
		if (node == null || name == null)
			return "";
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null)
			return "";
		Node attribute = attributes.getNamedItem(name);
		if (attribute == null)
			return "";
		String value = attribute.getNodeValue();
		if (value == null || value.length() == 0)
			return "";
		return value;
	}

	/**
	 * Storage roots paired with their display labels, longest root first so the external card
	 * under the internal one wins. The device's own external storage directory counts as the
	 * internal card too.
	 */
	private static String[][] getStorageRoots()
	{
		ArrayList<String[]> roots = new ArrayList<String[]>();
		String internalLabel = getResourceString(R.string.prompt_folder_sdcard);
		addStorageRoot(roots, getResourceString(R.string.prompt_fullfoldername_sdcard_external_sd),
				getResourceString(R.string.prompt_folder_sdcard_external_sd));
		addStorageRoot(roots, getResourceString(R.string.prompt_fullfoldername_sdcard), internalLabel);
		try
		{
			File external = Environment.getExternalStorageDirectory();
			if (external != null)
				addStorageRoot(roots, external.getAbsolutePath(), internalLabel);
		}
		catch (Exception e)
		{
		}
		String[][] result = roots.toArray(new String[0][]);
		Arrays.sort(result, new Comparator<String[]>() {
			public int compare(String[] a, String[] b)
			{
				return b[0].length() - a[0].length();
			}
		});
		return result;
	}

	private static void addStorageRoot(ArrayList<String[]> roots, String root, String label)
	{
		root = trimFolder(root);
		if (stringIsEmpty(root) || root.equals("/") || stringIsEmpty(label))
			return;
		for (String[] pair : roots)
		{
			if (pair[0].equals(root))
				return;
		}
		roots.add(new String[] { root, label });
	}

	/** Drops trailing separators, keeping "/" itself. */
	private static String trimFolder(String path)
	{
		if (path == null)
			return null;
		while (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	private static boolean isUnder(String path, String root)
	{
		return path.equals(root) || path.startsWith(root + "/");
	}

	/**
	 * Whether the path starts with a storage root that has a display label.
	 */
	public static boolean needCovertPath(String path)
	{
		if (stringIsEmpty(path))
			return false;
		String trimmed = trimFolder(path);
		for (String[] pair : getStorageRoots())
		{
			if (isUnder(trimmed, pair[0]))
				return true;
		}
		return false;
	}

	/**
	 * Replaces the storage-root prefix with its label, e.g. "/mnt/sdcard/Movies" gives
	 * "SD card/Movies". Text without such a prefix (plain file names) is returned unchanged.
	 */
	public static String getCovertPath(String path)
	{
		if (stringIsEmpty(path))
			return path;
		String trimmed = trimFolder(path);
		for (String[] pair : getStorageRoots())
		{
			if (isUnder(trimmed, pair[0]))
				return pair[1] + trimmed.substring(pair[0].length());
		}
		return path;
	}

	/**
	 * Display text of the current folder: "/" for none, otherwise the converted path.
	 */
	public static String finalfolderPath(String folder)
	{
		if (stringIsEmpty(folder))
			return "/";
		return needCovertPath(folder) ? getCovertPath(folder) : folder;
	}

	/**
	 * Whether a folder may be ticked as a video folder. "/", the storage roots and the folders
	 * that hold them (such as /mnt or /storage) may not; they are only entered.
	 */
	public static boolean isApplicableFolder(String folder)
	{
		if (stringIsEmpty(folder))
			return false;
		String trimmed = trimFolder(folder);
		if (trimmed.equals("/"))
			return false;
		for (String[] pair : getStorageRoots())
		{
			if (isUnder(pair[0], trimmed))
				return false;
		}
		return true;
	}

	/**
	 * Extensions of the subtitle files named "<videobase>.<ext>" in the video's folder, e.g.
	 * {"srt", "en.ass"} for /sd/movie.mkv beside movie.srt and movie.en.ass. Never null.
	 */
	public static String[] getSubTitles(String videoPath)
	{
		if (stringIsEmpty(videoPath))
			return new String[0];
		File video = new File(videoPath);
		File folder = video.getParentFile();
		if (folder == null)
			return new String[0];
		String prefix = getFileNameWithoutExt(video.getName()) + ".";
		File[] files = folder.listFiles();
		if (files == null)
			return new String[0];
		ArrayList<String> result = new ArrayList<String>();
		for (File file : files)
		{
			String name = file.getName();
			if (!file.isFile() || name.length() <= prefix.length() || !name.startsWith(prefix))
				continue;
			String ext = name.substring(prefix.length());
			// "srt" or a tagged "en.srt": the part after the last dot decides.
			if (isSubTitle(ext.substring(ext.lastIndexOf('.') + 1)))
				result.add(ext);
		}
		String[] array = result.toArray(new String[0]);
		Arrays.sort(array);
		return array;
	}

	/**
	 * Whether the extension (without the dot) names a subtitle format, ignoring case.
	 */
	public static boolean isSubTitle(String ext)
	{
		if (stringIsEmpty(ext))
			return false;
		for (String subtitle : SUBTITLE_EXTS)
		{
			if (subtitle.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/**
	 * The name with its last extension removed: "a.b.mp4" gives "a.b", "movie" stays "movie".
	 */
	public static String getFileNameWithoutExt(String fileName)
	{
		if (fileName == null)
			return "";
		int slash = fileName.lastIndexOf('/');
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot <= slash)
			return fileName;
		return fileName.substring(0, dot);
	}

	/**
	 * Joins a folder and a name with exactly one separator.
	 */
	public static String combinePath(String folder, String name)
	{
		if (stringIsEmpty(folder))
			return name;
		if (stringIsEmpty(name))
			return folder;
		boolean folderSlash = folder.endsWith("/");
		boolean nameSlash = name.startsWith("/");
		if (folderSlash && nameSlash)
			return folder + name.substring(1);
		if (folderSlash || nameSlash)
			return folder + name;
		return folder + "/" + name;
	}

	/**
	 * False for null or "".
	 */
	public static boolean isFileExists(String path)
	{
		if (stringIsEmpty(path))
			return false;
		return new File(path).exists();
	}

	/**
	 * The last path segment, the same as FileItem.getFileName().
	 */
	public static String getVideoName(String path)
	{
		if (path == null)
			return "";
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * The extension of the last path segment without the dot, case kept; "" when there is none.
	 */
	public static String getExtension(String path)
	{
		if (path == null)
			return "";
		String name = getVideoName(path);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1)
			return "";
		return name.substring(dot + 1);
	}

	/**
	 * Whether the extension names an audio-only format, ignoring case.
	 */
	public static boolean isMusic(String ext)
	{
		if (stringIsEmpty(ext))
			return false;
		for (String music : MUSIC_EXTS)
		{
			if (music.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/**
	 * Tells the user no app could open the URI: a dialog for market links, a toast for web links
	 * and anything else. Runs on the main thread.
	 */
	public static void handleActivityNotFoundError(final Uri uri)
	{
		LogW("Utility", "no activity for " + uri);
		final Context context = getCurrentContext();
		if (context == null)
			return;
		Runnable show = new Runnable() {
			public void run()
			{
				String scheme = uri == null ? null : uri.getScheme();
				scheme = scheme == null ? "" : scheme.toLowerCase(Locale.US);
				if (scheme.equals("market"))
				{
					if (context instanceof Activity && !((Activity)context).isFinishing())
					{
						new MyDialog(context)
						.setIcon(R.drawable.dialog_info)
						.setMessage(R.string.notfound_market_message)
						.setPositiveButton(R.string.ok, null)
						.create(null)
						.show();
					}
					else
					{
						Toast.makeText(context, R.string.notfound_market_message, Toast.LENGTH_LONG).show();
					}
				}
				else if (scheme.equals("http") || scheme.equals("https"))
				{
					Toast.makeText(context, R.string.notfound_http_message, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(context, R.string.notfound_activity_message, Toast.LENGTH_LONG).show();
				}
			}
		};
		runOnMainThread(show);
	}

	private static void runOnMainThread(Runnable runnable)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * A string resource through the current activity, or "" when none is available.
	 */
	public static String getResourceString(int id)
	{
		Resources resources = null;
		Context context = getCurrentContext();
		if (context != null)
			resources = context.getResources();
		if (resources == null)
			resources = Setting.getResources();
		if (resources == null)
			return "";
		try
		{
			return resources.getString(id);
		}
		catch (Resources.NotFoundException e)
		{
			return "";
		}
	}

	/** "HH:mm", e.g. 21:05. */
	public static String getTime_24ToString(Date date)
	{
		return new SimpleDateFormat("HH:mm", Locale.US).format(date);
	}

	/** "hh:mm", e.g. 09:05 for 21:05; callers add the AM/PM label. */
	public static String getTime_12ToString(Date date)
	{
		return new SimpleDateFormat("hh:mm", Locale.US).format(date);
	}

	/**
	 * An integer from a view tag or other object (its text form); 0 when it is null or not a
	 * number.
	 */
	public static int parseInt(Object value)
	{
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * A random number from 0 to max - 1 (0 when max is not positive).
	 */
	public static int getRnd(int max)
	{
		if (max <= 0)
			return 0;
		synchronized (_random)
		{
			return _random.nextInt(max);
		}
	}

	/**
	 * Called on each launch with Wi-Fi: the rate dialog is offered over the current activity until
	 * the user rates. "next time" just closes it; "rate" opens ratedialog_url and stores that the
	 * app was rated, after which nothing is shown any more.
	 */
	public static void rate()
	{
		if (Boolean.parseBoolean(Setting.getConfig(CONFIG_RATED)))
			return;
		Context context = getCurrentContext();
		if (!(context instanceof Activity) || ((Activity)context).isFinishing())
			return;
		final Activity activity = (Activity)context;
		new MyDialog(activity)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.ratedialog_title)
		.setMessage(R.string.ratedialog_message)
		.setPositiveButton(R.string.ratedialog_button_rate, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Setting.setConfig(CONFIG_RATED, "true");
				Uri uri = Uri.parse(activity.getString(R.string.ratedialog_url));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					handleActivityNotFoundError(uri);
				}
			}
		})
		.setNegativeButton(R.string.ratedialog_button_next, null)
		.create(null)
		.show();
	}

	/**
	 * Whether this is a Konka device, by Build.MANUFACTURER or Build.BRAND.
	 */
	public static boolean isKonka()
	{
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
		String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
		return manufacturer.contains("konka") || brand.contains("konka");
	}

	/**
	 * Swaps the stored /mnt/sdcard and /mnt/sdcard2 paths once; the setting remembers that it was
	 * done, so later launches leave the database alone. A failed swap is tried again next time.
	 */
	public static void changeSDPath()
	{
		if (Boolean.parseBoolean(Setting.getConfig(CONFIG_KONKA_SDPATH)))
			return;
		DatabaseHelper db = DatabaseHelper.getInstance();
		if (db == null)
			return;
		boolean changed = db.changeSDPathInDB();
		db.close();
		if (changed)
			Setting.setConfig(CONFIG_KONKA_SDPATH, "true");
		LogD("Utility", "changeSDPath: " + changed);
	}
}
