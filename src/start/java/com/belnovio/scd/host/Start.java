package com.belnovio.scd.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start command: runs PhoneRun, the app on Robolectric's phone, outside the tests. */
public class Start {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(PhoneRun.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
