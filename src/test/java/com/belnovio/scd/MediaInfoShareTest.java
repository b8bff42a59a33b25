/*
 * Checks the share button of MediaInfoActivity in several states, using MediaInfoTest's list() and
 * info() helpers on the one phone held by that instance. With Wi-Fi on and sharing off, a tap
 * shows only a toast. With sharing on, it starts SendListActivity with the file. With Wi-Fi lost,
 * it opens a dialog. With a connected remote service, the label names that service. Sharing and
 * the remote service are global, so the finally block resets them even when an assertion fails.
 */
package com.belnovio.scd;

import static com.belnovio.scd.FileListTest.click;
import static com.belnovio.scd.FileListTest.dialogTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import com.belnovio.scd.host.Phone;
import com.belnovio.share.RemoteService;
import com.belnovio.share.SendListActivity;
import com.belnovio.share.ShareHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import java.io.File;

/** MediaInfoActivity's share button states (its own class: a JVM of its own, apart from MediaInfoTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaInfoShareTest {
	/**
	 * Used as a helper, not run as a test: list() sets its phone and main fields, and every later
	 * info() call uses them.
	 */
	final MediaInfoTest t = new MediaInfoTest();

	@Test
	public void shareButtonFollowsWifiAndSharing() throws Exception {
		t.list(new File(Phone.storage(), "DCIM/clip.mp4"));
		Phone.wifi(true);
		MediaInfoActivity info = t.info();
		Button share = (Button)info.findViewById(R.id.Info_Btn_Share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick(); // sharing is off
		assertEquals(info.getString(R.string.share_open), ShadowToast.getTextOfLatestToast());
		info.finish();
		t.phone.run(200);

		Setting.setIsOpenShare(true);
		// Turning sharing on starts a handler in the main activity, so its flag is polled in 100
		// ms steps, up to 100 times, before the info screen opens.
		for (int i = 0; i < 100 && MReliPlayerActivity._startShareHandlerFlag; i++)
			t.phone.run(100);
		try {
			info = t.info();
			info.findViewById(R.id.Info_Btn_Share).performClick();
			Intent send = MediaInfoTest.started();
			assertEquals(SendListActivity.class.getName(), send.getComponent().getClassName());
			// The FileItem travels in a bundle under these keys, and its path must end with the
			// listed video's path.
			FileItem item = (FileItem)send.getBundleExtra("bundel").getSerializable("waitintForUpload");
			assertTrue(item.FilePath.endsWith("DCIM/clip.mp4"));
			t.phone.run(200);

			info = t.info();
			Phone.wifi(false); // Wi-Fi lost while the screen is up
			info.findViewById(R.id.Info_Btn_Share).performClick();
			assertEquals(info.getString(R.string.link_title), dialogTitle());
			click(Phone.dialog(), R.id.DialogButton3);
			info.finish();
			t.phone.run(200);

			Phone.wifi(true);
			RemoteService den = new RemoteService();
			den.setName("den-phone");
			den.setNick("Den");
			den.setConnected(true);
			ShareHelper.getInstance().setRemoteService(den);
			info = t.info();
			assertEquals("Send to Den", ((Button)info.findViewById(R.id.Info_Btn_Share)).getText().toString());
		} finally {
			ShareHelper.getInstance().setRemoteService(null);
			Setting.setIsOpenShare(false);
			// Waits for the stop handler in the same way, so sharing is fully off when the test
			// ends.
			for (int i = 0; i < 100 && MReliPlayerActivity._stopShareHandlerFlag; i++)
				t.phone.run(100);
		}
	}
}
