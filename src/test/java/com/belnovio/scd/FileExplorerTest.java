/*
 * Checks that the capture folder can be picked in the explorer screen from two places: the
 * player's capture save, when no folder is set yet, and the settings row. The phone holds one clip
 * in DCIM and an empty Movies folder. The app is started through FileListTest.startMain and driven
 * with taps, each followed by Phone.run, so that the activities the app starts come to the top and
 * those it finishes are destroyed.
 */
package com.belnovio.scd;

import static com.belnovio.scd.FileListTest.indexOf;
import static com.belnovio.scd.FileListTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileExplorerTest {
	/** Taps the explorer's row of a folder, which ticks it. */
	static void pick(Phone phone, String name) {
		// The list is read from whatever screen is on top, so the explorer must already have been
		// started and run.
		ListView list = (ListView)phone.top().findViewById(R.id.listView_folder);
		// The adapter builds a fresh row view, and that view is clicked rather than one on screen;
		// indexOf fails the test, listing the rows, when no row has this name.
		list.getAdapter().getView(indexOf(list, name), null, list).performClick();
	}

	@Test
	public void picksTheCaptureFolderFromThePlayerAndFromSettings() throws Exception {
		Phone phone = new Phone();
		// This single clip is the only data row the main list gets, which is why the tap below can
		// use the first position after the headers.
		Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, true);
		// Movies stays empty, so after the save its listing holds only the capture.
		File movies = new File(Phone.storage(), "Movies");
		movies.mkdirs();
		MReliPlayerActivity main = startMain(phone);
		// An empty capture path is the case where the player's capture asks for a folder.
		assertEquals("", Setting.getVideoCapturePath());

		// the player's capture with no folder chosen yet asks for one (type 1) and saves into it
		Setting.setPlayDecodeIndex(1);
		ListView videos = (ListView)main.findViewById(R.id.ListViewVideoFile);
		videos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); // arms the tap
		// Position getHeaderViewsCount() is the first data row, here clip.mp4.
		videos.performItemClick(null, videos.getHeaderViewsCount(), 0);
		// Waits at most 50 runs of 100 ms, about 5 s, for the player to become the top activity.
		for (int i = 0; i < 50 && !(phone.top() instanceof PlayerActivity); i++)
			phone.run(100);
		// Creates the player's SurfaceView surfaces and gives its window focus; the next loop then
		// waits for the control panel singleton and its _player.
		phone.show();
		for (int i = 0; i < 50 && (ControlpanelView.getInstance() == null || ControlpanelView.getInstance()._player == null); i++)
			phone.run(100);
		ControlpanelView panel = ControlpanelView.getInstance();
		// Registers the sound's duration with Robolectric's MediaPlayer shadow under the raw
		// resource address; probing it needs ffprobe on the path.
		Phone.mediaPlayerKnows("android.resource://" + main.getPackageName() + "/" + R.raw.camera_click,
				new File("src/main/res/raw/camera_click.ogg")); // the shutter sound
		panel.findViewById(R.id.VideoShortsimageButton).performClick();
		phone.run(500);
		panel.findViewById(R.id.VideoshotsSave).performClick();
		phone.run(300);
		// The top activity is the failure message, so a wrong screen is named in the report.
		assertTrue(String.valueOf(phone.top()), phone.top() instanceof FileExplorerActivity);
		pick(phone, "Movies");
		phone.top().findViewById(R.id.ToolbarFolderSave).performClick();
		phone.run(300);
		assertEquals(movies.getPath(), Setting.getVideoCapturePath());
		String[] shots = movies.list();
		assertEquals(1, shots.length);
		// The capture is saved as moli-<something>.png.
		assertTrue(shots[0], shots[0].startsWith("moli-") && shots[0].endsWith(".png"));
		phone.back();
		phone.run(500);

		// from the settings row (type 2): the row shows the new folder
		main.findViewById(R.id.ToolbarSetting).performClick();
		phone.run(300);
		SettingActivity settings = (SettingActivity)phone.top();
		TextView row = (TextView)settings.findViewById(R.id.SettingVideoCaptureDesc);
		// The row shows the storage as "SD card" followed by the folder below it.
		assertEquals("Saved in: SD card/Movies", row.getText().toString());
		settings.findViewById(R.id.layout_videoCapture).performClick();
		phone.run(300);
		FileExplorerActivity explorer = (FileExplorerActivity)phone.top();
		explorer.findViewById(R.id.ToolbarFolderBack).performClick(); // at the storage root
		// At the storage root the button only shows this toast and the explorer stays.
		assertEquals(explorer.getString(R.string.prompt_folder_root), ShadowToast.getTextOfLatestToast());
		pick(phone, "DCIM");
		assertEquals("SD card/DCIM", ((TextView)explorer.findViewById(R.id.textView_curpath)).getText().toString());
		explorer.findViewById(R.id.ToolbarFolderSave).performClick();
		phone.run(300);
		// Saving finishes the explorer, and Phone.run destroys it, so settings is back on top and
		// the same row view shows the new folder.
		assertEquals(settings, phone.top());
		assertEquals("Saved in: SD card/DCIM", row.getText().toString());
	}
}
