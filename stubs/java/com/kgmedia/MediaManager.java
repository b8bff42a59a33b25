package com.kgmedia;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the "kgmedia" ad SDK. No ad is fetched or shown (no network); the exit dialog is
 * skipped and the exit goes on at once.
 */
public class MediaManager {
	/** Would show a full-screen ad; only logs the request. */
	public static void startAd(Activity activity, String layout, String appKey, String channel, boolean test) {
		Log.d("MediaManager", "no ad for " + appKey + "/" + channel);
	}

	/** Would show an exit dialog with an ad; the user asked to leave, so the activity finishes. */
	public static void showExitDialog(Activity activity, String layout, String appKey, String channel) {
		activity.finish();
	}
}
