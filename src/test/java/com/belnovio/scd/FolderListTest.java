/*
 * Checks the folder picker that sets which folders are scanned for videos. The counter text "n
 * folders selected" is asserted after each change: ticks by row tap, by checkbox and by the path
 * box, unticks from the chosen-folders dialog, the save prompt on leaving, and a video search that
 * opens the screen with the folders it found already ticked. A second test feeds a row view
 * recycled from another folder to the storage row and checks that no folder is ticked by mistake.
 */
package com.belnovio.scd;

import static com.belnovio.scd.FileListTest.click;
import static com.belnovio.scd.FileListTest.dialogTitle;
import static com.belnovio.scd.FileListTest.indexOf;
import static com.belnovio.scd.FileListTest.startMain;
import static com.belnovio.scd.FileListTest.tap;
import static com.belnovio.scd.FileListTest.waitList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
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
public class FolderListTest {
	@Test
	public void ticksFoldersAndSaves() throws Exception {
		// DCIM and Movies hold videos, while Music stays empty so that it can be entered and
		// ticked by hand.
		Phone phone = new Phone();
		Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, true);
		Videos.make(new File(Phone.storage(), "Movies/film.mp4"), 4, true);
		new File(Phone.storage(), "Music").mkdirs();
		MReliPlayerActivity main = startMain(phone);
		main.findViewById(R.id.ToolbarListFolder).performClick();
		phone.run(200);
		FolderListActivity folders = (FolderListActivity)phone.top();
		ListView list = waitList(phone, R.id.listView_folder);
		TextView selected = (TextView)folders.findViewById(R.id.textView_selected);
		TextView path = (TextView)folders.findViewById(R.id.textView_curpath);
		CheckBox pathBox = (CheckBox)folders.findViewById(R.id.checkBox_curpath);
		assertEquals("1 folders selected", selected.getText().toString()); // the camera folder
		assertEquals(View.GONE, pathBox.getVisibility()); // the storage root cannot be ticked
		tap(list, indexOf(list, "Movies")); // a row tap ticks it
		assertEquals("2 folders selected", selected.getText().toString());
		// The checkbox comes from a fresh row view; two clicks untick DCIM and tick it again, so
		// the count goes 2 → 1 → 2.
		CheckBox dcim = (CheckBox)list.getAdapter().getView(indexOf(list, "DCIM"), null, list).findViewById(R.id.FolderItemCheckBox);
		dcim.performClick();
		assertEquals("1 folders selected", selected.getText().toString());
		dcim.performClick();
		assertEquals("2 folders selected", selected.getText().toString());
		// This button opens Music instead of ticking it.
		list.getAdapter().getView(indexOf(list, "Music"), null, list).findViewById(R.id.FolderItemEnter).performClick();
		waitList(phone, R.id.listView_folder);
		assertEquals("SD card/Music", path.getText().toString());
		// Inside Music the path box shows, unticked, because Music is not chosen yet.
		assertEquals(View.VISIBLE, pathBox.getVisibility());
		assertFalse(pathBox.isChecked());
		path.performClick(); // the path box ticks the current folder
		assertTrue(pathBox.isChecked());
		// DCIM, Movies and Music make 3.
		assertEquals("3 folders selected", selected.getText().toString());
		// Tapping the counter opens the chosen-folders dialog; its list is reached as the first
		// child of DialogContent's fifth child, so a change in that layout's order breaks this
		// line.
		selected.performClick();
		assertEquals(folders.getString(R.string.folder_selected_title), dialogTitle());
		ListView chosen = (ListView)((android.view.ViewGroup)((android.view.ViewGroup)Phone.dialog().findViewById(R.id.DialogContent)).getChildAt(4)).getChildAt(0);
		assertEquals(3, chosen.getAdapter().getCount());
		// A tap in the dialog's list unticks Music: 3 → 2.
		tap(chosen, indexOf(chosen, "Music"));
		assertEquals("2 folders selected", selected.getText().toString());
		click(Phone.dialog(), R.id.DialogButton3);
		waitList(phone, R.id.listView_folder);
		// After the dialog closes, the path box follows the change, since Music is no longer
		// chosen.
		assertFalse(pathBox.isChecked());
		// Back first climbs to the storage root instead of leaving the screen.
		phone.back();
		waitList(phone, R.id.listView_folder);
		assertEquals("SD card", path.getText().toString());
		phone.back(); // pending changes: asks to save
		assertEquals(folders.getString(R.string.dialog_quitfolder_title), dialogTitle());
		// The first button saves and leaves, returning to the main screen after the run.
		click(Phone.dialog(), R.id.DialogButton1);
		phone.run(1500);
		assertEquals(main, phone.top());
		// The main screen counts the two saved folders, DCIM and Movies.
		assertEquals("(2)", ((TextView)main.findViewById(R.id.Count_VideoFolder)).getText().toString());
		assertTrue(FileItem.getIndex(VideoData.getVideoFolder(), new File(Phone.storage(), "Movies").getPath()) >= 0);

		// a search opens the screen with the folders it found ticked, also one whose name begins with another's
		Videos.make(new File(Phone.storage(), "Clips/x.mp4"), 4, false);
		Videos.make(new File(Phone.storage(), "Clips2/y.mp4"), 4, false);
		// This message starts the video search, which asks before it scans; the first button
		// accepts.
		main.SendMessage(MReliPlayerActivity.TASK_SEARCHVIDEO);
		phone.run(100);
		click(Phone.dialog(), R.id.DialogButton1);
		// Waits up to about 5 s for the folder screen the search opens.
		for (int i = 0; i < 50 && !(phone.top() instanceof FolderListActivity); i++)
			phone.run(100);
		folders = (FolderListActivity)phone.top();
		list = waitList(phone, R.id.listView_folder);
		// Four matches the folders that hold videos: DCIM, Movies, Clips and Clips2.
		assertEquals("4 folders will be scanned for videos", ShadowToast.getTextOfLatestToast());
		assertEquals("4 folders selected", ((TextView)folders.findViewById(R.id.textView_selected)).getText().toString());
		// Clips2 begins with "Clips", so both boxes being ticked shows that each folder is matched
		// whole; indexOf also keeps "Clips" from matching the Clips2 row.
		assertTrue(((CheckBox)list.getAdapter().getView(indexOf(list, "Clips"), null, list).findViewById(R.id.FolderItemCheckBox)).isChecked());
		assertTrue(((CheckBox)list.getAdapter().getView(indexOf(list, "Clips2"), null, list).findViewById(R.id.FolderItemCheckBox)).isChecked());
	}

	/** A row the list recycles for a folder that cannot be ticked must not tick the row's former folder. */
	@Test
	public void recycledRowTicksOnlyItsOwnFolder() throws Exception {
		Phone phone = new Phone();
		Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, true);
		// Other sits beside the storage folder, in its parent.
		new File(Phone.storage().getParentFile(), "Other").mkdirs();
		MReliPlayerActivity main = startMain(phone);
		main.findViewById(R.id.ToolbarListFolder).performClick();
		phone.run(200);
		FolderListActivity folders = (FolderListActivity)phone.top();
		waitList(phone, R.id.listView_folder);
		folders.findViewById(R.id.ToolbarFolderBack).performClick(); // up to the folder holding the storage
		ListView list = waitList(phone, R.id.listView_folder);
		int other = indexOf(list, "Other");
		int storage = indexOf(list, Phone.storage().getName());
		// Other's row view is passed back as convertView for the storage row, as a ListView does
		// when it recycles rows while scrolling.
		View row = list.getAdapter().getView(other, null, list);
		row = list.getAdapter().getView(storage, row, list);
		// Tapping the storage row, which cannot be ticked, enters it.
		list.performItemClick(row, storage, storage);
		waitList(phone, R.id.listView_folder);
		assertEquals("SD card", ((TextView)folders.findViewById(R.id.textView_curpath)).getText().toString());
		// The count stays at 1, DCIM alone, so neither Other nor the storage was ticked through
		// the recycled view.
		assertEquals("1 folders selected", ((TextView)folders.findViewById(R.id.textView_selected)).getText().toString());
	}
}
