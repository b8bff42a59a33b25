package com.belnovio.scd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {
	Phone phone;
	MReliPlayerActivity main;

	/** Starts the list with the given camera videos (4 s each) and closes the first-use help. */
	ListView list(String... names) throws Exception {
		phone = new Phone();
		for (String n : names)
			Videos.make(new File(Phone.storage(), "DCIM/" + n), 4, true);
		main = phone.start(MReliPlayerActivity.class, null);
		phone.run(1500);
		phone.back();
		ListView list = (ListView)main.findViewById(R.id.ListViewVideoFile);
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < names.length); i++)
			phone.run(100);
		return list;
	}

	/** Taps the row of the list whose texts hold the name, as a finger does. */
	void tap(ListView list, String name) {
		List<String> rows = Phone.rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(name)) {
				long t = SystemClock.uptimeMillis();
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				phone.run(300);
				return;
			}
		throw new AssertionError(name + " not in " + rows);
	}

	PlayerActivity player() {
		for (int i = 0; i < 50 && !(phone.top() instanceof PlayerActivity); i++)
			phone.run(100);
		return (PlayerActivity)phone.top();
	}

	@Test
	public void systemDecoderPlays() throws Exception {
		ListView list = list("a.mp4", "b.mp4");
		Phone.mediaPlayerKnows(new File(Phone.storage(), "DCIM/a.mp4"));
		System.out.println("rows " + Phone.rows(list));
		org.robolectric.shadows.ShadowLog.stream = System.out;
		tap(list, "a.mp4");
		System.out.println("top " + phone.top());
		PlayerActivity p = player();
		phone.run(1500);
		System.out.println("screen " + Phone.texts(p.getWindow().getDecorView()));
		ControlpanelView c = ControlpanelView.getInstance();
		System.out.println("player " + c._player + " pos " + (c._player == null ? -1 : c._player.GetPos()));
	}
}
