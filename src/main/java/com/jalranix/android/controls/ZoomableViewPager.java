/*
 * Hosts pages whose image view can be zoomed and panned. Each touch goes either to the pager's own
 * paging or to a gesture detector that drives the current page's ZoomableTouchView.
 * onInterceptTouchEvent picks that view before each touch, onTouchEvent chooses the route, and
 * GestureCallback forwards drags and scales while isPanning records which gesture ran last. A pan
 * the image cannot fully take is handed back to the pager, so the user can swipe on to another
 * page.
 */
package com.jalranix.android.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bugsense.trace.BugSenseHandler;
import com.jalranix.android.R;

public class ZoomableViewPager extends ViewPager
{
	private ZoomableTouchView mZoomableView;
	private VersionedGestureDetector mDetector;
	private boolean isPanning;
	/**
	 * Last pixel offset reported by onPageScrolled; a nonzero value means the pager sits between
	 * pages.
	 */
	private int offsetPixels;
	private ClickPageListener mListener;
	

	public interface ClickPageListener
	{
		void onPageClick();
	}

	public void setOnClickPageListener(ClickPageListener listener)
	{
		this.mListener = listener;
	}	
	
	public ZoomableViewPager(Context context)
	{
		this(context, null);
	}
	
	public ZoomableViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDetector = VersionedGestureDetector.newInstance(context, new GestureCallback());
	}
	
    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels)
    {
        super.onPageScrolled(position, offset, offsetPixels);
        Log.w("ViewPager", "page scrolled: position=" + position + " offset=" + offset + " offsetPixels=" + offsetPixels);
        this.offsetPixels = offsetPixels;
    }
    

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// An IllegalArgumentException or ArrayIndexOutOfBoundsException raised while handling the
		// touch is sent to BugSenseHandler, and the event is still reported as consumed.
		try
		{
			// Uses the mZoomableView set by onInterceptTouchEvent; if no child matched, this
			// is null and the pager handles the touch normally.
			if (mZoomableView == null || mZoomableView.isImageSet() == false)
			{
				return super.onTouchEvent(ev);
			}
			// check pager position.
			// if there is displacement of the pager in relation to it's fixed
			// position, allow normal handling.
			else if (isPanning == true && offsetPixels != 0)
			{
				Log.w("ViewPager", "onTouchEvent offsetPixels: " + offsetPixels);
				return super.onTouchEvent(ev);
			}

			boolean flag = mDetector.onTouchEvent(ev);
			Log.w("ViewPager", "detector result: " + flag);

			// pan reached the image edge: hand the touch over to the pager
			if (isPanning && !mDetector.getEntirePanProcessed())
			{
				Log.w("ViewPager", "passing touch to pager");
				// The listener is told before the pager receives the event.
				if (mListener != null)
					mListener.onPageClick();

				return super.onTouchEvent(ev);
			}
		}
		catch (IllegalArgumentException e)
		{
			BugSenseHandler.sendException(e);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			BugSenseHandler.sendException(e);
		}
		// Touches taken by the detector, and those that raised one of the caught exceptions, count
		// as consumed.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Looks up the target view again on every intercepted event, so it follows the current
		// page.
		mZoomableView = getCurrScrollView();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The detector is dropped on detach, so it is rebuilt when the view returns to a window.
		if (mDetector == null)
			mDetector = VersionedGestureDetector.newInstance(getContext(), new GestureCallback());
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mZoomableView = null;
		mDetector = null;
	}

	private class GestureCallback implements VersionedGestureDetector.OnGestureListener
	{

		@Override
		public boolean onDrag(float dx, float dy)
		{
			Log.w("ViewPager", "panning");
			isPanning = true;
			// The result tells whether the image absorbed the whole drag.
			return mZoomableView.doPanning(dx, dy);
		}

		@Override
		public void onScale(float scaleFactor, float focusX, float focusY)
		{
			Log.w("ViewPager", "zooming");
			isPanning = false;
			mZoomableView.doZoom(scaleFactor, focusX, focusY);
		}
	}
	
	/**
	 * Scans the attached children for the one whose image_view tag equals the current item index,
	 * and returns null if none matches. Each child must contain an R.id.image_view whose tag is an
	 * Integer page position.
	 */
	public ZoomableTouchView getCurrScrollView()
	{
		int currPos = this.getCurrentItem();
		int size = this.getChildCount();
		ZoomableTouchView v = null;

		for (int i = 0; i < size; i++)
		{
			View parent = this.getChildAt(i);

			View child = parent.findViewById(R.id.image_view);
			Integer childPos = (Integer) child.getTag();

			if (childPos == currPos)
			{
				v = (ZoomableTouchView) child;
				break;
			}
		}

		return v;
	}
	
}
