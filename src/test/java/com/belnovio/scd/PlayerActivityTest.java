/*
 * Robolectric tests, in landscape, of PlayerActivity and its ControlpanelView. The player is
 * reached either by a tap on a row of the main video list or by a VIEW intent for a file or an
 * HTTP URL. Before each test, phone() gives a new Phone and clears the list's cached statics;
 * list() fills the list, and play() sets the decoder index, taps the row and waits for the panel's
 * player. leave() finishes every screen afterwards. Helpers read the database (stored, recent),
 * drive dialogs (choose, dialogRows) and send touches (drag, tapAt, seek). Videos come from
 * Videos.make, or from an ffmpeg command for audio tracks, so ffmpeg must be on the path.
 */
package com.belnovio.scd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The player's work, from a tap in the video list to what the control panel shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class PlayerActivityTest {
	/**
	 * Made anew by phone() before each test.
	 */
	Phone phone;
	/**
	 * The main activity's video list, set by list(); tap() reads it, so list() must run before any
	 * tap.
	 */
	ListView list;

	/** Leaves the app as its user would, so no screen of this test stays alive for the next. */
	@After
	public void leave() {
		// Finishing the top screen can bring up the one below, so up to 20 rounds finish whatever
		// is on top until no activity is left.
		for (int i = 0; i < 20 && phone != null && phone.top() != null; i++) {
			phone.top().finish();
			phone.run(100);
		}
	}

	static File video(String name) {
		// Every test video goes into DCIM of the emulated storage, the folder whose videos the
		// list shows.
		return new File(Phone.storage(), "DCIM/" + name);
	}

	@Before
	public void phone() throws Exception {
		phone = new Phone();
		// A new app process: Robolectric keeps the app's statics from the test before, so its
		// caches are dropped and the media-info walk starts afresh (not after that test's rows).
		VideoData.RefreshVideoFolders();
		VideoData.RefreshAllVideoFiles();
		// Both fields are private statics, so reflection makes them accessible before they are set
		// to null; if a field is renamed, getDeclaredField throws and every test here fails in
		// setup.
		for (String f : new String[] { "_refreshMediaInfo", "_refreshMediaInfoTask" }) {
			java.lang.reflect.Field field = MReliPlayerActivity.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		// A level of 45 on a scale of 50, discharging; the panel's battery text is later expected
		// as "90".
		Phone.battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	/** Starts the list with the camera videos (made seconds long unless there) and closes the help. */
	void list(int seconds, String... names) throws Exception {
		// A file that already exists is kept, so videos made by withAudio keep their tracks.
		for (String n : names)
			if (!video(n).exists())
				Videos.make(video(n), seconds, true);
		MReliPlayerActivity main = phone.start(MReliPlayerActivity.class, null);
		phone.run(1500);
		// Back closes the help shown at first start, so the list becomes visible.
		phone.back();
		list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		// until every row is listed and has its media info, read by the media-info walk
		for (int i = 0; i < 100 && (list.getAdapter() == null || Phone.rows(list).size() < names.length
				|| !withInfo(names)); i++)
			phone.run(100);
	}

	static boolean withInfo(String... names) {
		// A video counts as ready only when its database row exists and its MediaInfo is set; each
		// stored() call opens and closes the database.
		for (String n : names)
			if (stored(n) == null || stored(n).MediaInfo == null)
				return false;
		return true;
	}

	/** Taps the row of the list whose texts hold the name, as a finger does. */
	void tap(String name) {
		// Builds a new row view for each adapter position and matches on its texts, so the row
		// need not be on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Phone.texts(row).contains(name)) {
				long t = SystemClock.uptimeMillis();
				// A down and then a cancel at (1, 1) give the list a touch sequence before
				// performItemClick, without the touch itself ending in a click.
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
				list.performItemClick(row, i, i);
				phone.run(300);
				return;
			}
		}
		// Lists the rows that were found, so a missing name is easy to trace.
		throw new AssertionError(name + " not in " + Phone.rows(list));
	}

	/** Waits for the player screen, shows its window and returns its control panel. */
	ControlpanelView player() {
		// Polls up to 5 s for PlayerActivity on top, makes its window visible, then waits up to 5
		// s more for the panel singleton to hold a player; if a wait runs out, the result may be
		// null or have no player.
		for (int i = 0; i < 50 && !(phone.top() instanceof PlayerActivity); i++)
			phone.run(100);
		phone.show();
		for (int i = 0; i < 50 && (ControlpanelView.getInstance() == null || ControlpanelView.getInstance()._player == null); i++)
			phone.run(100);
		return ControlpanelView.getInstance();
	}

	/** Taps the list's video with the decoder setting (0 system, 1 software). */
	ControlpanelView play(String name, int decode) {
		// A global setting, so it also applies to later plays in the same test until it is set
		// again.
		Setting.setPlayDecodeIndex(decode);
		tap(name);
		return player();
	}

	/** Picks a row of the shown dialog's list and presses its first button. */
	static void choose(int row) {
		Dialog d = Phone.dialog();
		assertNotNull("no dialog", d);
		ListView l = (ListView)d.findViewById(R.id.DialogContentList);
		// The item click selects the row; if that already closed the dialog, or the first button
		// is hidden, OK is not pressed.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
		View ok = d.findViewById(R.id.DialogButton1);
		// The identity check keeps OK from being pressed on a different dialog that replaced this
		// one.
		if (Phone.dialog() == d && ok.getVisibility() == View.VISIBLE)
			ok.performClick();
	}

	static List<String> dialogRows() {
		return Phone.rows((ListView)Phone.dialog().findViewById(R.id.DialogContentList));
	}

	static void click(ControlpanelView c, int id) {
		assertTrue(c.findViewById(id).performClick());
	}

	static String text(View c, int id) {
		return ((TextView)c.findViewById(id)).getText().toString();
	}

	/** A finger on a view: down at (x, y), moves to (x, y2) in four steps, up. */
	static void drag(View v, int x, int y, int y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y2, 0));
	}

	/** Drags the seek bar to a position, as a finger on its thumb does. */
	static void seek(ControlpanelView c, int ms) {
		SeekBar bar = (SeekBar)c.findViewById(R.id.PlayseekBar);
		// Calls the panel's own listener in a finger's order: start tracking, a user-made change,
		// stop tracking. Progress is in milliseconds, since the bar's max equals the duration
		// (4000 for a 4 s clip).
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(ms);
		l.onProgressChanged(bar, ms, true);
		l.onStopTrackingTouch(bar);
	}

	static FileItem stored(String name) {
		DatabaseHelper db = DatabaseHelper.getInstance();
		// Looked up by absolute path; null when no row matches.
		FileItem f = db.getVideoFileByName(video(name).getAbsolutePath());
		db.close();
		return f;
	}

	static FileItem recent(String name) {
		DatabaseHelper db = DatabaseHelper.getInstance();
		// Searches the recent-video list for the same absolute path; null if it is not there.
		for (FileItem f : db.getRecentVideoFile())
			if (f.FilePath.equals(video(name).getAbsolutePath()))
				return f;
		return null;
	}

	@Test
	public void systemDecoderPlaysAndFallsBackToSoftwareOnError() throws Exception {
		list(4, "a.mp4", "b.mp4");
		// Only a.mp4 is registered with the phone's MediaPlayer, so b.mp4 fails under the system
		// decoder.
		Phone.mediaPlayerKnows(video("a.mp4").getAbsolutePath(), video("a.mp4"));
		ControlpanelView c = play("a.mp4", 0);
		assertTrue(c._player + " " + Phone.texts(c), c._player instanceof SystemPlayer);
		phone.run(500);
		List<String> shown = Phone.texts(c);
		// With the system decoder, the panel shows the file name, the hardware label and the full
		// duration.
		assertTrue(shown.toString(), shown.contains("a.mp4") && shown.contains("Hardware decoding") && shown.contains("00:00:04"));
		SeekBar bar = (SeekBar)c.findViewById(R.id.PlayseekBar);
		// The bar's max is the duration in milliseconds.
		assertEquals(4000, bar.getMax());
		assertTrue(bar.getProgress() > 0);
		phone.back();
		// b.mp4 is unknown to the phone's MediaPlayer: its error restarts with the software decoder
		c = play("b.mp4", 0);
		phone.run(300);
		c = ControlpanelView.getInstance();
		// The fallback gives the panel a NativePlayer that reads the 4 s duration from the file,
		// within 50 ms.
		assertTrue(String.valueOf(c._player), c._player instanceof NativePlayer);
		assertTrue(Phone.texts(c).toString(), Phone.texts(c).contains("Software decoding"));
		assertEquals(4000, c._player.GetDuration(), 50);
	}

	@Test
	public void softwareDecoderPlaysHttpVideo() throws Exception {
		File f = Videos.make(new File(Phone.storage(), "web/w.mp4"), 4, true);
		// Binding to port 0 lets the OS pick a free port, which is read back below to build the
		// URL.
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets the whole file, with its byte length as the content length, whatever
		// the path.
		http.createContext("/", x -> {
			byte[] body = java.nio.file.Files.readAllBytes(f.toPath());
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/w.mp4";
			// A VIEW intent with an HTTP URL goes straight to the player, without the list.
			phone.start(MReliPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			ControlpanelView c = player();
			BasePlayer p = c._player;
			assertTrue(String.valueOf(p), p instanceof NativePlayer);
			// The size comes from the software decoder's read of the stream: 320 × 240, as made.
			assertEquals(320, p._videoWidth);
			assertEquals(240, p._videoHeight);
			assertEquals(4000, p.GetDuration(), 50);
			assertTrue(Phone.texts(c).contains("Software decoding"));
			int p0 = p.GetPos();
			// Real time, not looper time: the position advances while the thread sleeps, so 600 ms
			// must move it by at least 500.
			Thread.sleep(600);
			assertTrue(p.GetPos() - p0 >= 500);
			click(c, R.id.PlayimageButton); // pause
			int p1 = p.GetPos();
			Thread.sleep(400);
			// While paused, the position must not move at all.
			assertEquals(p1, p.GetPos());
			seek(c, 1000);
			// A seek while paused lands within 1 ms of its target.
			assertEquals(1000, p.GetPos(), 1);
			click(c, R.id.PlayimageButton); // play
			Thread.sleep(400);
			// Playing for 400 ms from 1000 must pass 1300.
			assertTrue(p.GetPos() > 1300);
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void leavingSavesThePositionAndPlayingAgainResumes() throws Exception {
		list(4, "a.mp4");
		ControlpanelView c = play("a.mp4", 1);
		seek(c, 2000);
		phone.run(300);
		phone.back();
		phone.run(500);
		int saved = stored("a.mp4").PlayPosition;
		// The position is saved on leaving: at least the 2000 ms seek target and under 3500, with
		// the same value in the recent list.
		assertTrue(String.valueOf(saved), saved >= 2000 && saved < 3500);
		assertEquals(saved, recent("a.mp4").PlayPosition);
		// Waits up to 5 s while any row still shows 00:00:00, so the list has refreshed before the
		// next tap.
		for (int i = 0; i < 50 && Phone.rows(list).toString().contains("00:00:00"); i++)
			phone.run(100);
		c = play("a.mp4", 1);
		// The new player starts at or after the saved position.
		assertTrue(c._player.GetPos() >= saved);
	}

	@Test
	public void endStoresMinusOneAndPlaysTheNextOrFinishes() throws Exception {
		list(4, "a.mp4", "b.mp4");
		Setting.setAutoPlayNext(true);
		ControlpanelView c = play("a.mp4", 1);
		// 3700 of 4000 ms, so playback ends soon; a new panel instance shows the player moved on
		// to b.mp4.
		seek(c, 3700);
		for (int i = 0; i < 50 && ControlpanelView.getInstance() == c; i++)
			phone.run(100);
		c = ControlpanelView.getInstance();
		phone.run(200);
		assertEquals("b.mp4", text(c, R.id.videoTitle));
		// A video played to its end is stored with position -1.
		assertEquals(-1, stored("a.mp4").PlayPosition);
		Setting.setAutoPlayNext(false);
		seek(c, 3700);
		// With auto-play off, reaching the end closes the player and brings the list back on top.
		for (int i = 0; i < 50 && phone.top() instanceof PlayerActivity; i++)
			phone.run(100);
		assertTrue(phone.top() instanceof MReliPlayerActivity);
		phone.run(500);
		assertEquals(-1, stored("b.mp4").PlayPosition);
	}

	@Test
	public void controlPanelPausesSeeksSkipsSizesAndChangesSpeed() throws Exception {
		list(12, "c.mp4");
		ControlpanelView c = play("c.mp4", 1);
		BasePlayer p = c._player;
		int len = p.GetDuration();
		click(c, R.id.PlayimageButton);
		// GetPlayerState gives 3 once paused here and 2 once playing again below; the centre image
		// shows while paused.
		assertEquals(3, p.GetPlayerState());
		assertEquals(View.VISIBLE, c.findViewById(R.id.CenterimageView).getVisibility());
		seek(c, 6000);
		assertEquals(6000, p.GetPos(), 1);
		assertEquals("00:00:06", text(c, R.id.VideoPlyedTime));
		Setting.setFastByChoice(true); // by percent: 10 %
		Setting.setPlayInterval(3);
		click(c, R.id.FastforwadimageButton);
		// Uses the player's own duration; for the 12 s clip this is about 1200 ms, so forward goes
		// to about 7200 and back returns to 6000.
		int step = (int)(len * 10 / 100.0);
		assertEquals(6000 + step, p.GetPos(), 1);
		click(c, R.id.FastbackimageButton);
		assertEquals(6000, p.GetPos(), 2);
		Setting.setFastByChoice(false); // by seconds: 5 s
		Setting.setPlayInterval(0);
		click(c, R.id.FastforwadimageButton);
		// 6000 + 5000 = 11000. The next forward would pass the 12 s end, so it stops at the
		// duration, and back then gives the duration minus 5000.
		assertEquals(11000, p.GetPos(), 2);
		click(c, R.id.FastforwadimageButton);
		assertEquals(len, p.GetPos(), 2);
		click(c, R.id.FastbackimageButton);
		assertEquals(len - 5000, p.GetPos(), 2);
		seek(c, 1000);
		click(c, R.id.PlayimageButton);
		assertEquals(2, p.GetPlayerState());
		// screen size: fit (the start), fill, centre, fit
		ViewGroup.LayoutParams fit = p._videosurface.getLayoutParams();
		assertEquals(p._windowHeight, fit.height);
		assertEquals(p._windowHeight * 4 / 3, fit.width, 1);
		click(c, R.id.Center_sizeimageButton);
		assertEquals(p._windowWidth, p._videosurface.getLayoutParams().width);
		assertEquals(p._windowHeight, p._videosurface.getLayoutParams().height);
		click(c, R.id.Center_sizeimageButton);
		// Centre shows the video at its own 320 × 240 pixels.
		assertEquals(320, p._videosurface.getLayoutParams().width);
		assertEquals(240, p._videosurface.getLayoutParams().height);
		click(c, R.id.Center_sizeimageButton);
		assertEquals(fit.width, p._videosurface.getLayoutParams().width);
		// speed list: the last row plays twice as fast
		click(c, R.id.PlaySpeedimageView);
		List<String> rows = dialogRows();
		// Eleven rows with "Normal 1.0" at index 5, so row 10 is the last and fastest.
		assertEquals(11, rows.size());
		assertEquals("Normal 1.0", rows.get(5));
		choose(10);
		assertEquals(2.0f, p.GetRate(), 0.001f);
		assertEquals("x 2.0", text(c, R.id.PlaySpeedtextView));
		int p0 = p.GetPos();
		Thread.sleep(500);
		// At rate 2.0, 500 ms of real time must advance the video by at least 900 ms.
		assertTrue(p.GetPos() - p0 >= 900);
	}

	@Test
	public void helpLockInfoVolumeBrightnessClockAndBattery() throws Exception {
		list(4, "a.mp4");
		ControlpanelView c = play("a.mp4", 1);
		PlayerActivity a = (PlayerActivity)phone.top();
		// clock and battery (45 of 50), then the charger
		String before = new SimpleDateFormat("HH:mm").format(new Date());
		String clock = text(c, R.id.CurrentTime);
		// The shown clock may be the minute before or after the check, so a minute change during
		// the test still passes.
		assertTrue(clock, clock.equals(before) || clock.equals(new SimpleDateFormat("HH:mm").format(new Date())));
		// A level of 45 on a scale of 50 is shown as 90.
		assertEquals("90", text(c, R.id.batterytextView));
		// A charger broadcast swaps the percentage text for the charging icon.
		a.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		phone.run(100);
		assertEquals(View.VISIBLE, c.findViewById(R.id.BatteryChargeImageView).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.batterytextView).getVisibility());
		// video info while the title is pressed
		View title = c.findViewById(R.id.videoTitle);
		long t = SystemClock.uptimeMillis();
		title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		View info = c.findViewById(R.id.VideoInfolinearLayout);
		// The info panel is visible only while the title is held down, and gone after the up.
		assertEquals(View.VISIBLE, info.getVisibility());
		List<String> shown = Phone.texts(info);
		assertTrue(shown.toString(), shown.contains("Resolution: 320 x 240") && shown.contains("Video codec: h264"));
		title.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, info.getVisibility());
		// help: shown over a paused video; a tap on it closes it and plays on
		click(c, R.id.HelpimageButton);
		assertEquals(View.VISIBLE, c.findViewById(R.id.HelpbgImageView).getVisibility());
		assertEquals(3, c._player.GetPlayerState());
		View help = c.findViewById(R.id.HelpbgImageView);
		help.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		help.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		phone.run(100);
		assertEquals(View.GONE, help.getVisibility());
		assertEquals(2, c._player.GetPlayerState());
		// Tapping the help away must both resume play and clear the activity's paused mark.
		assertFalse("player marked paused after help", a.is_paused());
		// the menu key locks: Back does nothing; again unlocks
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, c.findViewById(R.id.LockimageView).getVisibility());
		assertEquals("Lock", text(c, R.id.videoTitle));
		phone.back();
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, c.findViewById(R.id.LockimageView).getVisibility());
		assertEquals("a.mp4", text(c, R.id.videoTitle));
		// volume by key and by an upward drag on the right; brightness by a downward drag on the left
		AudioManager audio = (AudioManager)a.getSystemService(AudioManager.class);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		int v = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(v > 0);
		// The state text shows the volume in tens of percent: with a max of 15 and a volume of 1,
		// round(0.67) = 1, giving "10%".
		assertEquals(Math.round(v * 10f / max) + "0%", text(c, R.id.StateChangedtextView));
		int w = c.getWidth(), h = c.getHeight();
		// Near the right edge, from 80 % to 20 % of the height, which is upward; the next drag
		// goes down the left edge.
		drag(c, w - 20, h * 8 / 10, h * 2 / 10);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > v);
		drag(c, 20, h * 2 / 10, h * 8 / 10);
		phone.run(300);
		assertEquals(1, Setting.getBrightness());
		// The downward drag leaves the brightness setting at 1, and the window's screenBrightness
		// is expected to equal 20/210.
		assertEquals(20f / 210, a.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void nextAndPreviousWrapAndTheDecoderSwitchKeepsThePosition() throws Exception {
		list(4, "a.mp4", "b.mp4");
		Phone.mediaPlayerKnows(video("a.mp4").getAbsolutePath(), video("a.mp4"));
		ControlpanelView c = play("a.mp4", 1);
		List<String> seen = new ArrayList<>();
		// Starting from a.mp4 with two videos: Next gives b, Next wraps to a, Prev wraps to b,
		// Prev gives a.
		for (int id : new int[] { R.id.NextimageButton, R.id.NextimageButton, R.id.PrevimageButton, R.id.PrevimageButton }) {
			click(c, id);
			phone.run(300);
			// Each switch makes a new panel instance, so the panel is fetched again after every
			// click.
			c = ControlpanelView.getInstance();
			seen.add(text(c, R.id.videoTitle));
		}
		assertEquals("[b.mp4, a.mp4, b.mp4, a.mp4]", seen.toString());
		seek(c, 2000);
		// Software to system: a.mp4 is registered with MediaPlayer, so the system player opens it
		// at the 2000 ms position; show() then makes its window visible.
		click(c, R.id.DecodingConversionimageButton);
		phone.show();
		c = ControlpanelView.getInstance();
		assertTrue(String.valueOf(c._player), c._player instanceof SystemPlayer);
		assertEquals("Hardware decoding", text(c, R.id.currentDecodetextView));
		int pos = c._player.GetPos();
		assertTrue(String.valueOf(pos), pos >= 2000 && pos < 4000);
	}

	/** Makes a 4 s camera video with one audio track of the channels per language. */
	static void withAudio(String name, int channels, String... langs) throws Exception {
		// Input 0 is a 4 s, 320 × 240, 25 fps test pattern.
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=duration=4:size=320x240:rate=25"));
		for (int i = 0; i < langs.length; i++)
			cmd.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=" + (220 + i * 110) + ":duration=4"));
		// Maps inputs 0 to n, so the video and each sine become separate streams, and audio stream
		// i gets language i.
		for (int i = 0; i <= langs.length; i++)
			cmd.addAll(List.of("-map", String.valueOf(i)));
		for (int i = 0; i < langs.length; i++)
			cmd.addAll(List.of("-metadata:s:a:" + i, "language=" + langs[i]));
		video(name).getParentFile().mkdirs();
		// -ac sets the channel count of every audio track; a nonzero exit fails the test, and
		// inherited IO shows ffmpeg's errors.
		cmd.addAll(List.of("-ac", String.valueOf(channels), "-b:v", "800k", video(name).getAbsolutePath()));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@Test
	public void audioTracksAndChannelsOfTheSoftwareDecoder() throws Exception {
		withAudio("m.mp4", 1, "eng", "fre", "ger", "spa");
		withAudio("s.mp4", 2, "eng");
		withAudio("t.mp4", 2, "eng", "fre");
		list(4, "m.mp4", "s.mp4", "t.mp4");
		ControlpanelView c = play("m.mp4", 1);
		assertEquals(View.VISIBLE, c.findViewById(R.id.AudioStrackControllinearLayout).getVisibility());
		assertEquals("eng", text(c, R.id.AudioStracktextView));
		click(c, R.id.AudioStrackimageView);
		// A mono file gets one row per track, numbered from 1, so row 3 is track 4, "spa".
		assertEquals("[Track #1-eng, Track #2-fre, Track #3-ger, Track #4-spa]", dialogRows().toString());
		choose(3);
		assertEquals(4, c._player.GetAudioTrack());
		assertEquals("spa", text(c, R.id.AudioStracktextView));
		// a stereo video with one track: the channel rows
		phone.back();
		c = play("s.mp4", 1);
		click(c, R.id.AudioStrackimageView);
		// A single stereo track gives only the channel rows.
		assertEquals("[Stereo, Left channel, Right channel]", dialogRows().toString());
		choose(1);
		assertEquals("Left channel", text(c, R.id.AudioStracktextView));
		// stereo with two tracks: the channel rows come first; OK unchanged keeps the track
		phone.back();
		c = play("t.mp4", 1);
		click(c, R.id.AudioStrackimageView);
		// Channel rows come first, then the tracks, so row 4 is track 2 ("fre"); on reopening, row
		// 4 is still checked and OK keeps that track.
		assertEquals("[Stereo, Left channel, Right channel, Track #1-eng, Track #2-fre]", dialogRows().toString());
		choose(4);
		click(c, R.id.AudioStrackimageView);
		assertEquals(4, ((ListView)Phone.dialog().findViewById(R.id.DialogContentList)).getCheckedItemPosition());
		Phone.dialog().findViewById(R.id.DialogButton1).performClick();
		assertEquals("fre", text(c, R.id.AudioStracktextView));
		assertEquals(2, c._player.GetAudioTrack());
	}

	@Test
	public void captureSavesThePictureInTheCameraFolder() throws Exception {
		File camera = new File(Phone.storage(), "DCIM/Camera");
		camera.mkdirs();
		list(4, "a.mp4");
		// The shutter sound is registered under its resource URI, so the phone's MediaPlayer can
		// play it during the capture.
		Phone.mediaPlayerKnows("android.resource://com.belnovio.scd/" + R.raw.camera_click,
				new File("src/main/res/raw/camera_click.ogg"));
		ControlpanelView c = play("a.mp4", 1);
		seek(c, 2000);
		click(c, R.id.MoreimageButton);
		click(c, R.id.VideoShortsimageButton);
		phone.run(500);
		assertEquals(View.VISIBLE, c.findViewById(R.id.VideoshotsSave).getVisibility());
		assertEquals(null, c.findViewById(R.id.controlpanel).getBackground()); // the white flash is over
		click(c, R.id.VideoshotsSave);
		// Exactly one PNG must land in DCIM/Camera, at the video's 320 × 240 size.
		File[] pngs = camera.listFiles((d, n) -> n.endsWith(".png"));
		assertEquals(1, pngs.length);
		byte[] png = Files.readAllBytes(pngs[0].toPath());
		Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(320, b.getWidth());
		assertEquals(240, b.getHeight());
		assertTrue(Phone.texts(c).contains("Picture saved"));
	}

	/** Plays the video with its GBK .srt picked in the list's dialog; returns the cues shown in turn. */
	List<String> subtitles(String name, int decode) throws Exception {
		// Drops the last four characters, the ".mp4", so "mp4 t.mp4" gives "mp4 t", and text
		// earlier in the name is kept.
		String base = name.substring(0, name.length() - 4);
		// Two cues, from 0.2 to 1.8 s and from 2.0 to 3.8 s, each with non-ASCII text, written to
		// disk as GBK bytes.
		String srt = "1\n00:00:00,200 --> 00:00:01,800\n\u4f60\u597d one\n\n2\n00:00:02,000 --> 00:00:03,800\n\u518d\u89c1 two\n";
		Files.write(video(base + ".srt").toPath(), srt.getBytes("GBK"));
		Setting.setPlayDecodeIndex(decode);
		tap(name);
		// A subtitle beside the video makes the tap open a chooser first, and row 0 picks the srt.
		assertEquals("[srt, No subtitles]", dialogRows().toString());
		choose(0);
		ControlpanelView c = player();
		// The app writes the subtitle, converted to UTF-8, under its base name with ".msub"; the
		// text must match the original exactly.
		File utf8 = new File("/data/data/com.belnovio.scd/subtitle/" + base + ".msub");
		assertEquals(srt, new String(Files.readAllBytes(utf8.toPath()), StandardCharsets.UTF_8));
		List<String> cues = new ArrayList<>();
		TextView sub = (TextView)c.findViewById(R.id.Subtitle);
		// Samples the subtitle view every 20 ms, up to 200 times, while the player is on top, and
		// records a non-empty text only when it differs from the last one recorded.
		for (int i = 0; i < 200 && phone.top() instanceof PlayerActivity; i++) {
			String s = sub.getVisibility() == View.VISIBLE ? sub.getText().toString() : "";
			if (!s.isEmpty() && (cues.isEmpty() || !cues.get(cues.size() - 1).equals(s)))
				cues.add(s);
			phone.run(20);
		}
		return cues;
	}

	@Test
	public void subtitlesShowAtTheirTimesWithBothDecoders() throws Exception {
		list(4, "s.mp4", "mp4 t.mp4"); // the extension's text also before it: only the extension is replaced
		assertEquals("[\u4f60\u597d one, \u518d\u89c1 two]", subtitles("s.mp4", 1).toString());
		// The second run uses the system decoder, which needs the file registered with
		// MediaPlayer.
		Phone.mediaPlayerKnows(video("mp4 t.mp4").getAbsolutePath(), video("mp4 t.mp4"));
		assertEquals("[\u4f60\u597d one, \u518d\u89c1 two]", subtitles("mp4 t.mp4", 0).toString());
	}

	@Test
	public void previousInAFolderWithoutListedVideosReplaysTheFile() throws Exception {
		// Opened by a VIEW intent with a file URI, not from the list.
		File f = Videos.make(new File(Phone.storage(), "Download/x.m4v"), 4, true); // not a listed extension
		Setting.setPlayDecodeIndex(1);
		phone.start(MReliPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		ControlpanelView c = player();
		// With no listed video in its folder, Previous plays the same file again.
		click(c, R.id.PrevimageButton);
		phone.run(300);
		assertEquals("x.m4v", text(ControlpanelView.getInstance(), R.id.videoTitle));
	}

	@Test
	public void captureWithoutTheShutterSoundSavesAndGoesBack() throws Exception {
		File camera = new File(Phone.storage(), "DCIM/Camera");
		camera.mkdirs();
		list(4, "a.mp4");
		// the phone's MediaPlayer does not know the shutter sound, so no player is made for it
		ControlpanelView c = play("a.mp4", 1);
		click(c, R.id.MoreimageButton);
		click(c, R.id.VideoShortsimageButton);
		phone.run(500);
		click(c, R.id.VideoshotsSave);
		assertEquals(1, camera.listFiles((d, n) -> n.endsWith(".png")).length);
		// Back leaves capture mode: the flag clears and the capture bar is hidden.
		click(c, R.id.VideoshotsBack);
		assertFalse(c._isShorts);
		assertEquals(View.GONE, c.findViewById(R.id.ToprelativeLayout_Videoshots).getVisibility());
	}

	/** A finger's tap on a view at (x, y). */
	static void tapAt(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aTapOnTheVideoHidesAndShowsThePanelOfTheNextPlayerToo() throws Exception {
		list(4, "a.mp4");
		// The first player is opened and left, so the taps below run on the next player's panel.
		play("a.mp4", 1);
		phone.back();
		ControlpanelView c = play("a.mp4", 1);
		View bottom = c.findViewById(R.id.BottomControlpanellinearLayout);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// A tap at the right edge, halfway down, hides the bottom bar, and a second tap shows it
		// again.
		tapAt(c, c.getWidth() - 20, c.getHeight() / 2);
		assertEquals(View.GONE, bottom.getVisibility());
		tapAt(c, c.getWidth() - 20, c.getHeight() / 2);
		assertEquals(View.VISIBLE, bottom.getVisibility());
	}

	@Test
	public void decoderSwitchTappedTwiceWhenTheSoftwareDecoderCannotOpenTheFile() throws Exception {
		list(4, "a.mp4");
		Phone.mediaPlayerKnows(video("a.mp4").getAbsolutePath(), video("a.mp4"));
		ControlpanelView c = play("a.mp4", 0);
		// With the file gone, the switch to the software decoder cannot open it; after two quick
		// taps, the player must stay on top and show a dialog.
		assertTrue(video("a.mp4").delete()); // the file is gone from the card
		click(c, R.id.DecodingConversionimageButton);
		click(c, R.id.DecodingConversionimageButton);
		phone.run(300);
		assertTrue(phone.top() instanceof PlayerActivity);
		assertNotNull("no error shown", Phone.dialog());
	}

	@Test
	public void systemPlayerGoesWithItsSurfaceAndPlaysOnOnTheNext() throws Exception {
		list(4, "a.mp4");
		Phone.mediaPlayerKnows(video("a.mp4").getAbsolutePath(), video("a.mp4"));
		SystemPlayer p = (SystemPlayer)play("a.mp4", 0)._player;
		seek(ControlpanelView.getInstance(), 2000);
		phone.run(200);
		MediaPlayer old = p.get_mediaplayer();
		// the window's surface is taken away and a new one given, as the window manager does
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView)p._videosurface).getFakeSurfaceHolder();
		// Copies of the callback list are walked, so a callback that adds or removes callbacks
		// does not disturb the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks()))
			cb.surfaceDestroyed(h);
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks()))
			cb.surfaceCreated(h);
		phone.run(300);
		// The old MediaPlayer must reach END once its surface goes, while a player on the new
		// surface plays on from the earlier position.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
		assertEquals(2, p.GetPlayerState());
		int pos = p.GetPos();
		assertTrue(String.valueOf(pos), pos >= 2000 && pos < 4000);
	}
}
