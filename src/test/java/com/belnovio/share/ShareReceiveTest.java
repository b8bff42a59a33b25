package com.belnovio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnovio.ftpclient.FTPClient;
import com.belnovio.ftpclient.FTPTransferType;
import com.belnovio.ftpserver.FTPServerService;
import com.belnovio.scd.R;
import com.belnovio.scd.Setting;
import com.belnovio.scd.Videos;
import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

/** Receiving: a peer sends a video; refused, agreed, broken off and resumed. */
@RunWith(RobolectricTestRunner.class)
public class ShareReceiveTest {
	@Test
	public void peerUploadsAVideoThatResumes() throws Exception {
		Phone phone = new Phone();
		Shares.start(phone);
		// The clip is made in a temporary folder outside the phone's storage; its bytes stand for
		// the sender's file.
		File clip = Videos.make(Files.createTempDirectory("peer").resolve("clip.mp4").toFile(), 3, true);
		byte[] data = Files.readAllBytes(clip.toPath());
		ByteArrayOutputStream sample = new ByteArrayOutputStream();
		// An 8 by 6 PNG is sent as the request body, and the agree dialog shows it as an
		// ImageView.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", sample);
		try (Shares.Peer peer = new Shares.Peer()) {
			String token = Shares.connect(phone, peer);
			// The size is given in bytes with count=1, and the token is the one returned by
			// Shares.connect.
			String ask = "_moli_upload?port=" + peer.port() + "&file=clip.mp4&size=" + data.length + "&count=1&token=" + token;

			peer.send(ask, sample.toByteArray());
			Shares.button(phone, "clip.mp4", R.id.DialogButton3).performClick(); // refuse
			assertEquals("0", peer.next(phone, "_moli_upload_answer", 5000).get("result"));

			peer.send(ask, sample.toByteArray());
			LinearLayout content = (LinearLayout)Shares.button(phone, "clip.mp4", R.id.DialogContent);
			assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageView); // the sender's thumbnail
			Shares.button(phone, "clip.mp4", R.id.DialogButton1).performClick(); // agree
			Map<String, String> answer = peer.next(phone, "_moli_upload_answer", 5000);
			assertEquals("1", answer.get("result"));
			assertEquals(peer.token, answer.get("token"));
			// Nothing of clip.mp4 has arrived yet, so the size already held is reported as 0.
			assertEquals("0", answer.get("fileSize"));
			assertTrue(Shares.until(phone, 5000, FTPServerService::isRunning));

			// the first half arrives, then the transfer breaks off
			int half = data.length / 2;
			FTPClient ftp = new FTPClient("127.0.0.1", 2101, 10000, "UTF-8");
			ftp.login("anonymous", "anonymous");
			ftp.setType(FTPTransferType.BINARY);
			// The first put starts at offset 0 with the flag false; the second starts at offset
			// half with the flag true.
			ftp.put(new ByteArrayInputStream(data, 0, half), "clip.mp4", false);
			ftp.quit();
			File received = new File(Setting.getIncomingFolder(), "clip.mp4");
			assertEquals(half, received.length());

			// the sender asks how much is there and appends the rest
			String size = peer.send("_moli_getfilesize?port=" + peer.port() + "&file=clip.mp4&size=" + data.length + "&token=" + token, null).get("file-size").get(0);
			// The reported size equals the bytes already on disk, which is the offset the second
			// put resumes from.
			assertEquals(Integer.toString(half), size);
			ftp = new FTPClient("127.0.0.1", 2101, 10000, "UTF-8");
			ftp.login("anonymous", "anonymous");
			ftp.setType(FTPTransferType.BINARY);
			ftp.put(new ByteArrayInputStream(data, half, data.length - half), "clip.mp4", true);
			ftp.quit();
			assertArrayEquals(data, Files.readAllBytes(received.toPath()));

			// the whole file is there: nothing more to send
			assertEquals("-1", peer.send("_moli_getfilesize?port=" + peer.port() + "&file=clip.mp4&size=" + data.length + "&token=" + token, null).get("file-size").get(0));
			// For a file that is already complete, a repeated upload request is answered in the
			// reply itself, with connect-result 9.
			assertEquals("9", peer.send(ask, null).get("connect-result").get(0));
			// a request with a wrong token is turned away and the sender told so
			peer.send("_moli_getfilesize?port=" + peer.port() + "&file=clip.mp4&size=1&token=wrong", null);
			// The app sends a _moli_disallow back to the peer, carrying the token it rejected.
			assertEquals("wrong", peer.next(phone, "_moli_disallow", 5000).get("token"));
		} finally {
			phone.quit();
		}
	}
}
