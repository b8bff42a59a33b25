package com.elm;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the "elm" ad SDK. No ad is fetched or shown (no network); showAD2 calls
 * onExit at once so the exit goes on.
 */
public class LMA {
	private static boolean _inited = false;

	/** Marks the SDK as set up. */
	public static void initSDK(Activity activity) {
		_inited = true;
	}

	/** Would show an ad; only logs the request. */
	public static void showAD1(Activity activity) {
		Log.d("LMA", "no ad" + (_inited ? "" : " (initSDK not called)"));
	}

	/** Would load the exit ad; marks the SDK as set up. */
	public static void initAD2(Activity activity) {
		_inited = true;
	}

	/** Would show the exit ad before leaving; with no ad the listener is told at once. */
	public static void showAD2(Activity activity, ExitListener listener) {
		if (listener != null)
			listener.onExit();
	}
}
