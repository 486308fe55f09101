/*
 * Draws engine output in software: each size change allocates an ARGB bitmap of the view's size
 * and hands it to native code. onDraw copies that bitmap onto the canvas, and the other calls are
 * forwarded to native code.
 */
package com.renvaren.tgv.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The software display: the engine draws the document into a screen bitmap the size of this
 * view, and invalidates the view when it has drawn.
 */
public class TGVDisplay extends View implements TGVDisplayInterface {

	/**
	 * Null until the view has a nonzero size; replaced on each later size change.
	 */
	private Bitmap screen;

	public TGVDisplay(Context context, TGVDisplayListener listener) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero width or height would make createBitmap throw, so sizes such as 0 by 0 during
		// layout are skipped.
		if (w > 0 && h > 0) {
			screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// The native side must hold the new bitmap, since the previous one no longer matches
			// the view's size.
			nativeSetScreen(screen);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (screen != null) {
			// Drawn at the origin and unscaled, as the bitmap was created at the view's size.
			canvas.drawBitmap(screen, 0, 0, null);
		}
	}

	public void notifyDialogVisible(boolean visible) {
		nativeDialogVisible(visible);
	}

	public void screenSetActiveRectangle(int width, int height, int left, int top) {
		nativeSetActiveRectangle(width, height, left, top);
	}

	private native void nativeSetScreen(Bitmap screen);

	private native void nativeDialogVisible(boolean visible);

	private native void nativeSetActiveRectangle(int width, int height, int left, int top);
}
