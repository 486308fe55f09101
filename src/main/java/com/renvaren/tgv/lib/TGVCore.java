/*
 * Loads the engine's native code, by library name or by full path, and exposes the build's
 * rendering choice.
 */
package com.renvaren.tgv.lib;

import com.renvaren.tgv.TGVBase;

/**
 * Loads the engine's native library. It runs in TGVBase's constructor, before the activity has
 * a usable context.
 */
public final class TGVCore {

	private static final String LIBRARY = "tgv";

	/** Build option: render through OpenGL. Off in this build, the software display is used. */
	private static final boolean USE_OPENGL = false;

	public TGVCore(TGVBase base) {
		// The name is resolved to the platform's file name for a library, which on Android is
		// libtgv.so.
		System.loadLibrary(LIBRARY);
	}

	public TGVCore(TGVBase base, String libPath) {
		// Takes a full file path instead of a library name.
		System.load(libPath);
	}

	public static boolean useOpenGL() {
		return USE_OPENGL;
	}
}
