/*
 * Draws a bitmap panned and zoomed inside the view, using a ZoomState owned by a BasicZoomControl.
 * Gestures reach the view through doPanning and doZoom rather than through its own touch handling,
 * and these turn pixel values into fractions of the view size before passing them to the control.
 * The view observes the control's state and redraws on every change. onDraw maps that state onto a
 * source rectangle of the bitmap and a destination rectangle on screen. The AspectQuotient is
 * refreshed from the view and bitmap sizes whenever an image is set or layout runs.
 */
package com.jalranix.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.zoom.AspectQuotient;
import com.sonyericsson.zoom.BasicZoomControl;
import com.sonyericsson.zoom.ZoomState;

import java.util.Observable;
import java.util.Observer;

/*
 * 
 * Simple ImageView which will pan and zoom the way the user wants.
 * 
 * Notice that we have a general way of deploying this:
 * - We base our drawing and calculation on a normalized version of the real canvas.
 * 
 * The coordinate system of the real canvas is always normalized to [0, 1], no matter what size the canvas actually has.
 * This saves us from having to scale things every time.
 * 
 */

public class ZoomableTouchView extends View implements Observer
{
    private static final String LOG_TAG = "ZoomableTouchView";
    
    /**
     * Bitmap filtering smooths the image when drawBitmap scales it up or down.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRectSrc = new Rect();
    private final Rect mRectDst = new Rect();
    private Bitmap mBitmap;
    private final AspectQuotient mAspectQuotient = new AspectQuotient();
    private ZoomState mState;
    
    /**
     * Position of the view when it is first drawn, -1 until onDraw first runs; destination
     * rectangles are computed relative to it.
     */
    private int mDiffX = -1, mDiffY = -1;
    
	private final BasicZoomControl zoomControl = new BasicZoomControl();

    public ZoomableTouchView(Context context)
    {
        this(context, null);
    }
 
    public ZoomableTouchView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ZoomableTouchView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Gives the control the same AspectQuotient instance, so the updates made in setImage and
        // onLayout apply to the one it holds.
        zoomControl.setAspectQuotient(mAspectQuotient);
        setZoomState(zoomControl.getZoomState());
    }
   
    public void setImage(Bitmap bitmap)
    {
        mBitmap = bitmap;
        if(mBitmap != null)
        {
            // Before the first layout getWidth and getHeight can still be 0, so onLayout
            // recomputes the quotient once the real size is known.
            mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
            mAspectQuotient.notifyObservers();
            
            invalidate();
        }
    }
    
    public boolean isImageSet()
    {
    	return mBitmap != null;
    }
   
    public void setZoomState(ZoomState state)
    {
        // Stops observing the previous state, so only the current one triggers redraws.
        if (mState != null) {
            mState.deleteObserver(this);
        }
        mState = state;
        mState.addObserver(this);
        invalidate();
    }
    
    public AspectQuotient getAspectQuotient()
    {
        return mAspectQuotient;
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Returns false so the view never consumes touches itself; all gestures arrive through
        // doPanning and doZoom.
        return false;
    }
    
    public boolean doPanning(float dx, float dy)
    {
    	Log.d(LOG_TAG, "width: " + getWidth() + " height: " + getHeight());
    	// Divides by 1 when the view has no size yet. For example, a 50 px drag on a 500 px wide
    	// view becomes a pan of 0.1.
    	float x = dx / ((getWidth() == 0) ? 1 : getWidth());
    	float y = dy / ((getHeight() == 0) ? 1 : getHeight());
    	// The control reports whether it could apply the whole pan, and ZoomableViewPager uses a
    	// false result to give the touch back to the pager.
    	boolean entirePanProcessed = zoomControl.pan(x, y);
    	Log.d(LOG_TAG, "Pan: dx=" + x + " dy=" + y + " entirePanProcessed=" + Boolean.toString(entirePanProcessed));
    	return entirePanProcessed;
    }
    
    public void doZoom(float scaleFactor, float x, float y)
    {
    	Log.d(LOG_TAG, "width: " + getWidth() + " height: " + getHeight());
    	int w = (getWidth() == 0) ? 1 : getWidth();
    	int h = (getHeight() == 0) ? 1 : getHeight();
	    // Below SDK level 5, scaleFactor is treated as a pixel distance and becomes 20 raised to
	    // that distance over the view height, so a move of half the height gives a factor of about
	    // 4.47. Newer levels pass the factor unchanged. In both cases the focus point is given as
	    // a fraction of the view size.
	    if(Build.VERSION.SDK_INT < 5) {
            zoomControl.zoom((float) Math.pow(20, scaleFactor / h), x / w, y / h);
	    } else {
	    	zoomControl.zoom(scaleFactor, x / w, y / h);
	    }
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
        // There is nothing to draw without a live bitmap and a state.
        if (mBitmap == null || mBitmap.isRecycled()) return;
        if (mState == null) return;
                    
        // Always get the current aspect quotient.
        final float aq = mAspectQuotient.get();
        
        // All of these are in "AspectQuotient Screen Space". So X is [0, aq] and Y is [0, 1].
        float panX = mState.getPanX();
        float panY = mState.getPanY();
        
        // All of these are in "Normalized Space".
        float zoomX = mState.getZoomX(aq) * getWidth()  / mBitmap.getWidth();
        float zoomY = mState.getZoomY(aq) * getHeight() / mBitmap.getHeight();
        
        // We need this so that the destination rectangle is set in relation to the initial view position
        if(mDiffX == -1 || mDiffY == -1) {
        	// The first drawn position becomes the fixed reference for later draws.
        	mDiffX = getLeft();
        	mDiffY = getTop();
        }
        
        // Centres the source window on the pan point and sizes it as view size divided by zoom.
        // With a 1000 px bitmap, a 500 px view, panX 0.5 and zoomX 1, left is 500 - 250 = 250 and
        // right is 750.
        mRectSrc.left 	 = (int)(panX * mBitmap.getWidth()  - getWidth()  / (zoomX * 2));
        mRectSrc.top 	 = (int)(panY * mBitmap.getHeight() - getHeight() / (zoomY * 2));
        mRectSrc.right 	 = (int)(mRectSrc.left + getWidth()  / zoomX);
        mRectSrc.bottom  = (int)(mRectSrc.top  + getHeight() / zoomY);
        // The destination covers the whole view, shifted back by the first-draw offset.
        mRectDst.left 	 = getLeft() - mDiffX;
        mRectDst.top 	 = getTop() - mDiffY;
        mRectDst.right 	 = getRight() - mDiffX;
        mRectDst.bottom  = getBottom() - mDiffY;
      
        // When the window runs past a bitmap edge, it is clamped to that edge and the matching
        // destination edge moves in by the clipped amount times the zoom. This keeps the image in
        // scale and leaves the rest of the view blank. For example, a left of -100 at zoomX 2
        // moves the destination's left edge 200 px right.
        if (mRectSrc.left < 0) {
            mRectDst.left = (int) (mRectDst.left + (-mRectSrc.left * zoomX));
            mRectSrc.left = 0;
        }
        if (mRectSrc.right > mBitmap.getWidth()) {
            mRectDst.right = (int) (mRectDst.right - ((mRectSrc.right - mBitmap.getWidth()) * zoomX));
            mRectSrc.right = mBitmap.getWidth();
        }
        if (mRectSrc.top < 0) {
            mRectDst.top = (int) (mRectDst.top + (-mRectSrc.top * zoomY));
            mRectSrc.top = 0;
        }
        if (mRectSrc.bottom > mBitmap.getHeight()) {
            mRectDst.bottom = (int) (mRectDst.bottom - ((mRectSrc.bottom - mBitmap.getHeight() ) * zoomY) );
            mRectSrc.bottom = mBitmap.getHeight();
        }


        canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if(mBitmap != null)
        {
	        // Uses the bounds passed to layout, which hold the real size even when setImage ran
	        // before layout.
	        mAspectQuotient.updateAspectQuotient(right - left, bottom - top, mBitmap.getWidth(), mBitmap.getHeight());
	        mAspectQuotient.notifyObservers();
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // Any change in the observed zoom state redraws the view.
        invalidate();
    }
    
    @Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Log.d(LOG_TAG, "TouchImageView got detached from window");
	}
    
}
