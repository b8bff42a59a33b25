package com.belnovio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** Job 2: a peer's Bonjour service shows in the share screen's list with its nick; a tap connects. */
@RunWith(RobolectricTestRunner.class)
public class ShareDiscoveryTest {
	@Test
	public void bonjourPeerIsListedWithItsNickAndConnects() throws Exception {
		Phone phone = new Phone();
		MReliPlayerActivity main = Shares.start(phone);
		try (Shares.Peer peer = new Shares.Peer(); JmDNS bonjour = JmDNS.create(InetAddress.getByName("127.0.0.1"), "peerphone")) {
			peer.texts.put("_moli_getinfo", "{\"type\":\"Android\", \"nick\":\"Pat\", \"version\":\"1\", \"id\":\"PeerPhone\"}");
			peer.answers.put("_moli_connection", Map.of("Connect-Result", "1", "Connect-Token", peer.token));
			bonjour.registerService(ServiceInfo.create(ShareHelper.REMOTE_TYPE, "PeerPhone", peer.port(), ""));
			main.findViewById(R.id.ToolbarShare).performClick();
			phone.run(300);
			ShareActivity share = (ShareActivity)phone.top();
			ListView list = (ListView)share.findViewById(R.id.share_listView);
			assertTrue(Shares.until(phone, 20000, () -> Phone.rows(list).toString().equals("[Pat | PeerPhone]")));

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
