package com.belnovio.scd.host;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.share.ShareHelpActivitys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a phone would, with the videos of the folder named by -Dvideos in the camera
 * folder, runs it until the video list is shown, prints what the screen shows and writes a
 * screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		String videos = System.getProperty("videos", "");
		if (!videos.isEmpty())
			for (File f : Phone.addVideos(new File(videos)))
				System.out.println("video copied to " + f);
		MReliPlayerActivity main = phone.start(MReliPlayerActivity.class, null);
		ListView list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		for (int i = 0; i < 300 && (list == null || list.getVisibility() != View.VISIBLE || list.getAdapter() == null); i++) {
			phone.run(100);
			Activity top = phone.top();
			if (top instanceof ShareHelpActivitys) {
				System.out.println("first-use help shown: " + Phone.texts(top.getWindow().getDecorView()) + "; pressing Back");
				phone.back();
			}
		}
		phone.run(2000);
		Dialog d = Phone.dialog();
		if (d != null)
			System.out.println("dialog: " + Phone.texts(d.getWindow().getDecorView()));
		System.out.println("screen: " + Phone.texts(main.getWindow().getDecorView()));
		if (list != null)
			for (String row : Phone.rows(list))
				System.out.println("row: " + row);
		phone.screenshot(new File("target/screen.png"));
		System.out.println("screenshot: target/screen.png");
	}
}
