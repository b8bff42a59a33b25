package com.kgbanner;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the "kgbanner" ad SDK. No banner is fetched or shown (no network); the alpha is
 * only kept.
 */
public class BManager {
	private static int _alpha = 255;

	/** Would show a banner at the top of the activity; only logs the request. */
	public static void showTopBanner(Activity activity, String layout, String appKey, String channel) {
		Log.d("BManager", "no banner for " + appKey + "/" + channel + ", alpha " + _alpha);
	}

	/** Keeps the banner alpha. */
	public static void setAlpha(int alpha) {
		_alpha = alpha;
	}
}
