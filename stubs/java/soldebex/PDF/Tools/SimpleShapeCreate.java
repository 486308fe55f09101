// Stand-in for the PDF SDK's shape tool base. As the project's tools use MyTool's members through
// it, it extends the project's MyTool. It records where a drag starts: page, point and page box.
package soldebex.PDF.Tools;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import soldebex.PDF.MyTools.MyTool;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Rect;

public abstract class SimpleShapeCreate extends MyTool {
    protected Paint mPaint = new Paint();
    protected float mThickness = 1;
    protected float mTextSize = 12;
    protected int mDownPageNum;
    protected PointF mPt1 = new PointF(), mPt2 = new PointF();
    protected RectF mPageCropOnClientF;

    public SimpleShapeCreate(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    /** Points are kept in content pixels (view point plus scroll). */
    @Override
    public boolean onDown(MotionEvent e) {
        mDownPageNum = mPDFView.getPageNumberFromScreenPt(e.getX(), e.getY());
        if (mDownPageNum < 1) mDownPageNum = mPDFView.getCurrentPage();
        mPt1.set(e.getX() + mPDFView.getScrollX(), e.getY() + mPDFView.getScrollY());
        mPt2.set(mPt1);
        mPageCropOnClientF = buildPageBoundBoxOnClient(mDownPageNum);
        return false;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        mPt2.set(e2.getX() + mPDFView.getScrollX(), e2.getY() + mPDFView.getScrollY());
        return true;
    }

    /** The page-space box spanned by the drag. */
    protected Rect getShapeBBox() {
        double[] a = mPDFView.convScreenPtToPagePt(mPt1.x - mPDFView.getScrollX(), mPt1.y - mPDFView.getScrollY(), mDownPageNum);
        double[] b = mPDFView.convScreenPtToPagePt(mPt2.x - mPDFView.getScrollX(), mPt2.y - mPDFView.getScrollY(), mDownPageNum);
        try {
            return new Rect(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page's box in content pixels. */
    public RectF buildPageBoundBoxOnClient(int page) {
        try {
            soldebex.PDF.Page p = mPDFView.getDoc().getPage(page);
            soldebex.PDF.Rect box = p.getMediaBox();
            double[][] corners = {mPDFView.convPagePtToScreenPt(box.getX1(), box.getY1(), page),
                    mPDFView.convPagePtToScreenPt(box.getX2(), box.getY2(), page)};
            RectF r = new RectF();
            r.set((float) Math.min(corners[0][0], corners[1][0]), (float) Math.min(corners[0][1], corners[1][1]),
                    (float) Math.max(corners[0][0], corners[1][0]), (float) Math.max(corners[0][1], corners[1][1]));
            r.offset(mPDFView.getScrollX(), mPDFView.getScrollY());
            return r;
        } catch (Exception e) {
            return new RectF();
        }
    }

    public float convPix2Dp(float px) {
        return px / mPDFView.getContext().getResources().getDisplayMetrics().density;
    }
}
