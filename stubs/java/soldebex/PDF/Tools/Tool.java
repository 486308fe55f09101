// Stand-in for the PDF SDK's base tool: the state the tools share and no-op callbacks.
package soldebex.PDF.Tools;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import soldebex.PDF.Annot;
import soldebex.PDF.PDFViewCtrl;

public abstract class Tool implements PDFViewCtrl.Tool {
    protected PDFViewCtrl mPDFView;
    protected int mNextToolMode;
    protected Annot mAnnot;
    protected RectF mAnnotBBox;
    protected int mAnnotPageNum;
    protected boolean mJustCreatedFromAnotherTool;

    public Tool(PDFViewCtrl ctrl) {
        mPDFView = ctrl;
        mNextToolMode = getMode();
    }

    public abstract int getMode();

    public int getNextToolMode() { return mNextToolMode; }
    public void setNextToolMode(int mode) { mNextToolMode = mode; }
    public void setJustCreatedFromAnotherTool() { mJustCreatedFromAnotherTool = true; }

    public void onCreate() { }
    public void onClose() { }
    public boolean onDown(MotionEvent e) { return false; }
    public boolean onMove(MotionEvent e1, MotionEvent e2, float dx, float dy) { return false; }
    public boolean onUp(MotionEvent e, int priorEventType) { return false; }
    public boolean onScaleBegin(float x, float y) { return false; }
    public boolean onScale(float x, float y) { return false; }
    public boolean onScaleEnd(float x, float y) { return false; }
    public boolean onDoubleTap(MotionEvent e) { return false; }
    public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
    public void onPostSingleTapConfirmed() { }
    public void onLayout(boolean changed, int l, int t, int r, int b) { }
    public void onScrollChanged(int l, int t, int oldl, int oldt) { }
    public void onConfigurationChanged(Configuration c) { }
    public void onCustomEvent(Object o) { }
    public void onDocumentDownloadEvent(int type, int curPages, int totalPages, int pageNum, String filename) { }
    public void onDraw(Canvas canvas, Matrix tfm) { }
}
