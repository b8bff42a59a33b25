package com.belnovio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.MediaInfoActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.VideoData;
import com.belnovio.scd.Videos;
import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * A peer's Bonjour service shows in the share screen's list with its nick, and stays
 * listed through the refresh timer, the refresh button and a reopened screen; MediaInfo's device
 * list shows it too; a tap connects.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDiscoveryTest {
	@Test
	public void bonjourPeerIsListedWithItsNickAndConnects() throws Exception {
		Phone phone = new Phone();
		File clip = Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 4, false);
		MReliPlayerActivity main = Shares.start(phone);
		try (Shares.Peer peer = new Shares.Peer(); JmDNS bonjour = JmDNS.create(InetAddress.getByName("127.0.0.1"), "peerphone")) {
			peer.texts.put("_moli_getinfo", "{\"type\":\"Android\", \"nick\":\"Pat\", \"version\":\"1\", \"id\":\"PeerPhone\"}");
			peer.answers.put("_moli_connection", Map.of("Connect-Result", "1", "Connect-Token", peer.token));
			bonjour.registerService(ServiceInfo.create(ShareHelper.REMOTE_TYPE, "PeerPhone", peer.port(), ""));
			main.findViewById(R.id.ToolbarShare).performClick();
			phone.run(300);
			ShareActivity first = (ShareActivity)phone.top();
			ListView seen = (ListView)first.findViewById(R.id.share_listView);
			BooleanSupplier listed = () -> Phone.rows(seen).toString().equals("[Pat | PeerPhone]");
			assertTrue(Shares.until(phone, 20000, listed));
			assertFalse(Shares.until(phone, 5000, () -> !listed.getAsBoolean())); // the 3 s refresh keeps it
			first.findViewById(R.id.refresh).performClick();
			assertTrue(Shares.until(phone, 5000, listed));
			phone.back(); // leave the share screen

			// the device list of MediaInfo's share button, on its first open and on a later one:
			// by nick under Android once its info has come
			assertTrue(Shares.until(phone, 30000, () -> VideoData.getContainsVideo(clip.getPath()) != null));
			Intent info = new Intent(main, MediaInfoActivity.class).putExtra("FilePath", clip.getPath()).putExtra("FileSize", "1");
			peer.delays.put("_moli_getinfo", 2000L); // its info comes after Bonjour's last word
			for (int open = 0; open < 2; open++) {
				phone.start(MediaInfoActivity.class, info).findViewById(R.id.Info_Btn_Share).performClick();
				phone.run(300);
				View devices = phone.top().findViewById(R.id.layout_device_list);
				assertTrue(Shares.until(phone, 10000, () -> Phone.texts(devices).toString().equals("[Android, Pat, PeerPhone]")));
				phone.back();
				phone.back();
			}

			main.findViewById(R.id.ToolbarShare).performClick(); // reopened
			phone.run(300);
			ShareActivity share = (ShareActivity)phone.top();
			assertNotSame(first, share);
			ListView list = (ListView)share.findViewById(R.id.share_listView);
			assertTrue(Shares.until(phone, 10000, () -> Phone.rows(list).toString().equals("[Pat | PeerPhone]")));

			// a tap cancelled before the peer's yes comes: the late yes is let be
			AtomicReference<Throwable> crash = Shares.crashes();
			peer.delays.put("_moli_connection", 1000L);
			list.getAdapter().getView(0, null, list).performClick();
			assertNotNull(peer.next(phone, "_moli_connection", 5000));
			Shares.button(phone, "PeerPhone", R.id.DialogButton1).performClick(); // cancel
			assertNotNull(peer.next(phone, "_moli_connection_cancel", 5000)); // after the yes
			phone.run(500);
			assertNull(crash.get());
			assertNull(ShareHelper.getInstance().getRemoteService());
			peer.delays.remove("_moli_connection");

			list.getAdapter().getView(0, null, list).performClick(); // tap the peer
			Map<String, String> ask = peer.next(phone, "_moli_connection", 5000);
			assertEquals(ShareHelper.getInstance().getToken(), ask.get("token"));
			assertEquals("8070", ask.get("port"));
			assertTrue(Shares.until(phone, 5000, () -> share.findViewById(R.id.connectedLayout).getVisibility() == View.VISIBLE
					&& main.findViewById(R.id.ShareLayout).getVisibility() == View.VISIBLE));
			assertEquals("PeerPhone", ((TextView)share.findViewById(R.id.remoteName)).getText().toString());
			assertEquals(peer.token, ShareHelper.getInstance().getRemoteService().getToken());
		} finally {
			phone.quit();
		}
	}
}
