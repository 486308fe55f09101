/*
 * Freehand ink tool for a PDF view. A touch-down starts a stroke that stores every sample in both
 * screen and page coordinates, with its pressure. Moves are drawn right away into a view-sized
 * cache bitmap as filled quads between B-spline points. Lifting the finger queues a background job
 * that turns the stroke into an Ink annotation, whose appearance is a filled outline plus circles.
 * The finished stroke is kept in mPaths until applyNotSavedChanges adds it to its page and
 * registers an undo entry. The mode field picks pen or highlighter color and size.
 */
package soldebex.PDF.MyTools;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.newscribble.UndoDecorator;
import com.jalranix.android.scribble.Undoable;
import com.jalranix.android.scribble.UndoableBase;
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
import soldebex.PDF.Page;
import soldebex.PDF.Point;
import soldebex.PDF.Rect;
import soldebex.PDF.Tools.TempCircle;
import soldebex.SDF.Obj;

public class MyFreehandCreate extends MySimpleShapeCreate implements MyTool.ApplyChanges {

    private static final String LOG_TAG = MyFreehandCreate.class.getSimpleName();

    /**
     * A quarter turn. Adding or subtracting it from a segment's direction gives the two unit
     * normals used to offset the stroke edges.
     */
    protected static final float PI_HALF = (float)(Math.PI/2.);
    /**
     * Scales raw pressure into thickness. For example, a pressure of 0.5 gives 1.5, and this
     * factor is applied again when pressure is turned into a radius.
     */
    protected final static float PRESSUREMULTIPLIER = 3;
    
    /**
     * Screen-space bounds touched by the latest drawPath call. It is reset at the first spline
     * point, grown for each quad corner, then shifted by the scroll offset and invalidated.
     */
    private final RectF dirtyRect = new RectF();
    /**
     * Spline reused across drawPath calls and cleared at the end of each one. Segments join up
     * only because drawPath feeds earlier control points back in.
     */
    Bspline spline = new Bspline();
    /**
     * Scratch path for one quad, reset right after it is drawn.
     */
    Path tempPath = new Path();
    /**
     * Screen pixels of half-width per unit of stored pressure, set in onDown as 3 × zoom × pen
     * size / 2. For example, zoom 2 and pen size 0.5 give 1.5.
     */
    float zpp;
    
    /**
     * Canvas over cacheBitmap. Strokes in progress and pending strokes are painted here rather
     * than on the page.
     */
    protected Canvas cacheCanvas;
    protected Bitmap cacheBitmap;
    
    /**
     * Stroke being drawn. It is null from onUp until the next accepted onDown.
     */
    protected PathWithPressure mPath;
    /**
     * Finished strokes not yet added to their page. Strokes with no points are never added.
     */
    protected List<PathWithPressure> mPaths;
    
    /**
     * True from an accepted onDown until onUp or the start of a pinch. The move and up handlers
     * ignore events while it is false.
     */
    protected boolean isFreehandDrawing = false;
    
    protected SettingsState uiState;
    protected UndoDecorator undoDecorator;
    protected FreehandMode mode;

    /**
     * ARGB form of currentPdfColor, used by the paint and by onDraw's alpha.
     */
    protected int currentColor;
    protected ColorPt currentPdfColor;
    
    /**
     * Creates the cache bitmap at once, so the view must already have a non-zero size;
     * Bitmap.createBitmap rejects zero dimensions.
     */
    public MyFreehandCreate(PDFViewCtrl ctrl, SettingsState usestate, UndoDecorator undostate) {
        super(ctrl);
        uiState = usestate;
        undoDecorator = undostate;
        mNextToolMode = getMode();
        mode = FreehandMode.PEN;
        mPath = new PathWithPressure();
        mPaths = new ArrayList<PathWithPressure>(); 
        createCacheBitmap();

        // Quads and joint circles are filled shapes, so the stroke width stays 0.
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAlpha(0xFF);
        
    }
    
    
    /**
     * Replaces the bitmap with an empty one of the current view size, so anything drawn before is
     * lost.
     */
    private void createCacheBitmap(){
        cacheBitmap = Bitmap.createBitmap(mPDFView.getWidth(), mPDFView.getHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (this instanceof MyTool.ApplyChanges){
            // Pending strokes are committed to the document first, because the new cache bitmap
            // starts empty and they would otherwise vanish from the screen.
            applyNotSavedChanges();
        }
        createCacheBitmap();
    }

    
    
    @Override
    public boolean onDown(MotionEvent e) {
        boolean shouldReturnValue = false;
        
        // A stroke only starts when drawing is allowed for this event and no pinch zoom is in
        // progress.
        if (isDrawingAllowed(e) && !mIsZooming) {
            isFreehandDrawing = true;

            setmAnnotPageNum(mPDFView.getPageNumberFromScreenPt(e.getX(), e.getY()));

            super.onDown(e);
            
            // Makes the first drawPath call of this stroke start at control point 0.
            lastPointUsed = 0;

            // Colors and the new path are set up only when the tool is still in this mode.
            if (mNextToolMode == getMode()) {
                mThickness = PRESSUREMULTIPLIER*e.getPressure();
                try {
                    
                    currentPdfColor = getPenPdfColor();
                    // Without a selected color no stroke is started.
                    if (currentPdfColor == null){
                        return false;
                    }
                    currentColor = getPenColor();
                    
                    mPaint.setColor(currentColor);
                } catch (PDFNetException ex) {
                    ex.printStackTrace();
                }
                // Uses the zoom at touch-down; a later zoom change ends the stroke through
                // onScaleBegin.
                zpp = (float)((PRESSUREMULTIPLIER*mPDFView.getZoom()*getUsePenSize())/2.);
                mPath = new PathWithPressure(null, mPDFView.getZoom(), mDownPageNum, getUsePenSize(), currentColor, currentPdfColor, false);
                float pressure = adjustPressure(e, e.getPressure());
                // Page coordinates are stored for the annotation and screen coordinates for live
                // drawing. Both use the page found at touch-down, even if the finger later crosses
                // pages.
                double[] pixPoint = mPDFView.convScreenPtToPagePt(e.getX(), e.getY(), mDownPageNum); 
                mPath.moveTo(e.getX(), e.getY(), pixPoint[0], pixPoint[1], PRESSUREMULTIPLIER*pressure);
            }
            
        }
        
        // Every path through onDown returns false.
        return shouldReturnValue;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist,
            float y_dist) {
        
        // Each guard below commits pending strokes and declines the move when no stroke is being
        // drawn.
        if ( !isFreehandDrawing ){
            applyNotSavedChanges();
            return false;
        }
        
        if ( getmAnnotPageNum() < 1 ){
            applyNotSavedChanges();
            return false;
        }

        
        if (mPath == null) {
            applyNotSavedChanges();
            return false; 
        }
        
        
        // Android batches several samples into one move event. Replaying the historical ones in
        // order keeps fast strokes from losing points.
        int historySize = e2.getHistorySize();
        for (int h = 0; h < historySize; h++) {
            float x = e2.getHistoricalX(h);
            float y = e2.getHistoricalY(h);
            float pressure = e2.getHistoricalPressure(h);
            
            pressure = adjustPressure(e2, pressure);
            
            double[] pixPoint = mPDFView.convScreenPtToPagePt(x, y, mDownPageNum);                    
            mThickness = PRESSUREMULTIPLIER*pressure;
            mPath.lineTo(x, y, pixPoint[0], pixPoint[1], mThickness, (float)mPDFView.getZoom());
        }
        
        float x = e2.getX();
        float y = e2.getY();
        float pressure = adjustPressure(e2, e2.getPressure());
        
        mThickness = PRESSUREMULTIPLIER*pressure;
        double[] pixPoint = mPDFView.convScreenPtToPagePt(x, y, mDownPageNum);
        mPath.lineTo(x, y, pixPoint[0], pixPoint[1], mThickness, (float)mPDFView.getZoom());
        // Redraws only the newly added control points, plus overlap; see lastPointUsed.
        drawPath(mPath, false, true);
        
        return true;
    }

    @Override
    public boolean onUp(final MotionEvent e, int prior_event_type) {
        
        if (!isFreehandDrawing){
            return false;
        }

        if (mIsZooming){
            return false;
        }
        
        // The stroke ends here, even when no valid page was found below.
        isFreehandDrawing = false;

        if ( getmAnnotPageNum() < 1 ){
            // The event is eaten, but mPath is neither stored nor cleared.
            return true;
        }
        
        float x = e.getX();
        float y = e.getY();
        
        double[] pixPoint = mPDFView.convScreenPtToPagePt(x, y, mDownPageNum);
        float pressure = adjustPressure(e, e.getPressure());
        
        if (mPath == null){
            return false;
        }
        mPath.lineTo(x, y, pixPoint[0], pixPoint[1], PRESSUREMULTIPLIER*pressure, (float)mPDFView.getZoom());
        // Draws the last segment into the cache before the path reference is handed off.
        drawPath(mPath, true, true);
        // Captured because mPath is set to null below while the job may still be running.
        final PathWithPressure pwp = mPath;
        // The annotation is built off the UI thread while holding the document lock. applyChanges
        // builds it only if this job has not set it yet.
        getExecutor().execute(new Runnable(){
            @Override
            public void run() {
                mPDFView.docLock(false);
                try {
                    if (pwp.getPdfAnnotation() == null){
                        calculatePressurePathsEb(pwp);
                    }
                } catch (PDFNetException e) {
                    e.printStackTrace();
                } finally {
                    mPDFView.docUnlock();
                }
            }
        });
        
        List<PointWithPressure> points = mPath.getPointsNoCopy();
        // A stroke with no points is dropped instead of being queued for the page.
        if (points != null && points.size() > 0){
            mPaths.add(mPath);
        }
        mPath = null;
        
        mNextToolMode = getMode();
        
        // Passes null to the undo decorator after each stroke. The undo entry that removes the
        // annotation is added later in applyChanges.
        undoDecorator.addUndoable(null);
        // return true to eat the event
        return true;
    }

    
    /**
     * Scales up the pressure of non-pen events on pre-Honeycomb devices.
     */
    private float adjustPressure(MotionEvent e, float pressure){
        
        // For example, a finger pressure of 0.2 on an older device becomes 1.2, while pen events
        // keep their reading.
        if (!Util.isHoneycomb() && !MyTool.isPenEvent(e)){
            pressure *= 6.;
        }
        
        return pressure;
    }
    
    
    /**
     * A pinch abandons the stroke in progress and erases the cache. Strokes already in mPaths stay
     * queued but are no longer shown until they are applied.
     */
    @Override
    public boolean onScaleBegin(float x, float y) {
        if (mPath != null) {
            mPath.clear();
            isFreehandDrawing = false;
        }
        clearCacheBitmap();
        return super.onScaleBegin(x, y);
    }

    @Override
    public void onCustomEvent(Object data) {

    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if ( !MyTool.isPenEvent(e) ){
            if (!isFreehandDrawing){
                return super.onDoubleTap(e);
            }
        }
        return true;
    }

    @Override
    public void onDocumentDownloadEvent(int event_type, int cur_pages,
            int total_pages, int page_num, String filename) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    @Override
    public void onClose() {
    	// Erases cached strokes without applying pending ones.
    	clearCacheBitmap();
        super.onClose();
    }
    
    @Override
    protected Rect getShapeBBox(){
        Rect r = super.getShapeBBox();
        try {
            r.setX1(r.getX1()-3);
        r.setY1(r.getY1()-3);
            r.setX2(r.getX2()+3);
            r.setY2(r.getY2()+3);
        } catch (Exception e) {
            Log.e("scribbleapp", e.getMessage());
        }
        return r;
    }
    
    /**
     * Builds the ink annotation and its appearance for the given path.
     * @throws PDFNetException 
     */
    protected void calculatePressurePathsEb(PathWithPressure path) throws PDFNetException {
        
        // Works in page coordinates (docX, docY), so the result does not depend on the zoom.
        List<PointWithPressure> points = path.getPointsNoCopy();
        
        double penSize = path.getPenSize();
        
        PointWithPressure lastPoint = null;
        PointWithPressure firstPoint = null;
        // True until the first point has been seen; that point becomes the start and end of the
        // outline.
        boolean startup = true;
        // Offset points along the two sides of the stroke. The outline walks forwardPoints in
        // order, then backPoints in reverse.
        List<Point> forwardPoints = new ArrayList<Point>();
        List<Point> backPoints = new ArrayList<Point>();
        // A circle at each point rounds joints and ends. They are only collected when pressure is
        // used and the mode is not highlight.
        List<TempCircle> corners = new ArrayList<TempCircle>();
        

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;
        double maxY = Double.MIN_VALUE;
        ColorPt selectedColor = path.getPdfColor();
        
        // create an element builder and element writer
        ElementBuilder eb = new ElementBuilder();  
        ElementWriter ew = new ElementWriter();    
        Element el;  
        // More than one point gives an outline plus circles, one point gives a single dot, and no
        // points writes no element.
        if (points.size() > 1){
            // Unsmoothed raw samples are passed through a B-spline first, so the annotation
            // matches the curved live drawing.
            if (!path.isSplined()){
                Bspline spline = new Bspline(); 
                for ( PointWithPressure po:points ){
                    spline.addPoint(po);
                }
                points = spline.getPointsToPaint(true, true);
            }
            for ( PointWithPressure pwp:points ){
                double pressureModifier = 1.;
                if (!path.isIgnorePressure()){
                    // Radius at this point. Stored pressure is already multiplied by 3, so raw 0.5
                    // (stored 1.5) with pen size 0.5 gives 3 × 1.5 × 0.5 / 2 = 1.125.
                    pressureModifier = PRESSUREMULTIPLIER*pwp.pressure*penSize/2.;
                    TempCircle ts = new TempCircle( pwp.docX, pwp.docY, pressureModifier);
                    if (mode != FreehandMode.HIGHLIGHT){
                        corners.add(ts);
                    }
                }
                // The first point has no earlier point to form a segment with, so it adds no
                // offsets and does not grow the bounds.
                if ( lastPoint == null ){
                }else{
                    if ( pwp.docX-pressureModifier < minX ){
                        minX = pwp.docX-pressureModifier;
                    }
                    if ( pwp.docX+pressureModifier > maxX ){
                        maxX = pwp.docX+pressureModifier;
                    }
                    if ( pwp.docY-pressureModifier < minY ){
                        minY = pwp.docY-pressureModifier;
                    }
                    if ( pwp.docY+pressureModifier > maxY ){
                        maxY = pwp.docY+pressureModifier;
                    }
                    
                    
                    // Without pressure both ends use a fixed half-width of 2 page units.
                    double pm1=2;
                    double pm2=2;
                    if (!path.isIgnorePressure()){
                        pm1 = PRESSUREMULTIPLIER*lastPoint.pressure*penSize/2.;
                        pm2 = PRESSUREMULTIPLIER*pwp.pressure*penSize/2.;
                    }
                    
                    // Direction from this point back to the previous one. For a step from (0,0) to
                    // (10,0) the angle is π, so a = (0,1) and b = (0,-1). p1 and p4 lie on the +y
                    // side and p2 and p3 on the -y side.
                    double angle = Math.atan2(lastPoint.docY-pwp.docY, lastPoint.docX-pwp.docX);
                    double ax1 = Math.cos(angle-PI_HALF);
                    double ay1 = Math.sin(angle-PI_HALF);
                    double bx1 = Math.cos(PI_HALF+angle);
                    double by1 = Math.sin(PI_HALF+angle);
                    
                    Point p1 = new Point(lastPoint.docX + (ax1*pm1), lastPoint.docY + (ay1*pm1));
                    Point p2 = new Point(lastPoint.docX + (bx1*pm1), lastPoint.docY + (by1*pm1));
                    Point p3 = new Point(pwp.docX + (bx1*pm2), pwp.docY + (by1*pm2));
                    Point p4 = new Point(pwp.docX + (ax1*pm2), pwp.docY + (ay1*pm2));
                    // Each segment adds two points per side, giving a strip whose width follows
                    // the pressure at both ends.
                    forwardPoints.add(p2);
                    forwardPoints.add(p3);
                    backPoints.add(p1);
                    backPoints.add(p4);
                }
                if ( startup ){
                    startup=false;
                    firstPoint = pwp;
                }
                lastPoint = pwp;
            } 
            
            // Single closed polygon: from the first point, along the forward side, back along the
            // other side in reverse, and back to the start.
            eb.pathBegin();
            eb.moveTo(firstPoint.docX, firstPoint.docY);
            for ( Point pt:forwardPoints ){
                eb.lineTo(pt.x, pt.y);
            }
            for ( int i=backPoints.size()-1; i >= 0; i-- ){
                Point pt = backPoints.get(i);
                eb.lineTo(pt.x, pt.y);
            }
            eb.lineTo(firstPoint.docX, firstPoint.docY);
            eb.lineTo(firstPoint.docX, firstPoint.docY);
            eb.closePath();  
            el = eb.pathEnd();    
            
            
            // Highlight gets 0.4 fill and stroke opacity and an alpha of 0.4 in the color. Other
            // modes fill fully with the chosen color.
            GState gs = el.getGState();
            gs.setStrokeColor( new ColorPt( 0, 1, 0 ) );  
            gs.setFillColorSpace( ColorSpace.createDeviceRGB() );
            if (mode == FreehandMode.HIGHLIGHT){
                gs.setAISFlag(true);
                selectedColor.set(3, 0.40); // set color transparency
                gs.setStrokeColor(selectedColor);   
                gs.setFillColor(selectedColor);
                gs.setFillOpacity(0.4);
                gs.setStrokeOpacity(0.4);
            }else{
                gs.setFillColor( selectedColor );      // Set the fill color
            }
            // Non-zero winding keeps areas filled where the outline crosses itself on tight turns.
            el.setWindingFill(true); 
            el.setPathFill(true);
            
            // Opens a new content stream in the document; ew.end() returns it as an object.
            ew.begin(mPDFView.getDoc());  
            ew.writePlacedElement(el);
            
            // Overlapping circles at each spline point fill gaps at joints, using the same color
            // rules as the outline.
            for (TempCircle element : corners) {
                el = eb.createEllipse(element.getX(), element.getY(), element.getR(), element.getR());
                gs = el.getGState();
                gs.setStrokeColor( new ColorPt( 1, 0, 0 ) );
                gs.setFillColorSpace( ColorSpace.createDeviceRGB() );
                if (mode == FreehandMode.HIGHLIGHT){
                    gs.setAISFlag(true);
                    selectedColor.set(3, 0.40); // set color transparency
                    gs.setStrokeColor(selectedColor);
                    gs.setFillColor(selectedColor);
                    gs.setFillOpacity(0.4);
                    gs.setStrokeOpacity(0.4);
                }else{
                    gs.setFillColor( selectedColor );      // Set the fill color
                }
                el.setWindingFill(true); 
                el.setPathFill(true);
                ew.writePlacedElement(el);
            
            }
        }else if (points.size() == 1){
            // deal with just one dot 
            PointWithPressure pt = points.get(0);
            
            // A lone dot uses radius pressure × 3 × pen size / 2, with bounds padded to twice that
            // radius.
            double pressureModifier = pt.pressure*PRESSUREMULTIPLIER*penSize/2.;
          minX = pt.docX-pressureModifier*2;
          maxX = pt.docX+pressureModifier*2;
          minY = pt.docY-pressureModifier*2;
          maxY = pt.docY+pressureModifier*2;
          
          ew.begin(mPDFView.getDoc());  
          el = eb.createEllipse(pt.docX, pt.docY, pressureModifier, pressureModifier);
          GState gs = el.getGState();
          gs.setStrokeColor( new ColorPt( 1, 0, 0 ) );
          gs.setFillColorSpace( ColorSpace.createDeviceRGB() );
            if (mode == FreehandMode.HIGHLIGHT){
              gs.setAISFlag(true);
                selectedColor.set(3, 0.40); // set color transparency
                gs.setStrokeColor(selectedColor);
                gs.setFillColor(selectedColor);
                gs.setFillOpacity(0.4);
                gs.setStrokeOpacity(0.4);
            }else{
                gs.setFillColor( selectedColor );      // Set the fill color
            }
          el.setWindingFill(true); 
          el.setPathFill(true);
          ew.writePlacedElement(el);
        }
        
        // The written stream becomes the annotation's appearance once it gets the Form XObject
        // keys below.
        Obj obj = ew.end();  
        
        Rect r = new Rect();
        r.setX1(minX);
        r.setX2(maxX);
        r.setY1(maxY);
        r.setY2(minY);
        // The annotation rectangle and the form BBox use the bounds gathered above.
        Ink ink = Ink.create(mPDFView.getDoc(), r);
        obj.putName("Subtype", "Form");
        obj.putNumber("FormType", 1);
        obj.putName("Type", "XObject");
        obj.putRect("BBox", minX, maxY, maxX, minY);
        ink.setInteriorColor(selectedColor, 0);
        ink.setAppearance(obj);

        // Stored so that later calls from onUp's job or applyChanges skip the rebuild.
        path.setPdfAnnotation(ink);
    }

    
    
    
    
    @Override
    public synchronized void onDraw(Canvas canvas, Matrix tfm) {
        if (cacheBitmap != null) {
            int alpha = Color.alpha(currentColor);
            mPaint.setAlpha(alpha);
            canvas.drawBitmap(cacheBitmap, mPDFView.getScrollX(), mPDFView.getScrollY(), mPaint);
        }
        int sx = mPDFView.getScrollX();
        int sy = mPDFView.getScrollY();
        canvas.drawBitmap(shapesCacheBitmap, sx, sy, null);
        
    }

    /**
     * Index of the last control point consumed by drawPath. The next call restarts four points
     * earlier so the curves join.
     */
    protected int lastPointUsed = 0;
    /**
     * Points come from mPath. usepath is only asked whether to ignore pressure. Each segment is
     * painted as a quad between spline points, with a circle at each joint.
     */
    public void drawPath(PathWithPressure usepath, boolean isDone, boolean drawPartial) {

        int started = lastPointUsed;
        // re-use the last few control points so the new spline segment joins the previous one
        int c = Math.max(0, lastPointUsed-4); 
        List<PointWithPressure> controlPoints = mPath.getPointsNoCopy();
        List<PointWithPressure> cp = controlPoints.subList(c, controlPoints.size());
        spline.addPoints(cp);
        lastPointUsed = controlPoints.size()-1;
        
        // Startup handling is requested only while the stroke is in its first few control points.
        List<PointWithPressure> splinePoints = spline.getPointsToPaint(started <= 2, false);
        PointWithPressure lastPoint = null;
        PointF p1 = new PointF();
        PointF p2 = new PointF();
        PointF p3 = new PointF();
        PointF p4 = new PointF();
        // Half-widths used when pressure is ignored. With pressure, pm2 is the current point's
        // radius.
        float pm1=2;
        float pm2=2;
        float pressure = 2;
        for ( PointWithPressure p:splinePoints ){
            if ( lastPoint == null ){
                // The first spline point starts a fresh dirty rect around itself.
                resetDirtyRect(p.x, p.y, p.pressure*zpp);
            }else{
                if (!usepath.isIgnorePressure()){
                    pm1 = lastPoint.pressure*zpp;
                    pm2 = p.pressure*zpp;
                    // Padding uses the larger pressure of the two ends, times 3, so the
                    // invalidated area covers the quads and joint circles.
                    pressure = Math.max(lastPoint.pressure,p.pressure);
                }
                float angle = (float)Math.atan2(lastPoint.y-p.y, lastPoint.x-p.x);
                float ax1 = (float)Math.cos(angle-PI_HALF);
                float ay1 = (float)Math.sin(angle-PI_HALF);
                float bx1 = (float)Math.cos(PI_HALF+angle);
                float by1 = (float)Math.sin(PI_HALF+angle);
                
                p1.set(lastPoint.x + (ax1*pm1), lastPoint.y + (ay1*pm1));
                expandDirtyRect(p1.x, p1.y, PRESSUREMULTIPLIER*pressure*zpp);
                p2.set(lastPoint.x + (bx1*pm1), lastPoint.y + (by1*pm1));
                expandDirtyRect(p2.x, p2.y, PRESSUREMULTIPLIER*pressure*zpp);
                p3.set(p.x + (bx1*pm2), p.y + (by1*pm2));
                expandDirtyRect(p3.x, p3.y, PRESSUREMULTIPLIER*pressure*zpp);
                p4.set(p.x + (ax1*pm2), p.y + (ay1*pm2));
                expandDirtyRect(p4.x, p4.y, PRESSUREMULTIPLIER*pressure*zpp);
                
                // Quad p2-p3-p4-p1 spans the segment between the two offset sides.
                tempPath.moveTo(p2.x, p2.y);
                tempPath.lineTo(p3.x, p3.y);
                tempPath.lineTo(p4.x, p4.y);
                tempPath.lineTo(p1.x, p1.y);
                tempPath.close();
                
                cacheCanvas.drawPath(tempPath, mPaint);
                
                // after it is drawn, reset the path
                tempPath.reset();

                
            }
            
            lastPoint = p;
            // A joint circle is drawn only when the radius exceeds 2 pixels; thinner strokes skip
            // it.
            if (pm2 > 2){
                cacheCanvas.drawCircle(p.x, p.y, pm2, mPaint);
            }
        } 
        
        // Clears the spline so the next call starts from the re-fed control points only.
        spline.clear();
        
        // Converts the dirty rect from view coordinates to scrolled content coordinates before
        // invalidating it.
        mPDFView.invalidate((int)dirtyRect.left+mPDFView.getScrollX(),
                (int)dirtyRect.top+mPDFView.getScrollY(),
                (int)dirtyRect.right+mPDFView.getScrollX(),
                (int)dirtyRect.bottom+mPDFView.getScrollY());
    }

    
    /**
     * Only HIGHLIGHT changes behavior in this class; the constructor starts in PEN.
     */
    public enum FreehandMode {
        PEN,
        SHAPE,
        HIGHLIGHT
    }
    
    
    /**
     * Picks the highlighter or pen color from the UI settings depending on the mode.
     */
    private ColorPt getPenPdfColor(){
        ColorPt color;
        if ( mode == FreehandMode.HIGHLIGHT ){
            color = uiState.getSelectedColorHighlight();
        }else{
            color = uiState.getSelectedColorPen();
        }
        return color;

    }
    
    /**
     * Rounds each 0..1 component to 0..255; for example, 0.5 gives floor(128.0) = 128. Highlight
     * alpha is forced to 100 out of 255.
     */
    private int getPenColor() throws PDFNetException {

        ColorPt color = getPenPdfColor();
        
        int r = (int) Math.floor(color.get(0) * 255 + 0.5);
        int g = (int) Math.floor(color.get(1) * 255 + 0.5);
        int b = (int) Math.floor(color.get(2) * 255 + 0.5);
        int a = (int) Math.floor(color.get(3) * 255 + 0.5);
        if ( mode == FreehandMode.HIGHLIGHT ){
            a=100;
        }
        int color_int = Color.argb(a, r, g, b);
        return color_int;

    }
    

    /**
     * Builds the annotation if needed, appends it to the stroke's page, registers an undo that
     * removes it, and asks the view to redraw it. Any exception is logged and stops the remaining
     * steps.
     */
    protected void applyChanges(final PathWithPressure pwp) {
        try {
            if (pwp.getPdfAnnotation() == null){
                calculatePressurePathsEb(pwp);
            }
            
            final Ink ink = pwp.getPdfAnnotation();
            
            // Uses the page stored in the path at touch-down, not the current page.
            final int pageNum = pwp.getPageNum();
            final Page page = mPDFView.getDoc().getPage(pageNum);
            page.annotPushBack(ink);
            
                    
                    Undoable undo = new UndoableBase(1) {
                        
                        
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void undo() {
                            undo(true);
                        }
                        
                        @Override
                        public int getPageNum() {
                            // Returns the page's index, or 0 if it cannot be read.
                            int pageNumber = 0;
                            try {
                                pageNumber = page.getIndex();
                            } catch (PDFNetException e) {
                                
                            }
                            return pageNumber;
                        }
                        
                        @Override
                        public void undo(final boolean waitForRender) {
                            // Undo runs on a new thread under the document lock, then erases the
                            // cache. When asked, it refreshes the page and waits for rendering
                            // after unlocking.
                            new Thread(new Runnable(){
                                public void run() {
                                    try {
                                        mPDFView.docLock(false);
                                        page.annotRemove(ink);
                                        MyFreehandCreate.this.clearCacheBitmap();
                                    } catch (PDFNetException e) {
                                        e.printStackTrace();
                                    }finally{
                                        mPDFView.docUnlock();
                                    }
                                    if (waitForRender){
                                        mPDFView.update(ink, pageNum);
                                        mPDFView.waitForRendering();
                                    }
                                }
                            }).start();
                            
                        }
                        
                    };
                    // Registered only after the annotation is on the page, so undo always has
                    // something to remove.
                    MyFreehandCreate.this.undoDecorator.addUndoable(undo);
                    
                    mPDFView.update(ink, pageNum);
        }catch (Exception e){
            Log.e("FreehandCreate", ""+e.getMessage());
        }
    }

    /**
     * Drops queued strokes without adding them to the document and clears the points of the stroke
     * in progress.
     */
    public void cancel() {   
        mPaths.clear();      
        if (mPath != null) {
            mPath.clear();
        }
        mPDFView.invalidate();
    }
    
    /**
     * Adds one and divides by ten; for example, a setting of 4 gives (4 + 1) / 10 = 0.5.
     */
    private float getUsePenSize(){
        float freeHandSize;
        float highlighterSize = 0;
        if ( mode == FreehandMode.HIGHLIGHT ){
            highlighterSize = uiState.getHighlighterSize();
            freeHandSize = highlighterSize;
        }else{
            freeHandSize = uiState.getRealPenSize();
        }
            
        freeHandSize++;
        freeHandSize/=10.;
        return freeHandSize;
    }

    @Override
    public int getMode() {
        // Compared against mNextToolMode in onDown to decide whether to set up a stroke.
        return 7;
    }

    
    /**
     * Grows the dirty rect to cover a circle of the given radius around the point. Each axis grows
     * on at most one side per call.
     */
    private void expandDirtyRect(float historicalX, float historicalY, float radius) {
        if (historicalX - radius < dirtyRect.left) {
            dirtyRect.left = historicalX-radius;
        } else if (historicalX + radius > dirtyRect.right) {
            dirtyRect.right = historicalX+radius;
        }
        if (historicalY - radius < dirtyRect.top) {
            dirtyRect.top = historicalY-radius;
        } else if (historicalY + radius > dirtyRect.bottom) {
            dirtyRect.bottom = historicalY+radius;
        }
    }

    /**
     * Starts the dirty rect as a square of side 2 × radius centered on the point.
     */
    private void resetDirtyRect(float eventX, float eventY, float radius) {

        dirtyRect.left = Math.min(Float.MAX_VALUE, eventX - radius);
        dirtyRect.right = Math.max(Float.MIN_VALUE, eventX + radius);
        dirtyRect.top = Math.min(Float.MAX_VALUE, eventY - radius);
        dirtyRect.bottom = Math.max(Float.MIN_VALUE, eventY + radius);

        
    }
    
    /**
     * Keeps the same bitmap and canvas and only makes every pixel transparent.
     */
    public void clearCacheBitmap(){
        cacheBitmap.eraseColor(Color.TRANSPARENT);
    }

    @Override
    public void applyNotSavedChanges() {
        mPDFView.docLock(true);
        for (PathWithPressure pwp:mPaths){
            applyChanges(pwp);
        }
        mPDFView.docUnlock();
        mPDFView.waitForRendering();
        // Cleared after all strokes are applied, so a stroke that fails in applyChanges is dropped
        // too.
        mPaths.clear();
        clearShapesCacheBitmap();
        clearCacheBitmap();
    }
}
