/*
 * Checks that sharing follows both the Settings box and the Wi-Fi link on a simulated phone.
 * Turning the box on must start the share server on port 8070 and announce it by Bonjour under the
 * share name. Losing Wi-Fi must stop the server, and getting Wi-Fi back must start it again.
 * Turning the box off must stop the server, withdraw the Bonjour service and store the setting as
 * off. Shares.until drives the phone in 100 ms steps between checks, so every wait has an upper
 * bound.
 */
package com.belnovio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnovio.scd.HttpRequest;
import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.Setting;
import com.belnovio.scd.host.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** Sharing starts and stops from the Settings box and with the Wi-Fi connection. */
@RunWith(RobolectricTestRunner.class)
public class ShareStartTest {
	@Test
	public void settingsBoxAndWifiStartAndStopTheServerAndBonjour() throws Exception {
		Phone phone = new Phone();
		Phone.wifi(true);
		// Starts the main list and runs it for 1.5 s, then goes back once before the toolbar is
		// used.
		MReliPlayerActivity main = phone.start(MReliPlayerActivity.class, null);
		phone.run(1500);
		phone.back();
		try {
			main.findViewById(R.id.ToolbarSetting).performClick();
			// Gives the settings screen 300 ms to come up, so phone.top() is that screen when the
			// box is clicked.
			phone.run(300);
			phone.top().findViewById(R.id.layout_openshare).performClick();
			assertTrue(Shares.until(phone, 10000, () -> ShareHelper.getInstance().isStarted()));
			// Exactly one service must be found, named with the share name and on port 8070; a
			// second announcement would make the list longer and fail.
			assertEquals("[" + Setting.getShareName() + ":8070]", services());
			// The info answer echoes the id sent in the query, here "x".
			JSONObject info = HttpRequest.httpRequestJSONObject("http://127.0.0.1:8070/_moli_getinfo?id=x");
			assertEquals("Android", info.getString("type"));
			assertEquals("x", info.getString("id"));

			Phone.wifi(false); // the connection drops: sharing stops
			assertTrue(Shares.until(phone, 10000, () -> !ShareHelper.getInstance().isStarted()));
			// With the server down the JSON request yields null rather than throwing.
			assertNull(HttpRequest.httpRequestJSONObject("http://127.0.0.1:8070/_moli_getinfo?id=x"));
			Phone.wifi(true); // and comes back with it
			assertTrue(Shares.until(phone, 10000, () -> ShareHelper.getInstance().isStarted()));

			// A second click on the same box toggles sharing off.
			phone.top().findViewById(R.id.layout_openshare).performClick(); // the box off
			assertTrue(Shares.until(phone, 10000, () -> !ShareHelper.getInstance().isStarted()));
			assertEquals("[]", services());
			assertNull(HttpRequest.httpRequestJSONObject("http://127.0.0.1:8070/_moli_getinfo?id=x"));
			assertFalse(Setting.getIsOpenShare());
		} finally {
			// The phone is shut down even when an assertion above fails.
			phone.quit();
		}
	}

	/** The share services a peer that joins the network now finds by Bonjour, as name:port. */
	private static String services() throws Exception {
		List<String> found = new ArrayList<>();
		// A separate JmDNS instance on the loopback plays a peer that has just joined; closing it
		// ends its discovery.
		try (JmDNS peer = JmDNS.create(InetAddress.getByName("127.0.0.1"), "peer")) {
			// Waits up to 4 s for answers, so an empty result costs the full 4 s.
			for (ServiceInfo info : peer.list(ShareHelper.REMOTE_TYPE, 4000))
				found.add(info.getName() + ":" + info.getPort());
		}
		// List.toString gives "[Name:8070]" for one service and "[]" for none, the two forms the
		// test compares against.
		return found.toString();
	}
}
