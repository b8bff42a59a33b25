package com.example.strings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the broadcast receiver of the push SDK (JM). No push is fetched, so a broadcast
 * is only logged.
 */
public class JR extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("JR", "ignored " + (intent == null ? null : intent.getAction()));
	}
}
