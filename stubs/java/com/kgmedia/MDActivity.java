package com.kgmedia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the full-screen ad activity of the "kgmedia" ad SDK (MediaManager). No ad is
 * shown, so it closes at once.
 */
public class MDActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
