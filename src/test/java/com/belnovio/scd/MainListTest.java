/*
 * Puts one three-second video in the emulated storage's DCIM folder and starts the main activity.
 * After Back closes the first screen, it checks that the list shows exactly that video and that
 * the count label reads "(1)".
 */
package com.belnovio.scd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {
	@Test
	public void startsAndListsTheCameraVideo() throws Exception {
		Phone phone = new Phone();
		Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 3, true);
		MReliPlayerActivity main = phone.start(MReliPlayerActivity.class, null);
		phone.run(1500);
		phone.back(); // closes the first-use help, which shows the list
		ListView list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		// The adapter only appears once the scan is done, so the looper runs in 100 ms steps, up
		// to 100 times, until it is set.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++)
			phone.run(100);
		assertEquals(View.VISIBLE, list.getVisibility());
		List<String> rows = Phone.rows(list);
		assertEquals(rows.toString(), 1, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("clip.mp4"));
		assertEquals("(1)", ((TextView)main.findViewById(R.id.Count_AllVideos)).getText().toString());
	}
}
