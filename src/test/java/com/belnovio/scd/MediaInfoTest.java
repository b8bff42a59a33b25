/*
 * Tests the media info screen that a long press on a list row opens: its fields, the subtitle
 * chooser, both play buttons and delete. list() makes the video and waits until the background
 * media-info read puts the four-second duration into the row. info() must follow it: it
 * long-presses the first video row and returns the top activity. The phone and main activity live
 * in fields so MediaInfoShareTest can reuse these helpers, and started() reads Robolectric's
 * record of activity-start requests.
 */
package com.belnovio.scd;

import static com.belnovio.scd.FileListTest.click;
import static com.belnovio.scd.FileListTest.dialogTitle;
import static com.belnovio.scd.FileListTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaInfoTest {
	/**
	 * Set by list(); info() and the tests read them afterwards.
	 */
	Phone phone;
	MReliPlayerActivity main;

	/** Starts the list with the camera video and waits until its media info is read. */
	void list(File video) throws Exception {
		phone = new Phone();
		Videos.make(video, 4, true);
		main = startMain(phone);
		ListView list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		// The row text only holds "00:00:04" once the 4 s clip's media info has been read; the
		// wait is up to 100 × 100 ms.
		for (int i = 0; i < 100 && !Phone.rows(list).toString().contains("00:00:04"); i++)
			phone.run(100);
	}

	/** A long press on the list's first video opens its info screen. */
	MediaInfoActivity info() {
		ListView list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		phone.run(300);
		// a list reload may still be on its way with the rows read before the media info
		for (int i = 0; i < 50 && !Phone.rows(list).toString().contains("00:00:04"); i++)
			phone.run(100);
		// Child index is adapter position minus first visible position, and the first video sits
		// at the position equal to the header count. For example, one header with nothing scrolled
		// gives child 1.
		list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performLongClick();
		phone.run(300);
		// The cast fails unless the long press has put MediaInfoActivity on top.
		return (MediaInfoActivity)phone.top();
	}

	static String text(android.app.Activity v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the app asks to start an activity, and takes that request. */
	static Intent started() throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// idleFor moves the main looper's clock 50 ms ahead to fire delayed posts, and the real
		// sleep gives background threads time, for up to 100 rounds. getNextStartedActivity
		// removes the request it returns, and gives null if none came.
		for (int i = 0; i < 100 && app.peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		return app.getNextStartedActivity();
	}

	@Test
	public void showsTheMediaInfoPlaysAndDeletes() throws Exception {
		File video = new File(Phone.storage(), "DCIM/clip.mp4");
		list(video);
		// Two subtitle files share the video's base name; later assertions check that they appear
		// in the chooser and are deleted with the video.
		File srt = new File(video.getParent(), "clip.srt"), ass = new File(video.getParent(), "clip.en.ass");
		srt.createNewFile();
		ass.createNewFile();
		Setting.setPlayDecodeIndex(1);
		MediaInfoActivity info = info();
		assertEquals("[Path: , " + video.getPath() + ", Size: , " + Videos.size(video) + ", Duration: , 00:00:04, Resolution: , 320 x 240, "
				+ "Video codec: , h264, Audio codec: , aac, Channels: , 1, Bit rate: , " + Videos.kbps(video) + ", Play, "
				+ "Play with the system decoder, Delete file, Subtitles]", Phone.texts(info.getWindow().getDecorView()).toString());
		assertEquals(View.GONE, info.findViewById(R.id.Info_Btn_Share).getVisibility()); // no Wi-Fi

		info.findViewById(R.id.Info_Btn_Subtitle).performClick();
		// Each row is the subtitle name after the video's base name, followed by a last
		// no-subtitle row, so choose(2) picks "No subtitles".
		assertEquals("[en.ass, srt, No subtitles]", PlayerActivityTest.dialogRows().toString());
		PlayerActivityTest.choose(2);
		// reopened, OK on the shown first row takes that row, not the earlier pick
		info.findViewById(R.id.Info_Btn_Subtitle).performClick();
		click(Phone.dialog(), R.id.DialogButton1);
		DatabaseHelper db = DatabaseHelper.getInstance();
		// The pick is stored in the database per video and read back by its path.
		assertEquals("en.ass", db.getVideoFileBySub(video.getPath()).subtitle);
		db.close();
		info.findViewById(R.id.Info_Btn_Subtitle).performClick();
		PlayerActivityTest.choose(1);
		// Row 1 was "srt", so the player intent must carry it in its "subtitle" extra.
		info.findViewById(R.id.Info_Btn_Play).performClick();
		phone.run(500);
		Intent play = phone.top().getIntent();
		assertEquals(video.getPath(), play.getStringExtra("video"));
		assertEquals("srt", play.getStringExtra("subtitle"));
		assertEquals(1, play.getIntExtra("decode", -1));
		phone.show();
		phone.run(1500);
		phone.back();
		phone.run(500);
		db = DatabaseHelper.getInstance();
		// Playing for 1.5 s and then going back must store a positive resume position.
		int position = db.getVideoFileByName(video.getPath()).PlayPosition;
		db.close();
		assertTrue(String.valueOf(position), position > 0);

		// the other decoder, from where it stopped
		info = info();
		info.findViewById(R.id.Info_Btn_PlayWithDecode).performClick();
		// This button is checked through the start request: decode 0 with decodeContrary set, and
		// the saved position passed on.
		play = started();
		assertEquals(0, play.getIntExtra("decode", -1));
		assertTrue(play.getBooleanExtra("decodeContrary", false));
		assertEquals(position, play.getIntExtra("position", -1));
		phone.run(300);

		info = info();
		info.findViewById(R.id.Info_Btn_Delete).performClick();
		assertEquals(info.getString(R.string.delete_file), dialogTitle());
		click(Phone.dialog(), R.id.DialogButton1);
		phone.run(1000);
		// Delete must remove the video and both subtitle files, and drop the video's database row.
		assertFalse(video.exists() || srt.exists() || ass.exists());
		db = DatabaseHelper.getInstance();
		assertEquals(null, db.getVideoFileByName(video.getPath()));
		db.close();
		assertEquals(View.VISIBLE, main.findViewById(R.id.NoVideoLayout).getVisibility()); // the list refreshed
		assertEquals("(0)", text(main, R.id.Count_AllVideos));
	}
}
