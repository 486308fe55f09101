/*
 * Turns a one-finger drag on a page into a filled arrow. onDown decides whether the drag may draw
 * and sets the paint colour. onMove redraws the arrow in view pixels on the shared shape cache,
 * which onDraw paints over the page. onUp converts both ends to page coordinates, builds the same
 * outline at page scale, writes it to the page as an ink annotation with a form appearance and
 * registers an undo step. The isDrawing flag ties these gestures together, so the moves and
 * release of a refused drag are ignored.
 */
package soldebex.PDF.MyTools;

import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.MotionEvent;

import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.newscribble.UndoDecorator;
import com.jalranix.android.scribble.UndoableBase;
import com.jalranix.android.scribble.utils.Util;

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
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

/**
 * The arrow tool: a drag from the down point to the up point becomes an arrow, previewed on the
 * shared shape cache while dragging and added to the page as an ink annotation on release.
 */
public class ArrowCreate extends MySimpleShapeCreate {

    private final SettingsState uiState;
    private final UndoDecorator undoDecorator;
    /**
     * True only between an accepted onDown and its onUp; onMove and onUp do nothing while it is
     * false.
     */
    private boolean isDrawing;

    public ArrowCreate(PDFViewCtrl ctrl, SettingsState uiState, UndoDecorator undoDecorator) {
        super(ctrl);
        this.uiState = uiState;
        this.undoDecorator = undoDecorator;
        mNextToolMode = getMode();
        mPaint.setAntiAlias(true);
        // Fill style is used because the arrow is a closed outline, the same shape that is later
        // filled on the page.
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public int getMode() {
        return MyToolManager.e_arrow_create;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Drawing starts only when it is allowed, no pinch zoom is under way and the touch lands
        // on a page (page numbers start at 1); the method returns false either way.
        isDrawing = isDrawingAllowed(e) && !mIsZooming
                && mPDFView.getPageNumberFromScreenPt(e.getX(), e.getY()) >= 1;
        if (isDrawing) {
            super.onDown(e);
            mPaint.setColor(Util.convertColorPtToInt(uiState.getSelectedColorArrow()));
        }
        return false;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // A zoom begun mid-drag stops the preview updates but leaves isDrawing set, so the release
        // still places the arrow.
        if (!isDrawing || mIsZooming) {
            return false;
        }
        super.onMove(e1, e2, dx, dy);
        // The preview is drawn in view pixels: the width is the page width times the zoom.
        float sx = mPDFView.getScrollX(), sy = mPDFView.getScrollY();
        // mPt1 and mPt2 hold content coordinates with the scroll added, as onUp shows, so the
        // scroll is subtracted to draw in view pixels.
        double[] poly = arrow(mPt1.x - sx, mPt1.y - sy, mPt2.x - sx, mPt2.y - sy,
                uiState.getSelectedArrowSize() * mPDFView.getZoom());
        // The cache is cleared on every move so only the current arrow shows, including when the
        // ends are too close and nothing is drawn.
        clearShapesCacheBitmap();
        if (poly != null) {
            Path p = new Path();
            p.moveTo((float) poly[0], (float) poly[1]);
            // Joins the remaining x, y pairs in order; with arrow's seven points this makes six
            // segments, closed back to the start.
            for (int i = 2; i < poly.length; i += 2) {
                p.lineTo((float) poly[i], (float) poly[i + 1]);
            }
            p.close();
            shapesCacheCanvas.drawPath(p, mPaint);
        }
        mPDFView.invalidate();
        return true;
    }

    @Override
    public boolean onUp(MotionEvent e, int prior_event_type) {
        if (!isDrawing) {
            return false;
        }
        // Reset first, so a failed write cannot leave the tool mid-drag.
        isDrawing = false;
        mPt2.set(e.getX() + mPDFView.getScrollX(), e.getY() + mPDFView.getScrollY());
        // Both ends are converted through the down point's page, so the arrow is always placed on
        // that page and measured in its coordinates.
        double[] a = mPDFView.convScreenPtToPagePt(mPt1.x - mPDFView.getScrollX(), mPt1.y - mPDFView.getScrollY(), mDownPageNum);
        double[] b = mPDFView.convScreenPtToPagePt(e.getX(), e.getY(), mDownPageNum);
        // The size is used unscaled here because page coordinates are not zoomed.
        double[] poly = arrow(a[0], a[1], b[0], b[1], uiState.getSelectedArrowSize());
        clearShapesCacheBitmap();
        if (poly != null) {
            try {
                addArrow(poly);
            } catch (PDFNetException ex) {
                Log.e("ArrowCreate", "" + ex.getMessage());
            }
        }
        mPDFView.invalidate();
        return true;
    }

    /**
     * The outline of an arrow from (x1, y1) to (x2, y2) with the given shaft width, as x, y pairs,
     * or null when the two points are too close to give a direction.
     */
    static double[] arrow(double x1, double y1, double x2, double y2, double width) {
        // For (0,0) to (100,0) with width 4: len is 100, the unit vector is (1,0), the normal is
        // (0,1), head is 18, half is 9, w is 2 and the base is (82,0). That gives the points
        // (0,2), (82,2), (82,9), (100,0), (82,-9), (82,-2) and (0,-2).
        double len = Math.hypot(x2 - x1, y2 - y1);
        // Below one unit the direction is unreliable, and callers draw nothing for null.
        if (len < 1) {
            return null;
        }
        double ux = (x2 - x1) / len, uy = (y2 - y1) / len;
        double nx = -uy, ny = ux;
        // The head grows with the width but never exceeds the whole length; with length 10 and
        // width 4 the head takes all 10 and the shaft has no length.
        double head = Math.min(len, 3 * width + 6), half = 1.5 * width + 3, w = width / 2;
        double bx = x2 - ux * head, by = y2 - uy * head;
        return new double[] {
                x1 + nx * w, y1 + ny * w, bx + nx * w, by + ny * w, bx + nx * half, by + ny * half, x2, y2,
                bx - nx * half, by - ny * half, bx - nx * w, by - ny * w, x1 - nx * w, y1 - ny * w};
    }

    private void addArrow(double[] poly) throws PDFNetException {
        final ColorPt color = uiState.getSelectedColorArrow();
        ElementBuilder eb = new ElementBuilder();
        eb.pathBegin();
        eb.moveTo(poly[0], poly[1]);
        // The bounds gathered while the path is built become the annotation rect and the
        // appearance box.
        double minX = poly[0], maxX = poly[0], minY = poly[1], maxY = poly[1];
        for (int i = 2; i < poly.length; i += 2) {
            eb.lineTo(poly[i], poly[i + 1]);
            minX = Math.min(minX, poly[i]);
            maxX = Math.max(maxX, poly[i]);
            minY = Math.min(minY, poly[i + 1]);
            maxY = Math.max(maxY, poly[i + 1]);
        }
        eb.closePath();
        Element el = eb.pathEnd();
        GState gs = el.getGState();
        // The outline is filled, not stroked, in the arrow colour through device RGB, so the page
        // copy matches the filled preview.
        gs.setFillColorSpace(ColorSpace.createDeviceRGB());
        gs.setFillColor(color);
        el.setWindingFill(true);
        el.setPathFill(true);

        final int pageNum = mDownPageNum;
        final Ink ink;
        final Page page;
        // The document is locked while the appearance, annotation and page change; the unlock in
        // finally runs even when a call throws.
        mPDFView.docLock(true);
        try {
            ElementWriter ew = new ElementWriter();
            ew.begin(mPDFView.getDoc());
            ew.writePlacedElement(el);
            Obj obj = ew.end();
            // The annotation rect and the form's BBox get the same bounds, so the appearance
            // covers exactly the arrow.
            Rect r = new Rect(minX, maxY, maxX, minY);
            ink = Ink.create(mPDFView.getDoc(), r);
            // Marks the written content as a form XObject so it can serve as the annotation's
            // appearance.
            obj.putName("Subtype", "Form");
            obj.putNumber("FormType", 1);
            obj.putName("Type", "XObject");
            obj.putRect("BBox", minX, maxY, maxX, minY);
            ink.setInteriorColor(color, 0);
            ink.setAppearance(obj);
            page = mPDFView.getDoc().getPage(pageNum);
            page.annotPushBack(ink);
        } finally {
            mPDFView.docUnlock();
        }
        // The undo step keeps this page and ink; undo removes the annotation under the lock and,
        // when asked, re-renders that page and waits for the render.
        undoDecorator.addUndoable(new UndoableBase(1) {
            private static final long serialVersionUID = 1L;

            @Override
            public int getPageNum() {
                try {
                    return page.getIndex();
                } catch (PDFNetException e) {
                    // A page index that cannot be read is reported as 0.
                    return 0;
                }
            }

            @Override
            public void undo(boolean waitForRender) {
                mPDFView.docLock(false);
                try {
                    page.annotRemove(ink);
                } catch (PDFNetException e) {
                    Log.e("ArrowCreate", "" + e.getMessage());
                } finally {
                    mPDFView.docUnlock();
                }
                if (waitForRender) {
                    mPDFView.update(ink, pageNum);
                    mPDFView.waitForRendering();
                }
            }
        });
        // Redraws the area of the new annotation on its page.
        mPDFView.update(ink, pageNum);
    }

    @Override
    public void onClose() {
        // Clears the preview so a half-drawn arrow does not stay visible when the tool closes.
        clearShapesCacheBitmap();
        super.onClose();
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas, android.graphics.Matrix tfm) {
        // The cache holds view pixels, so it is drawn at the scroll offset to line up with the
        // page under it.
        canvas.drawBitmap(shapesCacheBitmap, mPDFView.getScrollX(), mPDFView.getScrollY(), null);
    }
}
