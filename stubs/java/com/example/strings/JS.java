package com.example.strings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the background service of the push SDK (JM). There is nothing to poll, so a
 * start stops the service again; it cannot be bound.
 */
public class JS extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
