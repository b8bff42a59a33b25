/*
 * Starts the video list with a clip on storage and expects the first-use help on top, with five
 * pages and five dots. The highlighted dot must follow the current page. It then sends the help
 * through pause, stop, restart, start and resume by hand, and checks that it is back on page 0 and
 * still open after a left drag. Finally it jumps to the last page, drags past it without lifting,
 * and waits for the list to show the clip.
 */
package com.belnovio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.Videos;
import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The first-use help's five pages with dots; leaving it makes the list look for videos. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelpTest {
	@Test
	public void fivePagesWithDotsAndTheListAfterwards() throws Exception {
		Phone phone = new Phone();
		Videos.make(new File(Phone.storage(), "DCIM/clip.mp4"), 3, true);
		MReliPlayerActivity main = phone.start(MReliPlayerActivity.class, null);
		phone.run(1500);
		try {
			ShareHelpActivitys help = (ShareHelpActivitys)phone.top();
			ViewPager pager = (ViewPager)help.findViewById(R.id.guidePages);
			ViewGroup dots = (ViewGroup)help.findViewById(R.id.viewGroup);
			assertEquals(5, pager.getAdapter().getCount());
			assertEquals(5, dots.getChildCount());
			for (int page = 0; page < 5; page++) {
				pager.setCurrentItem(page);
				phone.run(100);
				// For each shown page, only the dot at that index must come from
				// sharehelp_circle1; the others come from commend_circle2, checked through the
				// resource each background was created from.
				for (int i = 0; i < 5; i++)
					assertEquals(i == page ? R.drawable.sharehelp_circle1 : R.drawable.commend_circle2,
							shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
			}
			// home and back (the system's part): the help starts again on page 0, where dragging left only turns the page
			Instrumentation system = new Instrumentation();
			system.callActivityOnPause(help);
			system.callActivityOnStop(help);
			system.callActivityOnRestart(help);
			system.callActivityOnStart(help);
			system.callActivityOnResume(help);
			phone.run(300);
			// Looked up again after the restart, so the checks use whatever pager the activity now
			// shows.
			pager = (ViewPager)help.findViewById(R.id.guidePages);
			assertEquals(0, pager.getCurrentItem());
			long t0 = SystemClock.uptimeMillis();
			// A 200 px drag from x=300 to x=100 over 100 ms, with a finger lifting at the end.
			pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 300, 200, 0));
			pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
			pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100, MotionEvent.ACTION_UP, 100, 200, 0));
			phone.run(300);
			assertFalse(help.isFinishing());
			pager.setCurrentItem(4);
			phone.run(300);

			View last = null; // the last page, beside its neighbour in the pager
			// Of the pager's children, the one whose sharelayout5 is visible is the last page; if
			// none matched, last would stay null and the next assertion would fail.
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getChildAt(i).findViewById(R.id.sharelayout5).getVisibility() == View.VISIBLE)
					last = pager.getChildAt(i);
			assertEquals(View.GONE, last.findViewById(R.id.sharetopImageView).getVisibility()); // the guide button instead

			// dragging on past the last page leaves the help
			long t = SystemClock.uptimeMillis();
			// Only down and move are sent this time, with no up, so the help must leave while the
			// finger is still down.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
			ListView list = (ListView)main.findViewById(R.id.ListViewVideoFile);
			// Polled for up to 10000 ms, until the main activity is on top and its list shows a
			// row containing clip.mp4.
			assertTrue(Shares.until(phone, 10000, () -> phone.top() == main && list.getVisibility() == View.VISIBLE
					&& Phone.rows(list).toString().contains("clip.mp4")));
		} finally {
			phone.quit();
		}
	}
}
