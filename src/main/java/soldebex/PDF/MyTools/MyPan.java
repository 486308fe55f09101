/*
 * Adds only tap handling to the pan tool. A confirmed single tap on a link annotation records that
 * annotation and its page and names the link tool as the next tool mode.
 */
package soldebex.PDF.MyTools;

import android.view.MotionEvent;

import soldebex.PDF.Annot;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;

/**
 * The hand tool. It draws nothing, so the viewer pans and zooms; a single tap on a link annotation
 * hands that link over to the link tool.
 */
public class MyPan extends MyTool {

    public MyPan(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    @Override
    public int getMode() {
        return MyToolManager.e_pan;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        int pageNum = mPDFView.getPageNumberFromScreenPt(e.getX(), e.getY());
        // Taps off any page, or with no document open, are passed on with false.
        if (pageNum < 1 || mPDFView.getDoc() == null) {
            return false;
        }
        double[] pt = mPDFView.convScreenPtToPagePt(e.getX(), e.getY(), pageNum);
        // The read lock is held only while scanning annotations, and finally releases it on every
        // path, including the early return.
        mPDFView.docLockRead();
        try {
            Page page = mPDFView.getDoc().getPage(pageNum);
            // Walks from the last annotation down, so where links overlap, the one added last
            // wins.
            for (int i = page.getNumAnnots() - 1; i >= 0; i--) {
                Annot annot = page.getAnnot(i);
                if (annot.getType() != Annot.e_Link) {
                    continue;
                }
                Rect r = annot.getRect();
                // Taking min and max accepts the rect's corners in either order.
                if (pt[0] >= Math.min(r.getX1(), r.getX2()) && pt[0] <= Math.max(r.getX1(), r.getX2())
                        && pt[1] >= Math.min(r.getY1(), r.getY2()) && pt[1] <= Math.max(r.getY1(), r.getY2())) {
                    mAnnot = annot;
                    mAnnotPageNum = pageNum;
                    mNextToolMode = MyToolManager.e_link_action;
                    return true;
                }
            }
        } catch (Exception e1) {
            // Any failure while reading the page counts as no link hit.
            return false;
        } finally {
            mPDFView.docUnlockRead();
        }
        return false;
    }
}
