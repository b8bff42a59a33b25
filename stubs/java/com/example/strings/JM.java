package com.example.strings;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the manager of a push-message SDK. It keeps the app id it is given; asking for
 * messages fetches nothing (no network, no push) and only logs the request.
 */
public class JM {
	private static JM _instance = null;
	private String _id = null;

	/** The one manager of the app. */
	public static synchronized JM getInstance(Activity activity) {
		if (_instance == null)
			_instance = new JM();
		return _instance;
	}

	/** Keeps the app id that later requests go with. */
	public void setId(Activity activity, String id) {
		_id = id;
	}

	/** Would ask for pushed messages (repeat = keep asking); the stand-in has none to give. */
	public void getMessage(Activity activity, boolean repeat) {
		Log.d("JM", "no push messages for id " + _id + (repeat ? " (repeat)" : ""));
	}
}
