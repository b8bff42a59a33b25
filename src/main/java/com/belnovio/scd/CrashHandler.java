package com.belnovio.scd;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception in the settings (IsHasException and its stack trace) and then
 * hands it to the handler that was the default when this one was made.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler _previousHandler;

	public CrashHandler()
	{
		_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			Utility.LogE("CrashHandler", writer.toString());
			Setting.setIsHasException(true);
			Setting.setExceptionString(writer.toString());
		}
		catch (Throwable t)
		{
			// Recording is best effort; the crash itself still goes on below.
		}
		if (_previousHandler != null && _previousHandler != this)
			_previousHandler.uncaughtException(thread, ex);
	}
}
