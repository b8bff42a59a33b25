package com.kvh1.kg.p;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the activity of the "kg" push SDK (PAManager) that shows a pushed message. No
 * message is ever pushed, so it closes at once.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
