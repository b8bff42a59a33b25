package com.vmedia;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the "vmedia" interstitial ad SDK. It keeps the app id it is given; no ad is
 * fetched or shown (no network).
 */
public class VgCpManager {
	private static VgCpManager _instance = null;
	private String _vId = null;

	/** The one manager of the app. */
	public static synchronized VgCpManager getInstance() {
		if (_instance == null)
			_instance = new VgCpManager();
		return _instance;
	}

	/** Keeps the app id. */
	public void setVId(Activity activity, String vId) {
		_vId = vId;
	}

	/** Would show an interstitial ad of the given kind; only logs the request. */
	public void showCp(Activity activity, int kind) {
		Log.d("VgCpManager", "no ad " + kind + " for id " + _vId);
	}
}
