/*
 * Passes messages straight to android.util.Log at debug, info and error level.
 */
package com.renvaren.tgv.lib;

import android.util.Log;

/**
 * Logging of the engine's Java side.
 */
public final class TGVLog {

	/**
	 * Only static methods, so no instances.
	 */
	private TGVLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
