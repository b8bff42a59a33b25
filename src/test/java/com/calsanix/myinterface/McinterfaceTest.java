/*
 * Tests mcinterface's entry points by the messages they leave in the Android log and by whether
 * the activity they get finishes. Log lines are read back per tag through Robolectric's ShadowLog.
 * Each ad or push call shows up as one message under its own tag, so counting messages shows
 * whether a call reached its target or was skipped. The counted variants keep their counts in
 * SharedPreferences, so later calls within one test see the counts of earlier ones.
 */
package com.calsanix.myinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class McinterfaceTest {
	/** The messages logged under a tag so far. */
	private static List<String> logs(String tag) {
		// Keeps only the message text of each entry, in logging order, so tests can compare whole
		// lists.
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			out.add(item.msg);
		return out;
	}

	private static Activity activity() {
		// setup() takes a plain Activity through create, start and resume, so it is live when
		// handed to an entry point.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void everyStartAsksThePushManagerThroughP3() throws Exception {
		Phone phone = new Phone();
		MReliPlayerActivity first = phone.start(MReliPlayerActivity.class, null);
		// Starting the main activity asks for push messages once with repeat on, so the single JM
		// line ends in " (repeat)".
		assertEquals(List.of("no push messages for id YOUR_HZ_APP_KEY (repeat)"), logs("JM"));
		phone.start(MReliPlayerActivity.class, null);
		phone.run(300);
		// A second start adds exactly one more JM line, and the first activity is left running.
		assertEquals(2, logs("JM").size());
		assertFalse(first.isFinishing());
	}

	@Test
	public void entryPointsReachTheirStandIns() {
		mcinterface inf = new mcinterface();
		Activity a = activity();
		inf.setmyinterfaceeS(a);
		inf.setmyinterfaceMedia(a);
		inf.setmyinterfaceBanner(a);
		inf.setmyinterfaceBanner(a);
		inf.setmyinterfacevgmedia(a);
		// Each entry point logs under its own tag: LMA, MediaManager, BManager and VgCpManager.
		assertEquals(List.of("no ad"), logs("LMA"));
		assertEquals(List.of("no ad for YOUR_KG_APP_KEY/anzhi_234"), logs("MediaManager"));
		// Only the second banner message is checked; by the time it is logged, BManager's alpha
		// has been set to 127.
		assertEquals("no banner for YOUR_KG_APP_KEY/anzhi_300, alpha 127", logs("BManager").get(1));
		assertEquals(List.of("no ad 1 for id YOUR_VG_APP_KEY"), logs("VgCpManager"));
		assertFalse(a.isFinishing());

		Activity exit = activity();
		inf.setmyinterfaceeSexit3(exit); // after the set moment: finishes through ExitListener.onExit
		assertTrue(exit.isFinishing());
		Activity media = activity();
		// The media exit entry also finishes the activity it is given.
		inf.setmyinterfaceMediaexit(media);
		assertTrue(media.isFinishing());
	}

	@Test
	public void countedVariantsSkipTheirFirstCalls() {
		// setmyinterfaceP1 and setmyinterfaceP2 share one call count, so the skip depends on how
		// many calls came before.
		mcinterface inf = new mcinterface();
		Activity a = activity();
		inf.setmyinterfaceP1(a, 2); // first call ever: counted, nothing shown
		assertEquals(0, logs("JM").size());
		inf.setmyinterfaceP1(a, 2);
		assertEquals(1, logs("JM").size());
		inf.setmyinterfaceP2(a, 2); // shares P1's count (1): counts to 2, nothing shown
		assertEquals(1, logs("JM").size());
		inf.setmyinterfaceP2(a, 2);
		assertEquals(2, logs("JM").size());

		Activity exit = activity();
		inf.setmyinterfaceeSexit2(exit); // a skipped exit call still finishes
		assertTrue(exit.isFinishing());
		// The exit entry's own count is stored under "logincount" in "myfilelogincountesexit", and
		// it reads 1 after one call.
		assertEquals(1, exit.getSharedPreferences("myfilelogincountesexit", 0).getInt("logincount", 0));
		inf.setmyinterfaceeS1(a); // the eS count is apart from the exit count: skipped
		assertEquals(0, logs("LMA").size());
	}
}
