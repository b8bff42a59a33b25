/*
 * Thread subclass holding a final CrashHandler reference; its run does nothing.
 */
package com.belnovio.scd;

class CrashHandlerThread extends Thread {
	final CrashHandler	crashHandler;
	CrashHandlerThread(CrashHandler crashHandler) {
		super();
		this.crashHandler = crashHandler;
	}
	@Override
	public void run(){
		
	}
}
