package com.belnovio.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.belnovio.scd.Utility;

/**
 * "Shake share": watches the accelerometer while the main list is up and opens ShareActivity
 * when the device is shaken. dispose() stops watching.
 */
public class ShakeHandler implements SensorEventListener {
	/**
	 * A movement counts when the acceleration exceeds this many g.
	 */
	private final static float SHAKE_THRESHOLD_GRAVITY = 2.2f;
	/**
	 * Movements closer together than this count once.
	 */
	private final static long SHAKE_SLOP_TIME = 200;
	/**
	 * This many movements within SHAKE_WINDOW_TIME make a shake.
	 */
	private final static int SHAKE_COUNT = 3;
	private final static long SHAKE_WINDOW_TIME = 1500;
	/**
	 * No second shake is taken this soon after one.
	 */
	private final static long SHAKE_QUIET_TIME = 2000;
	
	private Activity _activity;
	private SensorManager _sensorManager;
	private long _firstMoveTime;
	private long _lastMoveTime;
	private long _lastShakeTime;
	private int _moveCount;
	
	public ShakeHandler(Activity activity)
	{
		_activity = activity;
		_sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		if(_sensorManager != null)
		{
			Sensor accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(accelerometer != null)
				_sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	public void dispose()
	{
		if(_sensorManager != null)
			_sensorManager.unregisterListener(this);
		_sensorManager = null;
		_activity = null;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if(_activity == null || event.values == null || event.values.length < 3)
			return;
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(x * x + y * y + z * z);
		if(gForce < SHAKE_THRESHOLD_GRAVITY)
			return;
		
		long now = System.currentTimeMillis();
		if(now - _lastMoveTime < SHAKE_SLOP_TIME)
			return;
		if(now - _firstMoveTime > SHAKE_WINDOW_TIME)
		{
			_firstMoveTime = now;
			_moveCount = 0;
		}
		_lastMoveTime = now;
		_moveCount++;
		if(_moveCount >= SHAKE_COUNT)
		{
			_moveCount = 0;
			_firstMoveTime = 0;
			if(now - _lastShakeTime > SHAKE_QUIET_TIME)
			{
				_lastShakeTime = now;
				onShake();
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	/**
	 * Opens the share screen, but only while the main list is in front: not from the background,
	 * under a dialog or another screen, and not twice.
	 */
	private void onShake()
	{
		Activity activity = _activity;
		if(activity == null || activity.isFinishing() || !activity.hasWindowFocus())
			return;
		if(Utility.getCurrentContext() != activity)
			return;
		if(ShareActivity.getInstance() != null)
			return;
		Utility.LogD("ShakeHandler", "shake: open share");
		ShareActivity.willStart = true;
		Intent intent = new Intent(activity, ShareActivity.class);
		activity.startActivity(intent);
	}
}
