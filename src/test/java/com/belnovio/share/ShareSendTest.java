/*
 * Generates a noisy MPEG-4 clip with ffmpeg and runs a rate-limited Apache FTP server that stands
 * for the peer's receiver. A first share from MediaInfo is cancelled while the peer's delayed
 * answer 3 is pending, and the late answer must still show as a decline without any crash. Two
 * more attempts follow. Each time the peer probes with _moi_askap, gets tapped in the device list,
 * and receives _moli_connection then _moli_upload. It answers by hand with the size already in its
 * inbox, so the app sends from that offset. The first attempt is cancelled mid-transfer, and the
 * second resumes and completes.
 */
package com.belnovio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.MediaInfoActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.VideoData;
import com.belnovio.scd.host.Phone;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sending (and the access-point probe): the MediaInfo share button opens the device
 * list, picking the peer connects and uploads; the first try is cancelled, the second resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSendTest {
	@Test
	public void sendsAVideoFromTheDeviceListCancelsAndResumes() throws Exception {
		Phone phone = new Phone();
		// 10 MB of noise: more than the sockets buffer, so the upload takes its time and shows progress
		File clip = new File(Phone.storage(), "DCIM/clip.mp4");
		clip.getParentFile().mkdirs();
		// ffmpeg must be on the path, and waitFor() returns its exit code, which must be 0. At 8
		// Mbit/s for 10 s that is about 80 Mbit, roughly 10 MB. The noise keeps the frames hard to
		// compress, so the size stays near that figure.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=10:size=320x240:rate=25",
				"-vf", "noise=alls=100:allf=t", "-c:v", "mpeg4", "-b:v", "8M", clip.getPath()).inheritIO().start().waitFor());
		byte[] data = Files.readAllBytes(clip.toPath());
		MReliPlayerActivity main = Shares.start(phone);
		File inbox = Files.createTempDirectory("peer").toFile();
		// Upload is capped at a quarter of the file per second; for a 10,000,000-byte clip that is
		// 2,500,000 bytes a second.
		FtpServer ftp = peerFtp(inbox, data.length / 4); // the peer's receiver, four seconds for the file
		try (Shares.Peer peer = new Shares.Peer()) {
			assertTrue(Shares.until(phone, 30000, () -> VideoData.getContainsVideo(clip.getPath()) != null)); // listed
			// The peer agrees to every connection and reports its nick Pat, which the device list
			// must show.
			peer.answers.put("_moli_connection", Map.of("Connect-Result", "1", "Connect-Token", peer.token));
			peer.texts.put("_moli_getinfo", "{\"type\":\"Android\", \"nick\":\"Pat\", \"version\":\"1\", \"id\":\"APPeer\"}");
			// asked, then cancelled before the peer's no comes: the late no is shown all the same
			AtomicReference<Throwable> crash = Shares.crashes();
			// A no (result 3), held back for 1500 ms so the cancel below happens before it
			// arrives.
			peer.answers.put("_moli_upload", Map.of("Connect-Result", "3"));
			peer.delays.put("_moli_upload", 1500L);
			Intent first = new Intent(main, MediaInfoActivity.class).putExtra("FilePath", clip.getPath()).putExtra("FileSize", "1");
			phone.start(MediaInfoActivity.class, first).findViewById(R.id.Info_Btn_Share).performClick();
			phone.run(300);
			// The probe makes the peer known to the open device list.
			peer.send("_moi_askap?name=APPeer&port=" + peer.port() + "&token=ap", null);
			ViewGroup peers = (ViewGroup)phone.top().findViewById(R.id.share_android);
			assertTrue(Shares.until(phone, 5000, () -> Phone.texts(peers).contains("Pat")));
			peers.getChildAt(0).performClick();
			assertNotNull(peer.next(phone, "_moli_upload", 5000));
			Shares.button(phone, "clip.mp4", R.id.DialogButton1).performClick(); // cancel
			assertNotNull(peer.next(phone, "_moli_disconnection", 5000)); // after the no
			// Even though the transfer was cancelled, the delayed no still brings up a dialog
			// saying Pat declined.
			Shares.button(phone, "Pat declined", R.id.DialogButton1).performClick();
			assertNull(crash.get());
			// With these removed, later upload requests get no automatic answer, so the test can
			// reply by hand with _moli_upload_answer.
			peer.answers.remove("_moli_upload");
			peer.delays.remove("_moli_upload");

			for (int attempt = 0; attempt < 2; attempt++) {
				Intent info = new Intent(main, MediaInfoActivity.class).putExtra("FilePath", clip.getPath()).putExtra("FileSize", "1");
				phone.start(MediaInfoActivity.class, info).findViewById(R.id.Info_Btn_Share).performClick();
				phone.run(300);
				SendListActivity list = (SendListActivity)phone.top();
				// the peer is the access point and probes this phone
				Map<String, List<String>> probe = peer.send("_moi_askap?name=APPeer&port=" + peer.port() + "&token=ap", null);
				assertEquals("8070", probe.get("port").get(0));
				ViewGroup androids = (ViewGroup)list.findViewById(R.id.share_android);
				// Exactly one child is required, so repeated probes must not list the peer twice.
				assertTrue(Shares.until(phone, 5000, () -> androids.getChildCount() == 1 && Phone.texts(androids).contains("Pat")));
				androids.getChildAt(0).performClick();

				// The token the app sends in its connection request; the upload answer has to
				// return it.
				String appToken = peer.next(phone, "_moli_connection", 5000).get("token");
				Map<String, String> ask = peer.next(phone, "_moli_upload", 5000);
				assertEquals("clip.mp4", ask.get("file"));
				assertEquals(Integer.toString(data.length), ask.get("size"));
				File got = new File(inbox, "clip.mp4");
				// File.length() is 0 for a missing file, so the first attempt starts from 0. The
				// second attempt reports the partial length, and the app resumes from there.
				peer.send("_moli_upload_answer?result=1&token=" + appToken + "&fileSize=" + got.length(), null);
				LinearLayout content = (LinearLayout)Phone.dialog().findViewById(R.id.DialogContent);
				// The progress bar is the last child of the dialog's content.
				ProgressBar bar = (ProgressBar)content.getChildAt(content.getChildCount() - 1);
				TextView strip = (TextView)main.findViewById(R.id.ProgressText);
				// under way: the progress shows in the dialog and on the share strip
				assertTrue(Shares.until(phone, 5000, () -> bar.getProgress() > 0 && strip.getVisibility() == View.VISIBLE));
				// One or two digits not starting with 0, so anything from 1% to 99% matches, but
				// neither 0% nor 100%.
				assertTrue(strip.getText().toString().matches("[1-9][0-9]?%"));
				if (attempt == 0) {
					Phone.dialog().findViewById(R.id.DialogButton1).performClick(); // cancel
					assertNotNull(peer.next(phone, "_moli_disconnection", 5000));
					// Polls every 500 ms until two readings in a row give the same length.
					for (long before = -1; before != got.length(); phone.run(500))
						before = got.length(); // what was on its way has arrived
					assertTrue(got.length() > 0 && got.length() < data.length);
				}
				else {
					// The resumed send must fill the file and close its dialog within 10 s.
					assertTrue(Shares.until(phone, 10000, () -> got.length() == data.length && Phone.dialog() == null));
					assertArrayEquals(data, Files.readAllBytes(got.toPath()));
					assertEquals(100, bar.getProgress());
					assertNotNull(peer.next(phone, "_moli_disconnection", 5000)); // the send is done
				}
				// The share strip is hidden after each attempt, whether it was cancelled or
				// completed.
				assertEquals(View.GONE, main.findViewById(R.id.ShareLayout).getVisibility());
			}
		} finally {
			// Stopping the server in finally releases its listener on port 2101 even when an
			// assertion fails.
			ftp.stop();
			phone.quit();
		}
	}

	/** An FTP server such as the peer's, on the app's port 2101, that takes that many bytes a second. */
	static FtpServer peerFtp(File root, int rate) throws Exception {
		// The listener is bound only to the loopback address, on the port the app uploads to.
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(2101);
		server.addListener("default", listener.createListener());
		ConnectionConfigFactory config = new ConnectionConfigFactory();
		config.setAnonymousLoginEnabled(true);
		server.setConnectionConfig(config.createConnectionConfig());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(root.getPath());
		// TransferRatePermission takes the download rate first and the upload rate second, with 0
		// meaning no limit; so only uploads are capped, at rate bytes a second.
		user.setAuthorities(List.of(new WritePermission(), new TransferRatePermission(0, rate)));
		// The user is saved into the factory's user manager before createServer, so anonymous
		// logins map to this home folder and these permissions.
		server.getUserManager().save(user);
		FtpServer ftp = server.createServer();
		ftp.start();
		return ftp;
	}
}
