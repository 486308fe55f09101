/*
 * Lets the user tap on a page and type text that is committed as a FreeText annotation. A down
 * event first commits whatever the previous edit box holds, then places a fresh EditText at the
 * touch point in the viewer's parent RelativeLayout. The up event fixes the page, focuses the box
 * and shows the soft keyboard. The text is written when the next tap arrives or the tool closes:
 * writeToPDF creates the annotation, shrinks it to the bounds of its rendered text, keeps it
 * inside the page, adds it to the page and broadcasts an undo object. The fields ed, mPageNum,
 * textColor and mTextSize carry state between these calls.
 */
package soldebex.PDF.MyTools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.scribble.R;
import com.jalranix.android.scribble.UndoableBase;
import com.jalranix.android.scribble.utils.Util;

import java.io.Serializable;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.FreeText;
import soldebex.PDF.ColorPt;
import soldebex.PDF.Element;
import soldebex.PDF.ElementReader;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;
import soldebex.PDF.Tools.SimpleShapeCreate;
import soldebex.SDF.Obj;

/**
 * This class implements a tool that lets the user add text to PDF documents.
 *
 */
public class TextDirectTool extends SimpleShapeCreate {


	private InputMethodManager im;
	private PDFViewCtrl ctrl;
	/**
	 * The edit box currently on screen, or null when none is open; while set it is a child of the
	 * viewer's parent layout.
	 */
	private EditText ed;
	private LayoutInflater vi;
	private int textColor;
	/**
	 * Page the open box belongs to, set in onUp and read when its text is committed.
	 */
	private int mPageNum;
	private SettingsState uiState;

	public TextDirectTool(PDFViewCtrl ctrl, SettingsState uiState) {
		super(ctrl);
		this.uiState = uiState;
		this.im = (InputMethodManager)ctrl.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		this.vi = (LayoutInflater)ctrl.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.ctrl = ctrl;
		// The next tool mode is this tool's own mode, 17, so the viewer stays in text mode after
		// each box.
		this.mNextToolMode = this.getMode();
	}
	@Override
	public int getMode(){
		return 17;
	}
	@Override public boolean onDown(MotionEvent e) {
		// Committing runs before super.onDown and before the box is replaced, so the old text is
		// written with the page number and colour recorded for the old box.
		if(this.ed!=null)
		{
			writeToPDF(this.ed.getText().toString());
		}
		super.onDown(e);
		// The viewer's parent must be a RelativeLayout, or this cast fails.
		RelativeLayout rl = (RelativeLayout)ctrl.getParent();
		if(this.ed!=null)
		{
			rl.removeView(this.ed);
		}
		this.ed = (EditText) vi.inflate(R.layout.text_tool, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Left and top margins equal to the touch coordinates put the box's top-left corner under
		// the finger.
		lp.leftMargin = (int)e.getX();
		lp.topMargin = (int)e.getY();
		rl.addView(this.ed,lp);
		textColor = Util.convertColorPtToInt(uiState.getSelectedColorPen());
		this.ed.setTextColor(textColor);
		// The size is stored in mTextSize because writeToPDF later derives the PDF font size from
		// it.
		mTextSize = uiState.getTextToolSize();
		this.ed.setTextSize(this.convPix2Dp(mTextSize));
		this.ed.setTypeface(Typeface.create("Hevetica", Typeface.NORMAL));
		return false;
    }
	@Override public boolean onUp(MotionEvent e, int prior_event_type) {
		mPageNum = mPDFView.getPageNumberFromScreenPt(e.getX(), e.getY());
		
		// If the lift point is not on any page (page number below 1), the current page is used.
		if (mPageNum < 1) {
			mPageNum = mPDFView.getCurrentPage();
		}
		this.ed.setFocusableInTouchMode(true);
		this.ed.requestFocus();
		im.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
		this.ed.setText(" ");
		return true;
	}
	@Override
	public void onScrollChanged(int horizontal, int vertical, int oldHorizontal, int oldVertical) {}
	
	@Override public void onClose()
	{
		// On close the keyboard is hidden and any pending text is committed before the box is
		// removed.
		if(this.ed!=null)
		{
			im.hideSoftInputFromWindow(ed.getWindowToken(), 0);
			writeToPDF(this.ed.getText().toString());
		}
		RelativeLayout rl = (RelativeLayout)ctrl.getParent();
		if(this.ed!=null)
		{
			rl.removeView(this.ed);
			this.ed = null; // written once: a later close (tool button, tool switch) has no box
		}
		super.onClose();
	}
	@Override public void onCustomEvent(Object event) {}
	/**
	 * Writes the given text to the PDF as a FreeText annotation and broadcasts an undo intent for it.
	 * @param text
	 */
	private void writeToPDF(String text)
	{
		// TextUtils.isEmpty treats null and zero-length text as empty, so nothing is written or
		// broadcast for those.
		if(!TextUtils.isEmpty(text)){
			Intent i = new Intent("undoIntent");
			try {
				// This lock will block onDraw(). For performance critical
				// applications
				// where onDraw needs to execute, consider using mPDFViewCtrl.docLock(Boolean)
				mPDFView.docLock(true);

				// The initial rectangle runs from the anchor point to the page's bottom-right
				// corner; it is replaced by the resize below.
				Rect position = getTextBBoxOnPage();

				   final FreeText freeText = FreeText.create(mPDFView.getDoc(),position);
				   freeText.setContents(text);
				   //we get it in points, divide by current zoom
				   float zoom = (float)mPDFView.getZoom();
				   // The size in points is divided by the zoom: 24 at zoom 2 gives a 12 point
				   // font.
				   float fontSize = mTextSize*(1f/zoom);
				   freeText.setFontSize(fontSize);
					    Annot.BorderStyle border = freeText.getBorderStyle();
					    border.setWidth(0);
					    freeText.setBorderStyle(border);
						// Channels from 0 to 255 are scaled to 0 to 1, so 255 becomes 1.0 and 128
						// about 0.5.
						double red = ((double)Color.red(textColor))/255d;
						double green = ((double)Color.green(textColor))/255d;
						double blue = ((double)Color.blue(textColor))/255d;
						ColorPt color = new ColorPt(red,green,blue);
						// The 3 gives the number of colour components, one each for red, green and
						// blue.
						freeText.setTextColor(color,3);
						// Refreshing builds the normal appearance stream that is read below, so it
						// must happen before that lookup.
						freeText.refreshAppearance();

						freeText.SetPadding(new Rect(0.0,0.0,0.0,0.0));
						//the normal appearance stream (AP N)
						Obj contentStream = freeText.getSDFObj().findObj("AP").findObj("N");
				        ElementReader er = new ElementReader();
				        Rect cumulativeBounds = null;
				        Rect bbox;
				        er.begin(contentStream);
				        //union of the bounding boxes of the text elements in the appearance stream
				        for (Element element = er.next(); element!=null; element = er.next()) {
                            bbox = element.getBBox();
                            if (bbox != null && element.getType() == Element.e_text) {
                                // The first text bbox seeds the union; elements of other types are
                                // ignored.
                                if (cumulativeBounds == null) {
                                    cumulativeBounds = bbox;
                                }
                                cumulativeBounds = getRectUnion(bbox, cumulativeBounds);
                            }
				        }
				        //adjust to give room for the cursor to type on a new line
				        cumulativeBounds.setY1(cumulativeBounds.getY1()-25d);
				        cumulativeBounds.setX2(cumulativeBounds.getX2()+25d);
				        double pt1x = cumulativeBounds.getX1();
                        double pt1y = cumulativeBounds.getY1();
                        double pt2x = cumulativeBounds.getX2();
                        double pt2y = cumulativeBounds.getY2();
				        //convert the rectangle to screen coordinates
                        double[] pt1 = mPDFView.convPagePtToScreenPt(pt1x,pt1y,mPageNum);
                        double[] pt2 = mPDFView.convPagePtToScreenPt(pt2x,pt2y,mPageNum);
                        int rotation = mPDFView.getDoc().getPage(mPageNum).getRotation();
                        double width2,height2;
                        // Rotation values 1 and 3 are handled as sideways pages: the text's page
                        // width appears along screen y, so width and height swap.
                        if (rotation == 1 || rotation == 3) {
                            width2 = Math.abs(pt1[1]-pt2[1]);
                            height2 = Math.abs(pt1[0]-pt2[0]);
                        } else {
                            width2 = Math.abs(pt1[0]-pt2[0]);
                            height2 = Math.abs(pt1[1]-pt2[1]);
                        }
                        // The scroll offsets are removed from mPt1 to get screen points, and the
                        // box keeps the anchor as its top-left corner with the measured width and
                        // height.
                        pt1x = mPt1.x-mPDFView.getScrollX();
                        pt1y = mPt1.y-mPDFView.getScrollY();
                        pt2x = mPt1.x+width2-mPDFView.getScrollX();
                        pt2y = mPt1.y+height2-mPDFView.getScrollY();
                        RectF pageCrop = buildPageBoundBoxOnClient(mPageNum);
                        
                        //keep the box inside the page boundaries
                        if(pt2y>pageCrop.bottom)
                        {
                        	pt2y = pageCrop.bottom;
                        }
                        if(pt2x>pageCrop.right)
                        {
                        	pt2x = pageCrop.right;
                        }
                        // If less than 150 pixels remain below or right of the anchor, the anchor
                        // moves back: with the bottom at 1000 and pt1y at 900, pt1y becomes 850.
                        if(pageCrop.bottom-pt1y<150)
                        {
                        	pt1y = pageCrop.bottom-150;
                        }
                        if(pageCrop.right-pt1x<150)
                        {
                        	pt1x = pageCrop.right-150;
                        }
                        pt1 = mPDFView.convScreenPtToPagePt(pt1x,pt1y,mPageNum);
                        pt2 = mPDFView.convScreenPtToPagePt(pt2x,pt2y,mPageNum);
                        //resize annotation to fit the cumulative bbox best
                        freeText.resize(new Rect(pt1[0],pt1[1],pt2[0],pt2[1]));
				        freeText.refreshAppearance();
						final Page page = mPDFView.getDoc().getPage(mPageNum);
						// The annotation joins the page's list only after it has been resized to
						// the text.
						page.annotPushBack(freeText);
						freeText.refreshAppearance();
						mAnnot = freeText;
						setmAnnotPageNum(mPageNum);
						// The undo object must be Serializable to travel as an intent extra; its
						// page number comes from the page's index, or 0 if that lookup fails.
						Serializable undo = new UndoableBase(1) {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public int getPageNum() {
                                int pn = 0;
                                try {
                                    pn = page.getIndex();
                                } catch (PDFNetException ignored) {
                                }
                                return pn;
                            }

                            @Override
                            public void undo(final boolean waitForRender) {
                                // Undo runs on the executor, takes the document lock around the
                                // removal and releases it in finally; when asked to wait, it
                                // updates the annotation's area and blocks until rendering ends.
                                TextDirectTool.this.getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            TextDirectTool.this.mPDFView.docLock(false);
                                            page.annotRemove(freeText);
                                        } catch (PDFNetException e1) {
                                            e1.printStackTrace();
                                        } finally {
                                            TextDirectTool.this.mPDFView.docUnlock();
                                        }
                                        if (waitForRender) {
                                            TextDirectTool.this.mPDFView.update(freeText, TextDirectTool.this.mPageNum);
                                            TextDirectTool.this.mPDFView.waitForRendering();
                                        }
                                    }
                                });
                            }
                        };
                        i.putExtra("undo", undo);
                        // Signal the view that the annotation needs to be redrawn
                        mPDFView.update(mAnnot, getmAnnotPageNum());
                    } catch (Exception ex) {
                } finally {
                    // Any exception in the block leaves the intent without an undo extra, but the
                    // lock is still released and the intent is still broadcast.
                    mPDFView.docUnlock();
                }
				// Rendering is awaited after unlocking, then the intent is sent locally to
				// receivers of the undoIntent action.
				mPDFView.waitForRendering();
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);

			}
	}
	/**
	 * Union of two rectangles taken as X1<=X2 and Y1<=Y2: (0,0,10,10) and (5,-2,20,8) give
	 * (0,-2,20,10). If creating the Rect throws, null is returned.
	 */
	private Rect getRectUnion(Rect rect1, Rect rect2) {
        Rect rectUnion = null;
        try {
            rectUnion = new Rect();
            rectUnion.setX1(Math.min(rect1.getX1(), rect2.getX1()));
            rectUnion.setY1(Math.min(rect1.getY1(), rect2.getY1()));
            rectUnion.setX2(Math.max(rect1.getX2(), rect2.getX2()));
            rectUnion.setY2(Math.max(rect1.getY2(), rect2.getY2()));
        } catch (PDFNetException ignored) {
        }
        return rectUnion;
    }
	/**
	 * Page-space rectangle for a 100 by 100 pixel square starting at the scroll-corrected anchor;
	 * null if the Rect cannot be built.
	 */
	private Rect getTextBBox()
	{
		double[] pt1 = mPDFView.convScreenPtToPagePt(mPt1.x-mPDFView.getScrollX(), mPt1.y-mPDFView.getScrollY(), mPageNum);
		double[] pt2 = mPDFView.convScreenPtToPagePt(mPt1.x+100f-mPDFView.getScrollX(), mPt1.y+100f-mPDFView.getScrollY(), mPageNum);
		Rect rect = null;
		try {
			rect = new Rect(pt1[0],pt1[1],pt2[0],pt2[1]);
		}catch(Exception junk){}
		return rect;
	}
	/**
	 * Spans from the anchor to the bottom-right of the page crop on the client; the anchor is
	 * pulled back so each side is at least 250 pixels, e.g. right edge 1000 and anchor x 900 gives
	 * anchor x 750.
	 */
	private Rect getTextBBoxOnPage()
	{
		double[] pt1c = new double[2];
		double[] pt2c = new double[2];
		pt1c[0]=mPt1.x;
		pt1c[1]=mPt1.y;
		pt2c[0]=mPageCropOnClientF.right;
		pt2c[1]=mPageCropOnClientF.bottom;
		//keep at least the threshold of room up to the right and bottom page edges
		int threshold = 250;
		if((pt2c[0]-pt1c[0])<threshold){
			pt1c[0] = pt2c[0]-threshold;
		}
		if((pt2c[1]-pt1c[1])<threshold){
			pt1c[1] = pt2c[1]-threshold;
		}
		double[] pt1 = mPDFView.convScreenPtToPagePt(pt1c[0],pt1c[1],mPageNum);
		double[] pt2 = mPDFView.convScreenPtToPagePt(pt2c[0],pt2c[1],mPageNum);
		Rect rect = null;
		try {
			rect = new Rect(pt1[0]-mPDFView.getScrollX(),pt1[1]-mPDFView.getScrollY(),pt2[0],pt2[1]);
		}catch(Exception junk){}
		return rect;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}


}
