package com.kgmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the broadcast receiver of the "kgmedia" ad SDK (MediaManager). No ad is fetched,
 * so a broadcast is only logged.
 */
public class MR extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MR", "ignored " + (intent == null ? null : intent.getAction()));
	}
}
