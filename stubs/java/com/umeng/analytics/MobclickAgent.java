package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK (MobclickAgent). Nothing is sent anywhere: a session is
 * timed between onResume and onPause and only written to the log.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static long _resumedAt = 0;

	/** Starts timing the page of this context. */
	public static void onResume(Context context) {
		_resumedAt = SystemClock.elapsedRealtime();
	}

	/** Ends the page started by onResume and logs how long it was shown. */
	public static void onPause(Context context) {
		if (_resumedAt == 0)
			return;
		long shown = SystemClock.elapsedRealtime() - _resumedAt;
		_resumedAt = 0;
		Log.d(TAG, context.getClass().getSimpleName() + " shown " + shown + " ms");
	}
}
