/*
 * Shape variant of the freehand tool: a stroke is drawn like a pen stroke but is finished as a
 * filled, closed outline in the selected shape colour. On down, the inherited path is recoloured
 * and set to ignore pressure. On up, the last point is added and a background task fills the
 * closed path into the shared shapes cache canvas. The same task turns the path into an Ink
 * annotation whose appearance is a filled Form XObject. Meanwhile the UI thread files the path in
 * mPaths, clears mPath and records an undo step, so the task must work on its own reference to the
 * path.
 */
package soldebex.PDF.MyTools;

import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.newscribble.UndoDecorator;
import com.jalranix.android.scribble.spline.Bspline;
import com.jalranix.android.scribble.utils.Util;

import java.util.ArrayList;
import java.util.List;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annots.Ink;
import soldebex.PDF.ColorPt;
import soldebex.PDF.ColorSpace;
import soldebex.PDF.Element;
import soldebex.PDF.ElementBuilder;
import soldebex.PDF.ElementWriter;
import soldebex.PDF.GState;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Point;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

public class ShapeCreate extends MyFreehandCreate {
	/**
	 * Both mNextToolMode and getMode report 14, so after a stroke the viewer stays in this tool.
	 */
	public ShapeCreate(PDFViewCtrl ctrl,SettingsState uiState,UndoDecorator undoDecorator)
	{
		super(ctrl,uiState,undoDecorator);
		this.mode = FreehandMode.SHAPE;
		this.mNextToolMode = 14;
	}
	@Override
	public int getMode(){
		return 14;
	}
	/**
	 * Runs the inherited setup first, then replaces the colour it chose with the shape colour on
	 * the paint and on any new path; returning false leaves the event unconsumed.
	 */
	@Override public boolean onDown(MotionEvent e) {
		super.onDown(e);
		currentColor = Util.convertColorPtToInt(uiState.getSelectedColorShape());
		currentPdfColor = uiState.getSelectedColorShape();
		this.mPaint.setColor(currentColor);
		if(this.mPath!=null)
		{
			this.mPath.setIgnorePressure(true);
			this.mPath.setPdfColor(uiState.getSelectedColorShape());
			this.mPath.setColor(currentColor);
		}
		return false;
    }
	@Override public boolean onUp(MotionEvent e, int prior_event_type) {
        boolean result;
        // A stroke is only finished if one is in progress and no zoom happened; after a zoom the
        // flag is cleared and the event is not consumed.
        if (isFreehandDrawing && !mIsZooming) {
        	isFreehandDrawing = false;
            if (getmAnnotPageNum() < 1) {
                result = true;
            } else {
                // add the last point
            	final float x = e.getX();
                final float y = e.getY();
                // The lift point is converted with the page where the stroke started, so the whole
                // outline stays in that page's coordinates.
                final double[] pts2 = mPDFView.convScreenPtToPagePt(x, y, mDownPageNum);
                if(mPath==null)
                {
                	//no path to finish
                	result = false;
                }
                else
                {
                	mPath.lineTo(x, y, pts2[0], pts2[1],3*e.getPressure(),(float)mPDFView.getZoom());
    				// The background task keeps its own reference because mPath is set to null
    				// below, possibly before the task runs.
    				final PathWithPressure pwp = mPath;
                	getExecutor().execute(new Runnable() {
                		@Override
                		public void run()
                		{
                			Path p = pwp.calculateFinalClosedPath();
                			//instead of using strokePath, calculate the shape for the shape tool.
                	        mPaint.setStyle(Paint.Style.FILL);
                	        clearCacheBitmap();
                	        MySimpleShapeCreate.shapesCacheCanvas.drawPath(p, mPaint);
	                		try {
								ShapeCreate.this.calculatePressurePathsEb(pwp);
							} catch (PDFNetException e) {
								e.printStackTrace();
							}
	                		mPDFView.postInvalidate();
                		}
                	});
                
                	// The path is kept only when it holds points; either way the tool mode is
                	// reset to this tool and an undo step is registered.
                	List<PointWithPressure> points = mPath.getPointsNoCopy();
                	//if a valid number of points for a set of paths
                	if (points != null && points.size() > 0) {
                		mPaths.add(mPath);
                	}
    				mPath = null;
    				mNextToolMode = this.getMode();
    				mPDFView.invalidate();
    				undoDecorator.addUndoable(null);
                    result = true;
                }

            }
        } else {
            mIsZooming = false; // reset
            result = false;
        }
        return result;
    }
    
	@Override
	protected void calculatePressurePathsEb(PathWithPressure path) throws PDFNetException {
		List<PointWithPressure> points = path.getPointsNoCopy();
		double penSize = path.getPenSize();
		// Without a shape bounding box nothing is built and the path gets no annotation.
		Rect rect = this.getShapeBBox();
		if(rect!=null)
		{
	        PointWithPressure cpointBegin = null;
	        PointWithPressure first = null;//just for closing the loop
			double minX = Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			double maxX = Double.MIN_VALUE;
			double maxY = Double.MIN_VALUE;
	
			
	    	List<Point> forwardPoints = new ArrayList<Point>();
			if(!path.isSplined())
			{
				//the points are not splined yet, so spline them here.
				Bspline bspline = new Bspline();
	
				for (PointWithPressure pnt : points) {
					bspline.addPoint(pnt);
				}
				// Splined points replace the raw ones for both the bounds and the outline.
				points = bspline.getPointsToPaint(true, true);
			}
	        for (PointWithPressure pnt : points) {
	        	// Half the pressure-scaled pen width pads the bounds around each point; for
	        	// pressure 0.5 and pen size 2 that is 0.5*3*2/2 = 1.5 units on every side.
	        	double actualAmountToAdd = pnt.pressure*3f*penSize/2;
	            // The first point is skipped here because it becomes the moveTo below; every later
	            // point widens the bounds and becomes a lineTo.
	            if (cpointBegin != null) {
			        if(pnt.docX-actualAmountToAdd < minX)
			        {
			        	minX = pnt.docX-actualAmountToAdd;
			        }
			        if(pnt.docX+actualAmountToAdd > maxX)
			        {
			        	maxX = pnt.docX+actualAmountToAdd;
			        }
			        if(pnt.docY-actualAmountToAdd < minY)
			        {
			        	minY = pnt.docY-actualAmountToAdd;
			        }
			        if(pnt.docY+actualAmountToAdd > maxY)
			        {
			        	maxY = pnt.docY+actualAmountToAdd;
			        }
			        Point p = new Point(pnt.docX,pnt.docY);
			        forwardPoints.add(p);
	            }
	            if (first == null) { // save the first point, used for closing the path
	                first = pnt;
	            }
	            cpointBegin = pnt;
	        }
			
			ElementBuilder eb = new ElementBuilder();
			eb.pathBegin();
			eb.moveTo(first.docX, first.docY);
			for (Point p:forwardPoints)
			{
				eb.lineTo(p.x, p.y);
			}
			//now close the loop
			if(first!=null)
			{
				eb.lineTo(first.docX, first.docY);
				eb.lineTo(first.docX, first.docY);
			}
			eb.closePath();
			Element el = eb.pathEnd();
			GState gs = el.getGState();
	        gs.setFillColorSpace(ColorSpace.createDeviceRGB());
			gs.setFillColor(path.getPdfColor());
			// Opacity comes from the colour's fourth component (index 3).
			gs.setFillOpacity(path.getPdfColor().get(3));
			// The outline is filled with the nonzero winding rule rather than even-odd.
			el.setWindingFill(true);
	        el.setPathFill(true);
	        
		    ElementWriter ew = new ElementWriter();
		    ew.begin(mPDFView.getDoc());
	        ew.writePlacedElement(el);
	        //the element becomes the annotation's appearance, it is not written onto the page here
	        Obj obj = ew.end();
			Rect r = new Rect();
			r.setX1(minX);
			r.setX2(maxX);
			// Y1 takes maxY and Y2 takes minY, the same order the BBox entry below uses.
			r.setY1(maxY);
			r.setY2(minY);
	        Ink ink = Ink.create(mPDFView.getDoc(), r);
		    
		    //now make the obj an xobject appearance drawing for the shapes tool
		    obj.putName("Subtype", "Form");
		    obj.putNumber("FormType", 1.0d);
		    obj.putName("Type", "XObject");
		    obj.putRect("BBox", minX, maxY, maxX, minY);
		    
		    
		    ink.setAppearance(obj);

		    ink.setInteriorColor(new ColorPt(1, 0, 1),0);
		    
			path.setPdfAnnotation(ink);
		}
	}
}
