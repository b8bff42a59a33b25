/*
 * Checks the file browser, and holds the helpers that the explorer and folder tests import. The
 * test walks into a folder, is asked before playing a file that is not a video, climbs to the file
 * system root and then walks back with Back, plays a video and accepts adding its folder. Each
 * navigation is followed by waitList, which runs the phone until the list has a new adapter.
 */
package com.belnovio.scd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileListTest {
	/**
	 * Starts the app as MainListTest does and waits for its list; the first-use help is closed. The
	 * app's static media-info walk and list caches start empty, as in a new process.
	 */
	static MReliPlayerActivity startMain(Phone phone) throws Exception {
		// The static fields are cleared through reflection; set(null, null) works only because
		// they are static.
		for (String name : new String[] { "_refreshMediaInfo", "_refreshMediaInfoTask" }) {
			Field f = MReliPlayerActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		VideoData.RefreshAllVideoFiles();
		VideoData.RefreshVideoFolders();
		MReliPlayerActivity main = phone.start(MReliPlayerActivity.class, null);
		// After 1.5 s the first-use help is expected to be on top, so this Back closes it and
		// leaves the main screen.
		phone.run(1500);
		phone.back();
		ListView list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		// Waits up to 100 runs of 100 ms for the main list to be bound.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++)
			phone.run(100);
		return main;
	}

	/** Runs the phone until the list of the top screen has been (re)bound. */
	static ListView waitList(Phone phone, int listId) {
		ListView list = (ListView)phone.top().findViewById(listId);
		// Rebinding is detected by adapter identity: the loop ends only when a different adapter
		// object is set, and otherwise it runs its full 50 × 100 ms, about 5 s.
		Object old = list.getAdapter();
		for (int i = 0; i < 50 && list.getAdapter() == old; i++)
			phone.run(100);
		phone.run(400); // the loading popup closes 300 ms later
		return list;
	}

	/** Taps row i of a list as the user would. */
	static void tap(ListView list, int i) {
		// The row view comes fresh from the adapter, and i is passed as both position and id.
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, i);
	}

	/**
	 * Phone.rows joins a row's texts with " | ", so a name matches only as the row's whole first
	 * text: "Clips" does not match "Clips2 | …", and a row with a single text never matches.
	 */
	static int indexOf(ListView list, String text) {
		List<String> rows = Phone.rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(text + " |"))
				return i;
		throw new AssertionError(text + " not in " + rows);
	}

	static void click(Dialog d, int buttonId) {
		// An absent dialog fails with a clear message rather than a NullPointerException.
		assertNotNull("no dialog", d);
		d.findViewById(buttonId).performClick();
	}

	static String dialogTitle() {
		Dialog d = Phone.dialog();
		// Null when no dialog is showing.
		return d == null ? null : ((TextView)d.findViewById(R.id.DialogTitleText)).getText().toString();
	}

	@Test
	public void browsesAndPlaysAndAsksToAddTheFolder() throws Exception {
		Phone phone = new Phone();
		// Storage gets two folders with videos plus a text file, so the root listing is expected
		// to show just DCIM and Movies.
		Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 2, true);
		Videos.make(new File(Phone.storage(), "Movies/film.mp4"), 4, true);
		new File(Phone.storage(), "Movies/notes.txt").createNewFile();
		MReliPlayerActivity main = startMain(phone);
		main.findViewById(R.id.ToolbarListFile).performClick();
		phone.run(200);
		assertTrue(phone.top() instanceof FileListActivity);
		ListView list = waitList(phone, R.id.ListViewFile);
		FileListActivity files = (FileListActivity)phone.top();
		TextView path = (TextView)files.findViewById(R.id.CurrentFolder);
		assertEquals("SD card", path.getText().toString());
		assertEquals(2, Phone.rows(list).size());
		tap(list, indexOf(list, "Movies"));
		waitList(phone, R.id.ListViewFile);
		assertEquals("SD card/Movies", path.getText().toString());
		tap(list, indexOf(list, "notes.txt")); // not a video: asks first
		assertEquals(files.getString(R.string.dialog_playunknown_title), dialogTitle());
		click(Phone.dialog(), R.id.DialogButton3);
		files.findViewById(R.id.FileListCurPathLinearLayout).performClick(); // the path bar goes up
		waitList(phone, R.id.ListViewFile);
		assertEquals("SD card", path.getText().toString());
		// Each press climbs one folder, until the path bar reads "/".
		while (!"/".equals(path.getText().toString())) {
			files.findViewById(R.id.ToolbarFileBack).performClick();
			waitList(phone, R.id.ListViewFile);
		}
		// At "/" a further press only shows the root toast.
		files.findViewById(R.id.ToolbarFileBack).performClick();
		assertEquals(files.getString(R.string.prompt_folder_root), ShadowToast.getTextOfLatestToast());
		while (!"SD card".equals(path.getText().toString())) { // Back walks down to the default folder
			phone.back();
			waitList(phone, R.id.ListViewFile);
		}
		tap(list, indexOf(list, "Movies"));
		waitList(phone, R.id.ListViewFile);
		tap(list, indexOf(list, "film.mp4"));
		phone.run(1000);
		String film = new File(Phone.storage(), "Movies/film.mp4").getPath();
		// The player received the file's full path in its "video" extra.
		assertEquals(film, phone.top().getIntent().getStringExtra("video"));
		// Leaving the player returns to the file list, which then offers to add the played file's
		// folder.
		phone.back();
		phone.run(500);
		assertEquals(files, phone.top());
		assertEquals(files.getString(R.string.menu_addfolder), dialogTitle());
		// Movies is not yet in the video folders; after the first button it is.
		assertTrue(FileItem.getIndex(VideoData.getVideoFolder(), FileItem.getParentFolder(film)) < 0);
		click(Phone.dialog(), R.id.DialogButton1);
		assertTrue(FileItem.getIndex(VideoData.getVideoFolder(), FileItem.getParentFolder(film)) >= 0);
	}
}
