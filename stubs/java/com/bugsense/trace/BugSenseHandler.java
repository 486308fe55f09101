/*
 * Stand-in for the BugSense crash-report service, which cannot be had: it sends nothing and
 * writes what it is given to the log.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "crash reports stay on this device");
	}

	/**
	 * Only writes the exception to the log. The real BugSense handler sends it to the BugSense
	 * service.
	 */
	public static void sendException(Exception e) {
		Log.e(TAG, "exception", e);
	}
}
