package com.kvh1.kg.p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the broadcast receiver of the "kg" push SDK (PAManager). No push is fetched, so a
 * broadcast is only logged.
 */
public class MainReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MainReceiver", "ignored " + (intent == null ? null : intent.getAction()));
	}
}
