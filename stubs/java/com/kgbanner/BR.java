package com.kgbanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the broadcast receiver of the "kgbanner" ad SDK (BManager). No ad is fetched, so
 * a broadcast is only logged.
 */
public class BR extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BR", "ignored " + (intent == null ? null : intent.getAction()));
	}
}
