package com.dradara.vg.p;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the manager of the "vg" push SDK. It keeps the app id it is given; asking for
 * messages fetches nothing (no network, no push) and only logs the request.
 */
public class VManager {
	private static VManager _instance = null;
	private String _vId = null;

	/** The one manager of the app. */
	public static synchronized VManager getInstance(Activity activity) {
		if (_instance == null)
			_instance = new VManager();
		return _instance;
	}

	/** Keeps the app id. */
	public void setVId(Activity activity, String vId) {
		_vId = vId;
	}

	/** Would ask for pushed messages; the stand-in has none to give. */
	public void getMessage(Activity activity, boolean repeat) {
		Log.d("VManager", "no push messages for id " + _vId);
	}
}
