package com.belnovio.scd;

/**
 * CPU facts from the native detection library, used to pick the matching codec libraries.
 * JNI binds these by class and method name.
 */
public class Anchor3JNICpudetect {
	static {
		System.loadLibrary("anchor3jnicpudetect");
	}

	/** The CPU family, e.g. "ARM". */
	public native String getCPUFamily();
	/** The architecture version; callers test its first digit ("5", "6" or "7"). */
	public native String getCPUArch();
	/** The cpuinfo "Processor" line. */
	public native String getCPUProcessor();
	public native boolean isSupportNeon();
	public native boolean isSupportVFPV3();
	public native boolean isSupportVFP();
}
