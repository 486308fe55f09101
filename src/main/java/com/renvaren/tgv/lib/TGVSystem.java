/*
 * Passes the context to native code when constructed.
 */
package com.renvaren.tgv.lib;

import android.content.Context;

/**
 * Gives the engine the system services of the context; the engine calls back into it.
 */
public final class TGVSystem {

	public TGVSystem(Context context) {
		// Native setup runs at once, so the context must be usable when this is built.
		initSystem(context);
	}

	private native void initSystem(Context context);
}
