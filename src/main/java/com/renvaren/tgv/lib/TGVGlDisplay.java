/*
 * The OpenGL counterpart of TGVDisplay. It is a GLSurfaceView whose dialog visibility and active
 * rectangle calls go to native code. Frames are drawn through TGVGlRenderer.
 */
package com.renvaren.tgv.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL display, used when TGVCore.useOpenGL() and the GPU allow it; the engine renders
 * through TGVGlRenderer.
 */
public class TGVGlDisplay extends GLSurfaceView implements TGVDisplayInterface {

	public TGVGlDisplay(Context context, TGVDisplayListener listener) {
		super(context);
	}

	public void notifyDialogVisible(boolean visible) {
		// Same contract as the software display, routed to this view's native side.
		nativeDialogVisible(visible);
	}

	public void screenSetActiveRectangle(int width, int height, int left, int top) {
		nativeSetActiveRectangle(width, height, left, top);
	}

	private native void nativeDialogVisible(boolean visible);

	private native void nativeSetActiveRectangle(int width, int height, int left, int top);
}
