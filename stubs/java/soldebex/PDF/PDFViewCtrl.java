// Stand-in for the PDF SDK's viewer widget. It lays out the pages (one page at a time, or all in
// a column), paints them plainly through PagePainter, maps view pixels to page points with its
// zoom and scroll, and hands every touch, scale, tap and draw event to the current tool, switching
// tools through the tool manager when a tool asks for another mode.
package soldebex.PDF;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDPage;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PDFViewCtrl extends View {

    /** The callbacks the viewer gives its current tool. */
    public interface Tool {
        int getMode();
        int getNextToolMode();
        void onCreate();
        void onClose();
        boolean onDown(MotionEvent e);
        boolean onMove(MotionEvent e1, MotionEvent e2, float dx, float dy);
        boolean onUp(MotionEvent e, int priorEventType);
        boolean onScaleBegin(float x, float y);
        boolean onScale(float x, float y);
        boolean onScaleEnd(float x, float y);
        boolean onDoubleTap(MotionEvent e);
        boolean onSingleTapConfirmed(MotionEvent e);
        void onPostSingleTapConfirmed();
        void onLayout(boolean changed, int l, int t, int r, int b);
        void onScrollChanged(int l, int t, int oldl, int oldt);
        void onConfigurationChanged(Configuration c);
        void onDraw(Canvas canvas, Matrix tfm);
    }

    public interface ToolManager {
        Tool createTool(int mode, PDFViewCtrl ctrl, Tool current);
        Tool createDefaultTool(PDFViewCtrl ctrl);
    }

    public interface RenderingListener {
        void onRenderingStarted();
        void onRenderingFinished();
    }

    public interface PageChangeListener {
        void onPageChange(int old_page, int cur_page, int state);
    }

    /** Prior event types given to onUp. */
    public static final int PRIOR_NONE = 0, PRIOR_SCROLL = 1;

    private PDFDoc doc;
    private final ReentrantReadWriteLock ownLock = new ReentrantReadWriteLock();
    private ToolManager toolManager;
    private Tool tool;
    private RenderingListener renderingListener;
    private PageChangeListener pageChangeListener;
    private boolean renderPending;

    private int presentationMode = 1; // 1 single page, 2 continuous
    private double relZoom = 1, minZoom = .5, maxZoom = 10;
    private double zoom = 1; // pixels per point
    private int spaceL = 15, spaceR = 15, spaceT = 15, spaceB = 15;
    private int background = Color.rgb(190, 190, 190);
    private int currentPage = 1;
    private double[][] pageRects = new double[0][]; // [page] = {left, top, right, bottom}, content pixels
    private int contentW, contentH;

    private MotionEvent downEvent;
    private float lastX, lastY;
    private boolean scaling, viewZooms, scrolled;
    private final Paint pagePaint = new Paint();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scales;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tool() == null) return false;
                tool.onSingleTapConfirmed(e);
                switchTool();
                tool.onPostSingleTapConfirmed();
                switchTool();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (tool() != null && !tool.onDoubleTap(e)) zoomTo(relZoom > 1.5 ? 1 : 2, e.getX(), e.getY());
                switchTool();
                return true;
            }
        });
        scales = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                scaling = true;
                viewZooms = tool() == null || !tool.onScaleBegin(d.getFocusX(), d.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                boolean handled = tool() != null && tool.onScale(d.getFocusX(), d.getFocusY());
                if (!handled && viewZooms) zoomTo(relZoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                if (tool() != null) tool.onScaleEnd(d.getFocusX(), d.getFocusY());
                scaling = false;
            }
        });
    }

    // ---- document ----

    public void setDoc(PDFDoc doc) {
        this.doc = doc;
        currentPage = 1;
        updatePageLayout();
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public void closeDoc() {
        if (doc != null) doc.close();
        doc = null;
        updatePageLayout();
    }

    private ReentrantReadWriteLock lock() {
        return doc != null ? doc.rw : ownLock;
    }

    /**
     * cancelRendering is ignored, since painting happens only in onDraw on the UI thread and there
     * is no background rendering to stop. The SDK's viewer cancels its rendering when this is
     * true.
     */
    public void docLock(boolean cancelRendering) { lock().writeLock().lock(); }
    public void docUnlock() { lock().writeLock().unlock(); }
    public void docLockRead() { lock().readLock().lock(); }
    public void docUnlockRead() { lock().readLock().unlock(); }

    public void update() {
        requestRender();
    }

    /**
     * The annotation and the page number are ignored, and the whole view is repainted. The SDK's
     * viewer redraws only that annotation's area.
     */
    public void update(Annot annot, int pageNum) {
        requestRender();
    }

    private void requestRender() {
        if (renderingListener != null && !renderPending) {
            renderPending = true;
            post(new Runnable() {
                public void run() {
                    if (renderingListener != null) renderingListener.onRenderingStarted();
                }
            });
        }
        postInvalidate();
    }

    /** Painting happens in onDraw on the UI thread, so there is nothing to wait for. */
    public void waitForRendering() {
    }

    public void executeAction(Action action) {
        try {
            // Only GoTo actions whose D is an explicit destination array move the view. Other
            // action types and named destinations do nothing here, while the SDK's viewer carries
            // them out.
            if (action.getType() != Action.e_GoTo || doc == null) return;
            COSBase d = action.dict.getDictionaryObject("D");
            if (d instanceof COSArray && ((COSArray) d).getObject(0) instanceof COSDictionary) {
                int index = doc.pd.getPages().indexOf(new PDPage((COSDictionary) ((COSArray) d).getObject(0)));
                if (index >= 0) setCurrentPage(index + 1);
            }
        } catch (Exception ignored) {
        }
    }

    // ---- layout ----

    public void setPagePresentationMode(int mode) {
        int page = currentPage;
        // Any mode other than 1 is laid out as the continuous column, so the SDK's facing and
        // cover modes show one page per row here.
        presentationMode = mode;
        updatePageLayout();
        setCurrentPage(page); // the view keeps showing its page
    }

    /** 0 fits the page: the zoom goes back to the fitting one. */
    public void setPageViewMode(int mode) {
        // The mode is ignored: every mode returns to the fitting zoom, with no separate fit-width
        // or fixed-zoom handling as in the SDK.
        relZoom = 1;
        updatePageLayout();
    }

    /** Limits relative to the fitting zoom. */
    public void setZoomLimits(int mode, double min, double max) {
        // mode is ignored, and min and max always count against the fitting zoom, whereas the SDK
        // reads them as absolute or relative depending on the mode.
        minZoom = min;
        maxZoom = max;
        zoomTo(relZoom, 0, 0);
    }

    public void setPageSpacing(int l, int r, int t, int b) {
        spaceL = l;
        spaceR = r;
        spaceT = t;
        spaceB = b;
        updatePageLayout();
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        background = transparent ? Color.TRANSPARENT : Color.rgb(r, g, b);
        invalidate();
    }

    /**
     * Ignored, since nothing rendered is kept between draws.
     */
    public void setRenderedContentCacheSize(long mb) {
    }

    public void setPageChangeListener(PageChangeListener l) { pageChangeListener = l; }
    public void setRenderingListener(RenderingListener l) { renderingListener = l; }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean setCurrentPage(int page) {
        int count = pageCount();
        if (page < 1 || page > count) return false;
        int old = currentPage;
        currentPage = page;
        if (presentationMode == 1) {
            updatePageLayout();
            scrollTo(0, 0);
        } else if (pageRects.length > page && pageRects[page] != null) {
            scrollTo(getScrollX(), clampY((int) pageRects[page][1] - spaceT));
        }
        if (pageChangeListener != null) pageChangeListener.onPageChange(old, page, 1);
        invalidate();
        return true;
    }

    private int pageCount() {
        try {
            return doc == null ? 0 : doc.getPageCount();
        } catch (Exception e) {
            return 0;
        }
    }

    public double getZoom() {
        return zoom;
    }

    /** Lays the pages out again after pages are added, removed or turned. */
    public void updatePageLayout() {
        int n = pageCount();
        double[][] rects = new double[n + 1][];
        int w = getWidth(), h = getHeight();
        if (n > 0 && w > 0 && h > 0) {
            currentPage = Math.max(1, Math.min(currentPage, n));
            try {
                if (presentationMode == 1) {
                    Page p = doc.getPage(currentPage);
                    double pw = p.getPageWidth(), ph = p.getPageHeight();
                    zoom = Math.min((w - spaceL - spaceR) / pw, (h - spaceT - spaceB) / ph) * relZoom;
                    contentW = (int) Math.max(w, pw * zoom + spaceL + spaceR);
                    contentH = (int) Math.max(h, ph * zoom + spaceT + spaceB);
                    double left = (contentW - pw * zoom) / 2, top = (contentH - ph * zoom) / 2;
                    rects[currentPage] = new double[] {left, top, left + pw * zoom, top + ph * zoom};
                } else {
                    double maxW = 1;
                    for (int i = 1; i <= n; i++) maxW = Math.max(maxW, doc.getPage(i).getPageWidth());
                    zoom = (w - spaceL - spaceR) / maxW * relZoom;
                    contentW = (int) Math.max(w, maxW * zoom + spaceL + spaceR);
                    double top = spaceT;
                    for (int i = 1; i <= n; i++) {
                        Page p = doc.getPage(i);
                        double pw = p.getPageWidth() * zoom, ph = p.getPageHeight() * zoom;
                        double left = (contentW - pw) / 2;
                        rects[i] = new double[] {left, top, left + pw, top + ph};
                        top += ph + spaceB;
                    }
                    contentH = (int) Math.max(h, top);
                }
            } catch (Exception ignored) {
            }
        }
        pageRects = rects;
        scrollTo(clampX(getScrollX()), clampY(getScrollY()));
        requestRender();
    }

    private int clampX(int x) { return Math.max(0, Math.min(x, contentW - getWidth())); }
    private int clampY(int y) { return Math.max(0, Math.min(y, contentH - getHeight())); }

    private void zoomTo(double rel, float fx, float fy) {
        double old = zoom;
        relZoom = Math.max(minZoom, Math.min(maxZoom, rel));
        updatePageLayout();
        if (old > 0 && zoom != old) {
            double f = zoom / old;
            scrollTo(clampX((int) ((fx + getScrollX()) * f - fx)), clampY((int) ((fy + getScrollY()) * f - fy)));
        }
    }

    /** The page's rectangle in content pixels; a page not shown takes the current page's place. */
    private double[] rectOf(int page) {
        if (page >= 1 && page < pageRects.length && pageRects[page] != null) return pageRects[page];
        return currentPage < pageRects.length ? pageRects[currentPage] : null;
    }

    private double[] mapOf(int page) throws Exception {
        double[] r = rectOf(page);
        Page p = doc.getPage(page >= 1 && page <= pageCount() ? page : currentPage);
        return PagePainter.pageMap(p, zoom, zoom, r[0], r[1]);
    }

    /** The page under a point of the view, or -1 when there is none. */
    public int getPageNumberFromScreenPt(double x, double y) {
        double cx = x + getScrollX(), cy = y + getScrollY();
        for (int i = 1; i < pageRects.length; i++) {
            double[] r = pageRects[i];
            if (r != null && cx >= r[0] && cx <= r[2] && cy >= r[1] && cy <= r[3]) return i;
        }
        return -1;
    }

    /** A point of the view to the page's user space (points, y up). */
    public double[] convScreenPtToPagePt(double x, double y, int page) {
        try {
            return PagePainter.apply(PagePainter.invert(mapOf(page)), x + getScrollX(), y + getScrollY());
        } catch (Exception e) {
            return new double[] {0, 0};
        }
    }

    public double[] convPagePtToScreenPt(double x, double y, int page) {
        try {
            double[] p = PagePainter.apply(mapOf(page), x, y);
            return new double[] {p[0] - getScrollX(), p[1] - getScrollY()};
        } catch (Exception e) {
            return new double[] {0, 0};
        }
    }

    // ---- tools ----

    public void setToolManager(ToolManager manager) {
        if (tool != null) tool.onClose();
        tool = null;
        toolManager = manager;
        tool();
    }

    public ToolManager getToolManager() {
        return toolManager;
    }

    public Tool getTool() {
        return tool();
    }

    /** The current tool; the default one is made once the view has a size (tools need it). */
    private Tool tool() {
        if (tool == null && toolManager != null && getWidth() > 0 && getHeight() > 0) {
            tool = toolManager.createDefaultTool(this);
        }
        return tool;
    }

    private void switchTool() {
        if (tool != null && tool.getNextToolMode() != tool.getMode()) {
            Tool next = toolManager.createTool(tool.getNextToolMode(), this, tool);
            if (next != null) tool = next;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (tool() == null) return super.onTouchEvent(e);
        switchTool();
        scales.onTouchEvent(e);
        gestures.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (downEvent != null) downEvent.recycle();
                downEvent = MotionEvent.obtain(e);
                lastX = e.getX();
                lastY = e.getY();
                scrolled = false;
                tool.onDown(e);
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaling || e.getPointerCount() > 1 || downEvent == null) break;
                float dx = lastX - e.getX(), dy = lastY - e.getY();
                lastX = e.getX();
                lastY = e.getY();
                if (!tool.onMove(downEvent, e, dx, dy)) {
                    scrolled = true;
                    scrollTo(clampX(getScrollX() + (int) dx), clampY(getScrollY() + (int) dy));
                }
                break;
            case MotionEvent.ACTION_UP:
                tool.onUp(e, scrolled ? PRIOR_SCROLL : PRIOR_NONE);
                break;
            default:
        }
        switchTool();
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!changed) return;
        updatePageLayout();
        if (tool() != null) tool.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (tool != null) tool.onScrollChanged(l, t, oldl, oldt);
        if (presentationMode == 2) {
            int page = getPageNumberFromScreenPt(getWidth() / 2.0, getHeight() / 2.0);
            if (page >= 1 && page != currentPage) {
                int old = currentPage;
                currentPage = page;
                if (pageChangeListener != null) pageChangeListener.onPageChange(old, page, 1);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        if (tool != null) tool.onConfigurationChanged(c);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
        ReentrantReadWriteLock.ReadLock read = lock().readLock();
        boolean locked = false;
        try {
            locked = read.tryLock(20, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        if (!locked) {
            postInvalidateDelayed(50); // a writer holds the document; paint it when it is done
        } else {
            try {
                for (int i = 1; i < pageRects.length && doc != null; i++) {
                    double[] r = pageRects[i];
                    if (r == null || r[3] < getScrollY() || r[1] > getScrollY() + getHeight()) continue;
                    canvas.drawRect((float) r[0], (float) r[1], (float) r[2], (float) r[3], pagePaint);
                    canvas.save();
                    canvas.clipRect((float) r[0], (float) r[1], (float) r[2], (float) r[3]);
                    canvas.concat(PagePainter.pageMatrix(doc.getPage(i), zoom, zoom, r[0], r[1]));
                    PagePainter.paint(canvas, doc.getPage(i));
                    canvas.restore();
                }
            } catch (Exception ignored) {
            } finally {
                read.unlock();
            }
        }
        if (tool != null) tool.onDraw(canvas, new Matrix());
        if (renderPending && locked) {
            renderPending = false;
            if (renderingListener != null) renderingListener.onRenderingFinished();
        }
    }

    // ---- life cycle ----

    public void resume() {
    }

    public void pause() {
    }

    public void purgeMemory() {
    }

    public void destroy() {
        if (tool != null) tool.onClose();
        tool = null;
        closeDoc();
    }
}
