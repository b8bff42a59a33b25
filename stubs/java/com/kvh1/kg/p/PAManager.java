package com.kvh1.kg.p;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the manager of the "kg" push SDK. It keeps the app and channel ids it is given;
 * receiving messages fetches nothing (no network, no push) and only logs the request.
 */
public class PAManager {
	private static PAManager _instance = null;
	private String _cooId = null;
	private String _channelId = null;

	/** The one manager of the app. */
	public static synchronized PAManager getInstance(Activity activity) {
		if (_instance == null)
			_instance = new PAManager();
		return _instance;
	}

	/** Keeps the app id. */
	public void setCooId(Activity activity, String cooId) {
		_cooId = cooId;
	}

	/** Keeps the distribution channel id. */
	public void setChannelId(Activity activity, String channelId) {
		_channelId = channelId;
	}

	/** Would start receiving pushed messages; the stand-in has none to give. */
	public void receiveMessage(Activity activity, boolean repeat) {
		Log.d("PAManager", "no push messages for " + _cooId + "/" + _channelId);
	}
}
