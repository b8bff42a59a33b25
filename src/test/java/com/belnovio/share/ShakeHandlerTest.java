/*
 * Registers a fake accelerometer with Robolectric's sensor manager and then starts the video list.
 * Once the first-use help and any dialog are out of the way, it expects the list's shake handler
 * to be listening on that manager. It then feeds the handler four readings, 250 ms apart, and
 * checks that only the fourth opens the share screen. Finally it turns the handler off and checks
 * that it is unregistered and that the static field is cleared.
 */
package com.belnovio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** In the video list, a shake of the phone opens the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShakeHandlerTest {
	@Test
	public void shakeOpensShareAndDisposeStops() throws Exception {
		Phone phone = new Phone();
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		// Added before the activity starts, so the sensor is already on the manager when the
		// handler is later found listening there.
		shadow.addSensor(accel);
		MReliPlayerActivity main = phone.start(MReliPlayerActivity.class, null);
		phone.run(1500);
		phone.back(); // the first-use help
		phone.run(500);
		if (Phone.dialog() != null)
			Phone.dialog().dismiss(); // the search offer
		phone.focus();
		ShakeHandler shake = MReliPlayerActivity._shakeHandler;
		assertTrue(shadowOf(sensors).hasListener(shake));
		// two jolts and a quiet reading are no shake; the third jolt is
		for (float[] v : new float[][] { { 30, 0, 0 }, { 0, 9.8f, 0 }, { -30, 0, 0 }, { 0, 0, 35 } }) {
			// A peek does not consume the intent, so this checks before each reading that nothing
			// has started yet.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
			// Sensor timestamps are in nanoseconds, so System.nanoTime() is used for them.
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(v).setTimestamp(System.nanoTime()).build());
			// The 250 ms sleeps spread the four readings over about 750 ms of real time.
			Thread.sleep(250);
		}
		// Unlike the peeks above, this takes the started intent off the queue.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		main.setShakeHandler(false);
		assertFalse(shadowOf(sensors).hasListener(shake));
		assertNull(MReliPlayerActivity._shakeHandler);
	}
}
