package com.belnovio.share;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Job 5: the drag preview of the other phone shows here and hides at the end. */
@RunWith(RobolectricTestRunner.class)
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

	/** The preview, added over the list's screen when first needed. */
	private static View preview(MReliPlayerActivity main) {
		ViewGroup content = (ViewGroup)main.findViewById(android.R.id.content);
		return content.getChildCount() < 2 ? null : content.getChildAt(content.getChildCount() - 1);
	}
}
