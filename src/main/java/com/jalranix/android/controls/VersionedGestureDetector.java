/*
 * Every touch event goes first to a platform scale detector, which reports pinches to the
 * listener's onScale. The class also tracks one active pointer and reports one-finger moves to
 * onDrag as deltas from the last position. Drags are not reported while a pinch is in progress.
 * The result of the last onDrag is kept so a caller can ask, after a move, whether the listener
 * took the whole drag or stopped at an edge. A new ACTION_DOWN resets that result to true.
 */
package com.jalranix.android.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into drags (one finger) and pinch zooms (two fingers) for the image pager.
 * It remembers whether the listener took the whole last drag.
 */
public class VersionedGestureDetector {

	public interface OnGestureListener {
		/**
		 * @return true when the whole drag was taken (the image did not reach its edge)
		 */
		boolean onDrag(float dx, float dy);

		void onScale(float scaleFactor, float focusX, float focusY);
	}

	private final OnGestureListener listener;
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;
	/**
	 * -1 means no finger is tracked, so moves after ACTION_UP or ACTION_CANCEL find no pointer
	 * index and are ignored.
	 */
	private int activePointerId = -1;
	private boolean entirePanProcessed = true;

	private VersionedGestureDetector(Context context, OnGestureListener listener) {
		this.listener = listener;
		this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				VersionedGestureDetector.this.listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
		return new VersionedGestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = ev.getPointerId(0);
			lastX = ev.getX();
			lastY = ev.getY();
			entirePanProcessed = true;
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(activePointerId);
			// The index is negative when the tracked pointer is not part of this event.
			if (index < 0) {
				break;
			}
			float x = ev.getX(index);
			float y = ev.getY(index);
			if (!scaleDetector.isInProgress()) {
				entirePanProcessed = listener.onDrag(x - lastX, y - lastY);
			}
			// The last position is updated even during a pinch, so the first drag after it does
			// not jump by the distance the finger moved while pinching.
			lastX = x;
			lastY = y;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// the finger that moved the image went up: continue with the other one
			int index = ev.getActionIndex();
			if (ev.getPointerId(index) == activePointerId) {
				// With two fingers down, the remaining finger is at the other index. With more
				// fingers, index 1 is taken when index 0 lifted, and index 0 otherwise.
				int other = index == 0 ? 1 : 0;
				activePointerId = ev.getPointerId(other);
				lastX = ev.getX(other);
				lastY = ev.getY(other);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointerId = -1;
			break;
		default:
			break;
		}
		// The event is always claimed, so the view keeps receiving the rest of the gesture.
		return true;
	}

	public boolean getEntirePanProcessed() {
		return entirePanProcessed;
	}
}
