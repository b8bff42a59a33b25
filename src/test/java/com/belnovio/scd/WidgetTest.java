/*
 * Checks the home-screen widget end to end on one simulated device. The main list saves the videos
 * the widget will show, the update broadcast fills two slots, and the repeating alarm moves them
 * to another pair. A tap on a slot opens the list with that file, which starts the player, and
 * deleting then disabling widgets first keeps and then cancels the alarm. Each step reads what the
 * one before left: the saved JSON, the widget id and the alarm.
 */
package com.belnovio.scd;

import static com.belnovio.scd.FileListTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.belnovio.scd.host.Phone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	/** The picture a widget slot shows, as the sample's address; null when the slot is hidden. */
	static String sample(View widget, int id) throws Exception {
		// A hidden slot counts as empty even if it still holds a picture.
		ImageView v = (ImageView)widget.findViewById(id);
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// ImageView keeps a URI set on it in the private field mUri, read here by reflection. A
		// shown slot with no URI comes back as the string "null".
		Field uri = ImageView.class.getDeclaredField("mUri");
		uri.setAccessible(true);
		return String.valueOf(uri.get(v));
	}

	@Test
	public void showsTwoSavedVideosAdvancesAndPlaysATap() throws Exception {
		Phone phone = new Phone();
		for (String n : new String[] { "a", "b", "c" })
			Videos.make(new File(Phone.storage(), "DCIM/" + n + ".mp4"), 4, false);
		MReliPlayerActivity main = startMain(phone);
		Context app = RuntimeEnvironment.getApplication();
		String saved = "";
		// Three "sample" keys split the JSON into four pieces, so the loop runs until three are
		// saved and none is empty. It gives up after 60 rounds of 500 ms, flipping tabs each
		// round.
		for (int i = 0; i < 60 && !(saved.split("\"sample\"").length == 4 && !saved.contains("\"sample\":\"\"")); i++) {
			phone.run(500); // the list saves the widget's data each time it loads: the user flips tabs
			main.findViewById(i % 2 == 0 ? R.id.TabRecent : R.id.TabVideo).performClick();
			saved = app.getSharedPreferences("moliwidget", 0).getString("video", "");
		}
		assertEquals(saved, 4, saved.split("\"sample\"").length);
		JSONArray videos = new JSONArray(saved);
		Map<String, String> paths = new HashMap<>(); // sample -> video
		for (int i = 0; i < videos.length(); i++)
			paths.put(videos.getJSONObject(i).getString("sample"), videos.getJSONObject(i).getString("path"));
		// Three distinct samples mean each of the three videos has its own picture, so a slot's
		// picture identifies its video.
		assertEquals(3, paths.size());

		// the home screen adds the widget: the system's update broadcast
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget only registers an id; the update broadcast that follows is what makes the
		// provider fill its views.
		int id = widgets.createWidget(MReliWidgetProvider.class, R.layout.widget);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		phone.run(200);
		View widget = widgets.getViewFor(id);
		String one = sample(widget, R.id.VideoSample1), two = sample(widget, R.id.VideoSample2);
		assertTrue(one + " " + two, paths.containsKey(one) && paths.containsKey(two) && !one.equals(two));

		// the refresh alarm advances the pair
		ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The provider is expected to schedule a repeating alarm every 10000 ms.
		assertEquals(10000, alarm.getIntervalMs());
		// Fires the alarm's PendingIntent by hand instead of waiting for the interval.
		alarm.operation.send();
		phone.run(200);
		widget = widgets.getViewFor(id);
		String three = sample(widget, R.id.VideoSample1), four = sample(widget, R.id.VideoSample2);
		assertTrue(three + " " + four, paths.containsKey(three) && paths.containsKey(four) && !three.equals(four));
		// The first slot must show a different video after the alarm.
		assertNotEquals(one, three);

		// a tap plays that slot's video: the list opens with it and starts the player
		widget.findViewById(R.id.VideoLayout2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Peek leaves the request in place, so the activity still starts and the loop below can
		// find the player on top.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(MReliPlayerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(paths.get(four), open.getStringExtra("file"));
		for (int i = 0; i < 50 && !(phone.top() instanceof PlayerActivity); i++)
			phone.run(100);
		// The player must receive as "video" the path that slot two's sample maps to.
		assertEquals(paths.get(four), phone.top().getIntent().getStringExtra("video"));

		// removing one of two widgets keeps their shared refresh alarm
		int other = widgets.createWidget(MReliWidgetProvider.class, R.layout.widget);
		// With two widgets placed, deleting one must leave the shared alarm scheduled.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED, null, app, MReliWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, other));
		phone.run(200);
		assertEquals(alarm.operation, alarms.getNextScheduledAlarm().operation);
		// removing the last one cancels it
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED, null, app, MReliWidgetProvider.class));
		phone.run(200);
		assertNull(alarms.getNextScheduledAlarm());
	}
}
