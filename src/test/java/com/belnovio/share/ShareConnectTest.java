package com.belnovio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import java.util.Map;

/** A peer asks to connect; refuse, agree, busy, cancel and disconnect from both sides. */
@RunWith(RobolectricTestRunner.class)
public class ShareConnectTest {
	@Test
	public void peerConnectsAndDisconnects() throws Exception {
		Phone phone = new Phone();
		MReliPlayerActivity main = Shares.start(phone);
		try (Shares.Peer peer = new Shares.Peer()) {
			main.findViewById(R.id.ToolbarShare).performClick();
			phone.run(300);
			ShareActivity share = (ShareActivity)phone.top();
			String ask = "_moli_connection?name=Peer&port=" + peer.port() + "&token=" + peer.token;

			// refused: the peer hears result 0 and nothing stays connected
			peer.send(ask, null);
			Shares.button(phone, "Peer", R.id.DialogButton3).performClick();
			assertEquals("0", peer.next(phone, "_moli_connection_answer", 5000).get("result"));
			assertNull(ShareHelper.getInstance().getRemoteService());

			// cancelled by the peer while the question is up
			peer.send(ask, null);
			Shares.button(phone, "Peer", R.id.DialogButton3);
			peer.send("_moli_connection_cancel?_token=" + peer.token, null);
			assertTrue(Shares.until(phone, 5000, () -> Phone.dialog() == null && ShareHelper.getInstance().getRemoteService() == null));

			// agreed: the answer carries the peer's token and this phone's own
			peer.send(ask, null);
			Shares.button(phone, "Peer", R.id.DialogButton1).performClick();
			Map<String, String> answer = peer.next(phone, "_moli_connection_answer", 5000);
			assertEquals("1", answer.get("result"));
			assertEquals(peer.token, answer.get("token"));
			String appToken = answer.get("_token");
			assertEquals(ShareHelper.getInstance().getToken(), appToken);
			assertTrue(Shares.until(phone, 3000, () -> main.findViewById(R.id.ShareLayout).getVisibility() == View.VISIBLE
					&& share.findViewById(R.id.connectedLayout).getVisibility() == View.VISIBLE));
			assertEquals("127.0.0.1", ((TextView)share.findViewById(R.id.remoteDesc)).getText().toString());
			assertEquals(1, Phone.rows((ListView)share.findViewById(R.id.share_listView)).size()); // the log: connected

			// another phone is told the connection is busy; the connected peer asking again is agreed at once
			assertEquals("2", peer.send("_moli_connection?name=Other&port=1&token=t", null).get("connect-result").get(0));
			Map<String, java.util.List<String>> again = peer.send(ask, null);
			assertEquals("1", again.get("connect-result").get(0));
			assertEquals(appToken, again.get("connect-token").get(0));

			// the peer disconnects
			peer.send("_moli_disconnection?port=" + peer.port() + "&token=" + appToken, null);
			assertTrue(Shares.until(phone, 3000, () -> main.findViewById(R.id.ShareLayout).getVisibility() == View.GONE
					&& ShareHelper.getInstance().getRemoteService() == null));
			assertNotNull(Phone.dialog());
			Phone.dialog().findViewById(R.id.DialogButton1).performClick();

			// connected again, then this phone disconnects from the share screen
			peer.send(ask, null);
			Shares.button(phone, "Peer", R.id.DialogButton1).performClick();
			assertNotNull(peer.next(phone, "_moli_connection_answer", 5000));
			assertTrue(Shares.until(phone, 3000, () -> share.findViewById(R.id.connectedLayout).getVisibility() == View.VISIBLE));
			share.findViewById(R.id.disconnectionButton).performClick();
			assertEquals(peer.token, peer.next(phone, "_moli_disconnection", 5000).get("token"));
			assertTrue(Shares.until(phone, 3000, () -> main.findViewById(R.id.ShareLayout).getVisibility() == View.GONE));
			assertEquals(View.GONE, share.findViewById(R.id.connectedLayout).getVisibility());
		} finally {
			phone.quit();
		}
	}
}
