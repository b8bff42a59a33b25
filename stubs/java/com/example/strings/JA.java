package com.example.strings;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the activity of the push SDK (JM) that shows a pushed message. No message is
 * ever pushed, so it closes at once.
 */
public class JA extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
