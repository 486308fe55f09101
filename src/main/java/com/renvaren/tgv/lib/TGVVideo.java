/*
 * A plain View as the video layer, with video switched off.
 */
package com.renvaren.tgv.lib;

import android.content.Context;
import android.view.View;

/**
 * The view behind the display that plays embedded video. Video is not enabled in this build.
 */
public class TGVVideo extends View {

	/**
	 * Fixed at build time, so isVideoEnabled always returns false.
	 */
	private static final boolean VIDEO_ENABLED = false;

	public TGVVideo(Context context, TGVDisplayInterface display) {
		super(context);
	}

	public static boolean isVideoEnabled() {
		return VIDEO_ENABLED;
	}
}
