package com.belnovio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.VideoData;
import com.belnovio.scd.Videos;
import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

/** The drag preview of the other phone shows here and hides at the end; this phone's drag is sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareSampleTest {
	@Test
	public void dragPreviewShowsOnTheOtherPhoneAndHides() throws Exception {
		Phone phone = new Phone();
		MReliPlayerActivity main = Shares.start(phone);
		try (Shares.Peer peer = new Shares.Peer()) {
			String token = Shares.connect(phone, peer);
			String sample = "_moli_sample?port=" + peer.port() + "&file=clip.mp4&size=1&token=" + token;

			// the peer drags its thumbnail, then lets it go
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
			peer.send(sample + "&x=0&y=0", png.toByteArray());
			assertTrue(Shares.until(phone, 3000, () -> preview(main) != null && preview(main).getVisibility() == View.VISIBLE));
			peer.send(sample + "&x=500&y=500", null); // moved to half over this screen's left edge
			assertTrue(Shares.until(phone, 3000, () -> ((FrameLayout.LayoutParams)preview(main).getLayoutParams()).leftMargin == 130 * 500 / 1000 - 130));
			peer.send(sample + "&x=65535&y=65535", null);
			assertTrue(Shares.until(phone, 3000, () -> preview(main).getVisibility() == View.GONE));
		} finally {
			phone.quit();
		}
	}

	/** This phone's drag of a list row, reported to the peer; dropped by the timer, then dropped on the share strip. */
	@Test
	public void dragOfARowSendsItsThumbnailAndTheEnd() throws Exception {
		Phone phone = new Phone();
		File clip = Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, true);
		MReliPlayerActivity main = Shares.start(phone);
		ListView list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		try (Shares.Peer peer = new Shares.Peer()) {
			// the media info makes the thumbnail; the row has it once the list is shown again
			assertTrue(Shares.until(phone, 40000, () -> VideoData.getContainsVideo(clip.getPath()) != null && VideoData.getContainsVideo(clip.getPath()).Sample != null));
			main.findViewById(R.id.TabRecent).performClick();
			phone.run(500);
			main.findViewById(R.id.TabVideo).performClick();
			int pos = list.getHeaderViewsCount();
			assertTrue(Shares.until(phone, 5000, () -> list.getChildCount() > pos && list.getItemAtPosition(pos) != null
					&& new File(String.valueOf(((Map<?, ?>)list.getItemAtPosition(pos)).get("Sample"))).isFile()));
			byte[] thumb = Files.readAllBytes(new File(VideoData.getContainsVideo(clip.getPath()).Sample).toPath());
			String token = Shares.connect(phone, peer);
			View row = list.getChildAt(pos - list.getFirstVisiblePosition());

			// the finger stays down on the row: the list's long press sends the thumbnail; held still 10 s, the timer drops it
			touch(list, MotionEvent.ACTION_DOWN, 20, row.getTop() + 10);
			Map<String, String> first = sample(phone, peer, "0");
			assertEquals("clip.mp4 " + clip.length() + " 0,0", first.get("file") + " " + first.get("size") + " " + first.get("x") + "," + first.get("y"));
			assertArrayEquals(thumb, peer.bodies.get("_moli_sample"));
			View drag = preview(main);
			assertEquals(View.VISIBLE, drag.getVisibility());
			assertTrue(Shares.until(phone, 12000, () -> drag.getVisibility() == View.GONE));
			assertEquals("65535", sample(phone, peer, "65535").get("y")); // the peer is told to hide its preview
			touch(list, MotionEvent.ACTION_UP, 20, row.getTop() + 10);
			peer.bodies.clear();
			// the drag is over, so the peer's own preview shows here again
			peer.send("_moli_sample?port=" + peer.port() + "&file=p.mp4&size=1&x=0&y=0&token=" + token, thumb);
			assertTrue(Shares.until(phone, 3000, () -> drag.getVisibility() == View.VISIBLE));
			peer.send("_moli_sample?port=" + peer.port() + "&file=p.mp4&size=1&x=65535&y=65535&token=" + token, null);

			// dragged to the right and let go over the share strip: the timer reports the place, the file is offered
			touch(list, MotionEvent.ACTION_DOWN, 20, row.getTop() + 10);
			assertEquals("0", sample(phone, peer, "0").get("x"));
			assertArrayEquals(thumb, peer.bodies.get("_moli_sample"));
			touch(list, MotionEvent.ACTION_MOVE, 220, 200);
			assertEquals(220, ((FrameLayout.LayoutParams)drag.getLayoutParams()).leftMargin);
			Map<String, String> moved = sample(phone, peer, Integer.toString(200 * 1000 / main.getResources().getDisplayMetrics().heightPixels));
			assertTrue(moved.toString(), Integer.parseInt(moved.get("x")) > 0);
			touch(list, MotionEvent.ACTION_UP, 220, 200);
			assertEquals(View.GONE, drag.getVisibility());
			assertEquals("clip.mp4", peer.next(phone, "_moli_upload", 5000).get("file"));
			assertEquals("65535", sample(phone, peer, "65535").get("x"));
		} finally {
			phone.quit();
		}
	}

	private static void touch(View v, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The next drag report the app sends the peer with that y, skipping the others. */
	private static Map<String, String> sample(Phone phone, Shares.Peer peer, String y) {
		long end = System.currentTimeMillis() + 15000;
		for (Map<String, String> s; System.currentTimeMillis() < end; )
			if ((s = peer.next(phone, "_moli_sample", 1000)) != null && y.equals(s.get("y")))
				return s;
		throw new AssertionError("no _moli_sample with y=" + y);
	}

	/** The preview, added over the list's screen when first needed. */
	private static View preview(MReliPlayerActivity main) {
		ViewGroup content = (ViewGroup)main.findViewById(android.R.id.content);
		return content.getChildCount() < 2 ? null : content.getChildAt(content.getChildCount() - 1);
	}
}
