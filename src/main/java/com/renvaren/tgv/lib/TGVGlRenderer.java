/*
 * Forwards the GLSurfaceView renderer callbacks to native code, which issues the GL calls itself.
 * GLSurfaceView makes these calls on its rendering thread.
 */
package com.renvaren.tgv.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL surface's life cycle to the engine, which draws the frames.
 */
public class TGVGlRenderer implements GLSurfaceView.Renderer {

	public TGVGlRenderer(TGVGlDisplay display) {
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs again whenever the GL context is recreated, for instance after the surface is lost.
		nativeSurfaceCreated();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Gives the new surface size in pixels.
		nativeSurfaceChanged(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		// Called once for each frame GLSurfaceView renders.
		nativeDrawFrame();
	}

	private native void nativeSurfaceCreated();

	private native void nativeSurfaceChanged(int width, int height);

	private native void nativeDrawFrame();
}
