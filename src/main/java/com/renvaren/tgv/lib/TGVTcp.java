/*
 * Passes the context to native code for network access.
 */
package com.renvaren.tgv.lib;

import android.content.Context;

/**
 * Gives the engine network access through the context; the engine calls back into it.
 */
public final class TGVTcp {

	public TGVTcp(Context context) {
		// The context must be usable here, as it goes to native code at once.
		initTcp(context);
	}

	private native void initTcp(Context context);
}
