/*
 * End-to-end tests of the main video list on a simulated device. Each test writes real media files
 * with the ffmpeg command, starts the main activity through launch, then drives tabs, taps,
 * dialogs and intents while polling with waitFor. newProcess runs before and after every test, and
 * again inside launch when a device already exists, so static scan state does not carry between
 * starts; a second launch in one test therefore acts as the next app start. Checks read visible
 * row text through rows, dialogs by their leading text, and activity requests through started and
 * extras.
 */
package com.belnovio.scd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;
import com.belnovio.share.ShareHelpActivitys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The video list's work, run from the app's start on real video files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {
	/**
	 * Null until the first launch; launch and newProcess both test it to tell a first start from a
	 * restart.
	 */
	private Phone phone;
	private MReliPlayerActivity main;
	private ListView list;

	/** A fresh process: the app's static media-info walk and list caches start empty. */
	@Before
	@After
	public void newProcess() throws Exception {
		// Finishes the top activity, runs 200 ms, and repeats until no activity is left.
		if (phone != null)
			for (Activity a; (a = phone.top()) != null; phone.run(200))
				a.finish();
		// The media-info thread and its task live in static fields, so they outlive the
		// activities. The task is told to suspend first, then the thread gets up to 10 s to end,
		// and only then are both fields cleared.
		Field thread = MReliPlayerActivity.class.getDeclaredField("_refreshMediaInfo");
		Field task = MReliPlayerActivity.class.getDeclaredField("_refreshMediaInfoTask");
		thread.setAccessible(true);
		task.setAccessible(true);
		if (task.get(null) != null)
			((MReliPlayerActivity.RefreshMediaInfoTask)task.get(null)).SetSuspend = true;
		if (thread.get(null) != null)
			((Thread)thread.get(null)).join(10000);
		thread.set(null, null);
		task.set(null, null);
		// Refreshes VideoData's file and folder lists, so the next start does not see lists left
		// by the previous test.
		VideoData.RefreshAllVideoFiles();
		VideoData.RefreshVideoFolders();
	}

	/**
	 * Builds the command "ffmpeg -y -loglevel error <args> <out>". The array holds args.length + 5
	 * slots: four fixed words, then the args, then the output path. For example, 6 args give 11
	 * slots, with the args in slots 4 to 9 and the path in slot 10. A nonzero exit code fails the
	 * test.
	 */
	static File ffmpeg(File out, String... args) throws IOException, InterruptedException {
		out.getParentFile().mkdirs();
		String[] cmd = new String[args.length + 5];
		cmd[0] = "ffmpeg";
		cmd[1] = "-y";
		cmd[2] = "-loglevel";
		cmd[3] = "error";
		System.arraycopy(args, 0, cmd, 4, args.length);
		cmd[cmd.length - 1] = out.getAbsolutePath();
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return out;
	}

	/** Starts the app; on first use presses Back on the help, which leaves the search dialog. */
	private void launch() throws Exception {
		if (phone != null)
			newProcess();
		phone = new Phone();
		main = phone.start(MReliPlayerActivity.class, null);
		list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		// Gives the start 1.3 s before looking for the help screen. Pressing Back there leaves the
		// search dialog for the caller to answer.
		phone.run(1300);
		if (phone.top() instanceof ShareHelpActivitys)
			phone.back();
		// Ready once the list has an adapter or the no-video layout shows; either one means the
		// first load finished.
		waitFor(() -> list.getAdapter() != null || main.findViewById(R.id.NoVideoLayout).getVisibility() == View.VISIBLE);
	}

	private void waitFor(java.util.function.BooleanSupplier done) {
		// Up to 150 rounds of 100 ms of device time, about 15 s. The failure message adds the
		// current rows, only once list is set, and the dialog text.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			phone.run(100);
		assertTrue("timed out: " + (list == null ? "" : rows()) + " " + dialogText(Phone.dialog()), done.getAsBoolean());
	}


	/** Runs the main looper until the app asks to start an activity, and takes that request. */
	private static Intent started() throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Unlike waitFor, this idles the main looper directly and sleeps 20 ms of real time each
		// round, for up to 200 rounds. That lets requests posted from background threads arrive.
		// It returns null if none came.
		for (int i = 0; i < 200 && app.peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		return app.getNextStartedActivity();
	}

	/** A tap on a row of the list: the touch that arms the click, then the click. */
	private void tap(int row) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Positions count header views, so row 0 is the first data row whatever headers the list
		// has.
		int pos = row + list.getHeaderViewsCount();
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
	}

	private void longPress(int row) {
		// The 300 ms lets the list lay out its children. The child index subtracts the first
		// visible position because getChildAt counts only views on screen.
		phone.run(300);
		list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performLongClick();
	}

	private void tab(int id) {
		main.findViewById(id).performClick();
		phone.run(400);
	}

	private static String extras(Intent i) {
		// Gives the target's short class name, then key=value for each extra except InstanceKey,
		// for example ".PlayerActivity decode=0 decodeContrary=false video=...". TreeSet sorts the
		// keys, so whole strings can be compared.
		StringBuilder b = new StringBuilder(i.getComponent().getShortClassName());
		for (String k : new java.util.TreeSet<>(i.getExtras().keySet()))
			if (!k.equals("InstanceKey"))
				b.append(' ').append(k).append('=').append(i.getExtras().get(k));
		return b.toString();
	}

	private List<String> rows() {
		return Phone.rows(list);
	}

	private String text(int id) {
		return ((TextView)main.findViewById(id)).getText().toString();
	}

	/** The showing dialog whose texts start with the given title, or null. */
	private static Dialog dialog(String title) {
		// Only dialogs still showing count, and the title must be the first text in the dialog,
		// since the match is by startsWith.
		for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d.isShowing() && dialogText(d).startsWith(title))
				return d;
		return null;
	}

	private static void click(Dialog d, int id) {
		assertNotNull("no dialog", d);
		d.findViewById(id).performClick();
	}

	private static String dialogText(Dialog d) {
		// Joins the dialog's texts with " | " and gives an empty string for a null dialog, so it
		// can go straight into failure messages.
		return d == null ? "" : String.join(" | ", Phone.texts(d.getWindow().getDecorView()));
	}

	/** Each video gets its duration, thumbnail and media info, past a small file. */
	@Test
	public void mediaInfoFillsTheRows() throws Exception {
		File dcim = new File(Phone.storage(), "DCIM");
		// One second at 50 kbit/s makes a file of a few kilobytes, far below the size Videos'
		// files are kept above. The list shows only clip and tone, and the count is (2).
		ffmpeg(new File(dcim, "small.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120", "-b:v", "50k");
		File clip = Videos.make(new File(dcim, "sub/clip.mp4"), 4, true);
		File tone = ffmpeg(new File(dcim, "sub/tone.mp3"), "-f", "lavfi", "-i", "sine=duration=8", "-b:a", "192k");
		launch();
		click(dialog("No videos yet"), R.id.DialogButton3); // no search: DCIM was registered
		// Waits until the media-info walk has filled both files, because rows show durations only
		// after that.
		waitFor(() -> VideoData.getContainsVideo(tone.getPath()) != null && VideoData.getContainsVideo(tone.getPath()).MediaInfo != null
				&& VideoData.getContainsVideo(clip.getPath()).MediaInfo != null);
		// Switching to Recent and back reloads the video tab, so its rows show the filled-in
		// durations.
		main.findViewById(R.id.TabRecent).performClick();
		phone.run(500);
		main.findViewById(R.id.TabVideo).performClick();
		waitFor(() -> rows().size() == 2 && rows().get(0).endsWith("00:00:04"));
		assertTrue(rows().toString(), rows().get(0).startsWith("clip.mp4 | SD card/DCIM/sub | "));
		FileItem item = VideoData.getContainsVideo(clip.getPath());
		// The thumbnail is read from the app's files folder by the sample's file name. A 320x240
		// source is expected to give 120x90, the same 4:3 shape.
		Bitmap thumb = BitmapFactory.decodeStream(new java.io.FileInputStream(new File(main.getFilesDir(), new File(item.Sample).getName())));
		assertEquals(120, thumb.getWidth());
		assertEquals(90, thumb.getHeight());
		assertEquals(Setting.getIconFolder(), new File(item.Sample).getParent()); // the phone's path of the files folder
		// The failure message prints the whole media info when the expected video tag is missing.
		assertTrue(item.MediaInfo, item.MediaInfo.contains("<video width=\"320\" height=\"240\""));
		assertFalse(VideoData.isAudio(clip.getPath()));
		assertTrue(VideoData.isAudio(tone.getPath()));
		assertEquals("(2)", text(R.id.Count_AllVideos));
	}

	/** The first-use search finds the videos, ticks their folders, and saving fills the lists. */
	@Test
	public void searchRegistersTheFoundFolders() throws Exception {
		// Movies is not registered yet, so only the search started from the first-use dialog can
		// find this file.
		Videos.make(new File(Phone.storage(), "Movies/m.mp4"), 4, true);
		launch();
		assertEquals("(0)", text(R.id.Count_AllVideos));
		click(dialog("No videos yet"), R.id.DialogButton1);
		waitFor(() -> phone.top() instanceof FolderListActivity);
		Activity folders = phone.top();
		phone.run(500);
		// The one folder holding the video is expected to be ticked already when the folder screen
		// opens.
		assertEquals("1 folders selected", ((TextView)folders.findViewById(R.id.textView_selected)).getText().toString());
		folders.findViewById(R.id.ToolbarFolderSave).performClick();
		waitFor(() -> phone.top() == main && rows().size() == 1);
		assertTrue(rows().get(0), rows().get(0).startsWith("1 | Movies | SD card/Movies"));
		assertEquals("(1)", text(R.id.Count_AllVideos));
		assertEquals("(1)", text(R.id.Count_VideoFolder));
	}

	/** The scan at the next start drops a deleted file and adds a new one. */
	@Test
	public void scanFollowsTheRegisteredFolders() throws Exception {
		// After the first start registers DCIM, the file is deleted and two new files go into
		// DCIM/new. The second launch must drop a.mp4 and find both new files.
		File a = Videos.make(new File(Phone.storage(), "DCIM/a.mp4"), 4, true);
		launch();
		click(dialog("No videos yet"), R.id.DialogButton3);
		waitFor(() -> rows().size() == 1);
		a.delete();
		Videos.make(new File(Phone.storage(), "DCIM/new/b.mp4"), 4, true);
		Videos.make(new File(Phone.storage(), "DCIM/new/c.mp4"), 4, true);
		launch();
		waitFor(() -> VideoData.getAllVideoFiles().size() == 2);
		// Going to the folder tab and back reloads the video tab from the rescanned lists.
		tab(R.id.TabFolder);
		tab(R.id.TabVideo);
		waitFor(() -> rows().size() == 2 && rows().get(0).startsWith("b.mp4 | SD card/DCIM/new"));
		assertEquals("(2)", text(R.id.Count_AllVideos));
		assertEquals("(1)", text(R.id.Count_VideoFolder));
	}

	/** Tabs, a folder's contents, the sort dialog and the filter with its footer. */
	@Test
	public void tabsSortAndFilter() throws Exception {
		// a is 6 s and b is 4 s, so sorting by duration gives a different order from sorting by
		// name.
		File a = Videos.make(new File(Phone.storage(), "DCIM/a.mp4"), 6, true);
		Videos.make(new File(Phone.storage(), "DCIM/b.mp4"), 4, true);
		launch();
		click(dialog("No videos yet"), R.id.DialogButton3);
		waitFor(() -> rows().size() == 2 && VideoData.getAllVideoFiles().stream().allMatch(f -> f.Duration > 0));
		tab(R.id.TabFolder);
		waitFor(() -> rows().size() == 1 && rows().get(0).startsWith("2 | DCIM | SD card"));
		tap(0);
		// A folder's contents show a path row first, then its two videos: three rows.
		waitFor(() -> rows().size() == 3);
		assertEquals("SD card/DCIM", rows().get(0));
		phone.back();
		waitFor(() -> rows().size() == 1);
		tab(R.id.TabVideo);
		waitFor(() -> rows().get(0).startsWith("a.mp4"));
		main.findViewById(R.id.btn_sort).performClick();
		Dialog sort = Phone.dialog();
		RadioGroup radios = (RadioGroup)sort.findViewById(R.id.radioGroup_sort);
		assertEquals(4, radios.getChildCount());
		radios.getChildAt(1).performClick(); // name again: descending
		waitFor(() -> rows().get(0).startsWith("b.mp4"));
		main.findViewById(R.id.btn_sort).performClick();
		// The sort dialog is reused across clicks, so the same radios reference still drives it.
		radios.getChildAt(2).performClick(); // duration: ascending, b first
		phone.run(500);
		main.findViewById(R.id.btn_sort).performClick();
		radios.getChildAt(2).performClick(); // duration again: descending
		waitFor(() -> rows().get(0).startsWith("a.mp4"));
		// getSortSelected takes a tab index and returns the sort field and a flag. For the video
		// tab's duration-descending choice, the flag is expected to be false.
		assertEquals("[Duration, false]", java.util.Arrays.toString(Setting.getSortSelected(3)));
		assertEquals(SortType.None, Setting.getSortSelected(2)[0]); // Recent keeps its own choice
		DatabaseHelper h = DatabaseHelper.getInstance();
		h.updateVideoPlayPosition(a.getPath(), 0); // played to the end
		h.close();
		main.findViewById(R.id.btn_sort).performClick();
		((CheckBox)Phone.dialog().findViewById(R.id.checkBox1)).performClick();
		// Ticking the box hides a.mp4, now at position 0, and adds a footer row counting the
		// hidden videos.
		waitFor(() -> rows().size() == 2 && rows().get(1).equals("1 finished videos hidden"));
		assertTrue(rows().get(0).startsWith("b.mp4"));
	}

	/** A tap plays with the right extras; subtitles beside the video are offered first. */
	@Test
	public void tapPlaysTheVideo() throws Exception {
		File clip = Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, true);
		// Two subtitle files share the video's base name. The choice dialog lists ass before srt,
		// then "No subtitles", and button 1 plays with the first entry.
		java.nio.file.Files.write(new File(clip.getParent(), "clip.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
		java.nio.file.Files.write(new File(clip.getParent(), "clip.ass").toPath(), "[Script Info]\n".getBytes());
		launch();
		click(dialog("No videos yet"), R.id.DialogButton3);
		waitFor(() -> rows().size() == 1 && VideoData.getAllVideoFiles().get(0).Duration > 0);
		tap(0);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog choose = dialog("Play");
		assertEquals("[ass, srt, No subtitles]", Phone.rows((ListView)choose.findViewById(R.id.DialogContentList)).toString());
		click(choose, R.id.DialogButton1);
		assertEquals(".PlayerActivity decode=0 decodeContrary=false subtitle=ass video=" + clip, extras(started()));
		DatabaseHelper h = DatabaseHelper.getInstance();
		// A recent entry with srt and a 2000 ms position. The player-end message makes the list
		// reload, so the Recent row shows 00:00:02.
		h.insertRecentVideoFile(clip.getPath(), "srt", 1);
		h.updateRecentVideoPlayPosition(clip.getPath(), 2000);
		h.close();
		main.SendMessage(MReliPlayerActivity.TASK_PLAYEREND); // as the player does when it closes
		tab(R.id.TabRecent);
		waitFor(() -> rows().size() == 1);
		assertTrue(rows().get(0), rows().get(0).endsWith(Videos.size(clip) + " | 00:00:04 | 00:00:02"));
		// Tapping in Recent sends the stored subtitle and position with no choice dialog.
		tap(0);
		assertEquals(".PlayerActivity decode=0 decodeContrary=false position=2000 subtitle=srt video=" + clip, extras(started()));
	}

	/** Clear recent, unregister a folder by long-press. */
	@Test
	public void clearRecentAndUnregister() throws Exception {
		File clip = Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, true);
		launch();
		click(dialog("No videos yet"), R.id.DialogButton3);
		waitFor(() -> rows().size() == 1);
		DatabaseHelper h = DatabaseHelper.getInstance();
		// An empty subtitle string stands for a recent entry played without subtitles.
		h.insertRecentVideoFile(clip.getPath(), "", 0);
		h.close();
		tab(R.id.TabRecent);
		waitFor(() -> rows().size() == 1);
		main.findViewById(R.id.ToolbarClearRecent).performClick();
		click(dialog("Clear"), R.id.DialogButton1);
		waitFor(() -> main.findViewById(R.id.NoRecentLayout).getVisibility() == View.VISIBLE);
		assertEquals("(0)", text(R.id.Count_Recent));
		assertEquals("(1)", text(R.id.Count_AllVideos));
		tab(R.id.TabFolder);
		waitFor(() -> rows().size() == 1);
		// Removing the only registered folder must also drop its video from the all-videos count.
		longPress(0);
		click(dialog("Remove"), R.id.DialogButton1);
		waitFor(() -> text(R.id.Count_VideoFolder).equals("(0)"));
		assertEquals("(0)", text(R.id.Count_AllVideos));
	}

	/** ACTION_VIEW with file, http and content data, a missing file, and the widget's file. */
	@Test
	public void opensVideosFromOtherApps() throws Exception {
		File clip = Videos.make(new File(Phone.storage(), "Movies/clip.mp4"), 4, true);
		// No launch here: each start carries its own intent, and the test only checks the player
		// request that follows.
		phone = new Phone();
		main = phone.start(MReliPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));
		assertEquals(".PlayerActivity decode=0 decodeContrary=false video=" + clip, extras(started()));
		phone.start(MReliPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/v.mp4")));
		// The http address is expected to get decode=1, while every local file here gets 0.
		assertEquals(".PlayerActivity decode=1 decodeContrary=false video=http://127.0.0.1:8080/v.mp4", extras(started()));
		// A fake media provider answers any query with one row holding the clip's path, so the
		// content address resolves to that file.
		ShadowContentResolver.registerProviderInternal("media", new android.content.ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Video.Media.DATA });
				c.addRow(new Object[] { clip.getPath() });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, android.content.ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
		});
		phone.start(MReliPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/video/media/7")));
		assertEquals(".PlayerActivity decode=0 decodeContrary=false video=" + clip, extras(started()));
		// A file address that does not exist makes the started activity finish instead of playing.
		Activity missing = phone.start(MReliPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/none.mp4")));
		assertTrue(missing.isFinishing());
		// A "file" extra, as the widget sends, plays the clip while the list still shows its tabs.
		main = phone.start(MReliPlayerActivity.class, new Intent().putExtra("file", clip.getPath()));
		assertEquals(".PlayerActivity decode=0 decodeContrary=false video=" + clip, extras(started()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.TabVideo).getVisibility());
	}

	/** The served version decides the upgrade dialog, within the upgrade interval. */
	@Test
	public void versionCheck() throws Exception {
		// A one-element array lets the handler lambda read a version the test changes between
		// launches.
		int[] served = { 0 };
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/version", ex -> {
			byte[] b = ("{\"version\":" + served[0] + ",\"market\":\"market://details?id=x\",\"official\":\"http://127.0.0.1:8080/app.apk\"}").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, true);
			launch();
			click(dialog("No videos yet"), R.id.DialogButton3);
			phone.run(2000);
			// Served version 0 must not bring up the dialog.
			assertNull(dialog("Update available"));
			served[0] = 2;
			launch();
			// With version 2 served, the dialog must appear on the next start, and its first
			// button opens the market address.
			waitFor(() -> dialog("Update available") != null);
			click(dialog("Update available"), R.id.DialogButton1);
			assertEquals("market://details?id=x", started().getDataString());
			// Interval index 1 is expected to stop the check on the very next start, even though
			// version 2 is still served.
			Setting.setUpgradeIntervalIndex(1);
			launch();
			phone.run(2000);
			assertNull(dialog("Update available"));
		} finally {
			// Stopped in finally so port 8080 is free for the next test even when a check fails.
			server.stop(0);
		}
	}

	/** Back closes the sort dialog, leaves a folder, then asks to quit. */
	@Test
	public void backStepsOut() throws Exception {
		Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, true);
		launch();
		click(dialog("No videos yet"), R.id.DialogButton3);
		tab(R.id.TabFolder);
		waitFor(() -> rows().size() == 1);
		tap(0);
		waitFor(() -> rows().size() == 2);
		main.findViewById(R.id.btn_sort).performClick();
		Dialog sort = Phone.dialog();
		// Back on the dialog closes only the dialog; the folder's two rows stay.
		sort.onBackPressed();
		assertFalse(sort.isShowing());
		assertEquals(2, rows().size());
		// The first Back leaves the folder, and the second asks to quit.
		phone.back();
		waitFor(() -> rows().size() == 1 && rows().get(0).startsWith("1 | DCIM"));
		phone.back();
		click(dialog("Quit"), R.id.DialogButton1);
		assertTrue(main.isFinishing());
	}

	/** With Wi-Fi the rate dialog comes on each start until the user rates. */
	@Test
	public void rateUntilRated() throws Exception {
		Phone.wifi(true);
		launch();
		click(dialog("Rate this app"), R.id.DialogButton3); // next time
		launch();
		click(dialog("Rate this app"), R.id.DialogButton1);
		// Button 1 opens the rating address as a view request.
		assertEquals("http://127.0.0.1:8080/rate", started().getDataString());
		launch();
		// Once the user has rated, no later start shows the dialog.
		assertNull(dialog("Rate this app"));
		// Wi-Fi is switched back off by hand, since newProcess does not reset it.
		Phone.wifi(false);
	}

	/** An audio file whose stored sample is empty still counts as audio. */
	@Test
	public void audioWithAnEmptySample() throws Exception {
		// Writes an empty sample while keeping the duration and media info, so isAudio must decide
		// without a sample.
		File tone = ffmpeg(new File(Phone.storage(), "DCIM/tone.mp3"), "-f", "lavfi", "-i", "sine=duration=8", "-b:a", "192k");
		launch();
		waitFor(() -> VideoData.getContainsVideo(tone.getPath()) != null && VideoData.getContainsVideo(tone.getPath()).MediaInfo != null);
		FileItem item = VideoData.getContainsVideo(tone.getPath());
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.updateVideoMediaInfo(tone.getPath(), item.Duration, "", item.MediaInfo);
		db.close();
		assertTrue(VideoData.isAudio(tone.getPath()));
	}
}
