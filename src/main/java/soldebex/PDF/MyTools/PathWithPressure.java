/*
 * Holds one pen stroke as a list of points, each with screen coordinates, document coordinates and
 * pressure. It also keeps the zoom, page, pen size, colors, undo id and Ink annotation of the
 * stroke. Adding, clearing and copying points lock on the object itself. On first use the points
 * are smoothed by Bspline and turned into either a filled outline whose width follows pressure or
 * a closed polyline, and each resulting Path is cached after it is first computed.
 */
package soldebex.PDF.MyTools;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.jalranix.android.scribble.spline.Bspline;

import java.util.ArrayList;
import java.util.List;

import soldebex.PDF.Annots.Ink;
import soldebex.PDF.ColorPt;

public class PathWithPressure {
    protected static final float PRESSUREMULTIPLIER = 3f;
    double zoom = 1;
    int pageNum = 1;
    double penSize = 1;
    List<PointWithPressure> points;
    private boolean isBsplined = false;
    int color = 0;
    ColorPt pdfColor;
    private long undoId;
    private boolean ignorePressure;

    public PathWithPressure() {
    }

    private Ink pdfAnnotation;

    private Path tempPath = new Path();

    public PathWithPressure(List<PointWithPressure> points, double zoom, int pageNum, double penSize, int color, ColorPt pdfColor, boolean ignorePressure) {
        // A null list becomes an empty one; a non-null list is stored by reference, so later
        // changes by either side are shared.
        if (points != null)
            this.points = points;
        else
            this.points = new ArrayList<PointWithPressure>();
        this.zoom = zoom;
        this.pageNum = pageNum;
        this.penSize = penSize;
        this.ignorePressure = ignorePressure;
        this.color = color;
        this.pdfColor = pdfColor;

		// Computed once here, so later setZoom or setPenSize calls do not change the stroke width.
		// Example: zoom 2 and pen size 4 give 3*2*4/2 = 12, so a point with pressure 0.5 gets a
		// half-width of 6. The no-argument constructor leaves this at 0 and points null.
		this.pressureCoeficient = PRESSUREMULTIPLIER * zoom * penSize / 2d;
    }


    public boolean isSplined() {
        return isBsplined;
    }

    /**
     * The last argument passed to PointWithPressure is true here and false in lineTo.
     */
    public void moveTo(float x, float y, double docX, double docY, float pressure) {
        synchronized (this) {
            if (points != null) {
                points.add(new PointWithPressure(x, y, docX, docY, pressure, true));
            }

        }
    }

    public void lineTo(float x, float y, double docX, double docY, float pressure, float zoom) {
        synchronized (this) {
            PointWithPressure p = new PointWithPressure(x, y, docX, docY, pressure, false);
            if (points != null) {
                points.add(p);
            }

        }
    }


    /**
     * Returns a new list holding the same point objects, built under the lock so concurrent adds
     * cannot interleave; getPointsNoCopy returns the live list without locking.
     */
    public List<PointWithPressure> getPoints() {
        synchronized (this) {
            List<PointWithPressure> result = new ArrayList<PointWithPressure>();
            if (points != null) {
                for (PointWithPressure p : points) {
                    result.add(p);
                }
            }

            return result;
        }
    }

    public List<PointWithPressure> getPointsNoCopy() {
        return points;
    }

    public void clear() {
        synchronized (this) {
            if (points != null) {
                points.clear();
            }
        }
    }

    public double getZoom() {
        return zoom;
    }


    public double getPenSize() {
        return penSize;
    }

    public void setPenSize(double penSize) {
        this.penSize = penSize;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setUndoId(long intval) {
        this.undoId = intval;
    }

    public long getUndoId() {
        return this.undoId;
    }

    /**
     * Assigns the Bspline output as the new points list without locking, so later moveTo and
     * lineTo calls append to that list.
     */
    public void applyBspline() {
        Bspline cmr = new Bspline();
        for (PointWithPressure p : points) {
            cmr.addPoint(p);
        }

        List<PointWithPressure> splinedPoints = cmr.getPointsToPaint(true, true);

        this.points = splinedPoints;
        isBsplined = true;
    }


    /**
     * Rounds to whole document units, but the comparisons use the raw doubles, so docX values 1.4
     * and 3.6 give left 1 and right 4. An empty list yields left and top of Integer.MAX_VALUE with
     * right and bottom of Integer.MIN_VALUE.
     */
    public Rect getDocumentBoundingRect() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (PointWithPressure pwp : points) {
            if (pwp.docX > maxX)
                maxX = (int) Math.round(pwp.docX);

            if (pwp.docX < minX)
                minX = (int) Math.round(pwp.docX);

            if (pwp.docY > maxY)
                maxY = (int) Math.round(pwp.docY);

            if (pwp.docY < minY)
                minY = (int) Math.round(pwp.docY);
        }


        return new Rect(minX, minY, maxX, maxY);
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final ColorPt getPdfColor() {
        return pdfColor;
    }

    public final void setPdfColor(ColorPt pdfColor) {
        this.pdfColor = pdfColor;
    }

    public Path getTempPath() {
        return tempPath;
    }

    private Path finalPath;
    private Path closedShapePath;

    /**
     * The path is cached after the first call and never rebuilt, so points added later do not
     * appear; getFinalPath follows the same rule.
     */
    public Path getFinalClosedPath() {
        if (closedShapePath != null)
            return closedShapePath;

        points = getPointsNoCopy();

        closedShapePath = calculateFinalClosedPath();

        return closedShapePath;
    }


    public Path getFinalPath() {
        if (finalPath != null)

            return finalPath;

        points = getPointsNoCopy();


        finalPath = calculateFinalPath();

        return finalPath;

    }

    double pressureCoeficient;

    /**
     * Splines the points once when there are at least two. A single point is drawn as one circle.
     * Longer strokes get a circle at each point after the first, plus a filled outline offset to
     * both sides of every segment. An empty list gives an empty Path.
     */
    public Path calculateFinalPath() {
        PointWithPressure previous = null;
        List<PointWithPressure> points = getPointsNoCopy();
        List<PointF> mkBackPoints = new ArrayList<PointF>();
        List<PointF> mkForwardPoints = new ArrayList<PointF>();

        if (points.size() > 1 && !isSplined()) {
            applyBspline();
        }
        points = getPointsNoCopy();

        Path corners = new Path();
        if (points.size() == 1) { //just make the circle; set the coordinates
            PointWithPressure p1 = points.get(0);
            corners.addCircle(p1.x, p1.y, (float) (p1.pressure * pressureCoeficient), Path.Direction.CW);
        } else {
            for (PointWithPressure p1 : points) {

                double[] xyNow = new double[]{p1.x, p1.y};
                if (previous != null) {
                    double[] xyLast = new double[]{previous.x, previous.y};

                    double pm1 = previous.pressure * pressureCoeficient;
                    double pm2 = p1.pressure * pressureCoeficient;

                    // When pressure is ignored, every half-width is a fixed 2 screen units.
                    if (ignorePressure) {
                        pm1 = 2d;
                        pm2 = 2d;
                    }

                    // The angle comes from document coordinates with the x difference reversed,
                    // and the offsets are applied to screen coordinates. Example: moving right in
                    // the document, with docY equal and docX rising, gives atan2(0, negative) =
                    // pi, so the a offset is (0, 1) and the b offset is (0, -1), both
                    // perpendicular to the motion.
                    double angle = Math.atan2(p1.docY - previous.docY, previous.docX - p1.docX);

                    double ax1 = Math.cos(angle - Math.PI / 2d);
                    double ay1 = Math.sin(angle - Math.PI / 2d);

                    double bx1 = Math.cos(Math.PI / 2d + angle);
                    double by1 = Math.sin(Math.PI / 2d + angle);

                    PointF p1ForPath = new PointF((float) (xyLast[0] + ax1 * pm1), (float) (xyLast[1] + ay1 * pm1)); //upper point of previous
                    PointF p2ForPath = new PointF((float) (xyLast[0] + bx1 * pm1), (float) (xyLast[1] + by1 * pm1)); //lower point of previous

                    PointF p3ForPath = new PointF((float) (xyNow[0] + bx1 * pm2), (float) (xyNow[1] + by1 * pm2)); //lower point of new
                    PointF p4ForPath = new PointF((float) (xyNow[0] + ax1 * pm2), (float) (xyNow[1] + ay1 * pm2));  // upper point of new

                    // The circles round off joints and the end of the stroke; the first point gets
                    // none.
                    corners.addCircle((float) xyNow[0], (float) xyNow[1], (float) pm2, Path.Direction.CW);

                    // The forward list starts with the first segment's upper point and then
                    // collects lower points, while the back list starts with the lower point and
                    // collects upper points. createPath walks the forward list and then the back
                    // list in reverse to enclose the stroke.
                    if (mkForwardPoints.size() == 0)
                        mkForwardPoints.add(p1ForPath);

                    if (mkBackPoints.size() == 0)
                        mkBackPoints.add(p2ForPath);

                    mkForwardPoints.add(p2ForPath);
                    mkForwardPoints.add(p3ForPath);

                    mkBackPoints.add(p1ForPath);
                    mkBackPoints.add(p4ForPath);
                }

                previous = p1;


            }


            corners.addPath(createPath(mkForwardPoints, mkBackPoints));
        }

        return corners;
    }

    /**
     * Moves to the first forward point, lines through all forward points including the first
     * again, then through the back points from last to first, and closes. With no forward points
     * it returns an empty Path.
     */
    private Path createPath(List<PointF> mkForwardPoints, List<PointF> mkBackPoints) {
        Path p = new Path();
        if (mkForwardPoints.size() > 0) {
            p.moveTo(mkForwardPoints.get(0).x, mkForwardPoints.get(0).y);

            for (PointF point : mkForwardPoints) {
                p.lineTo(point.x, point.y);
            }

            for (int i = mkBackPoints.size() - 1; i >= 0; i--) {
                PointF point = mkBackPoints.get(i);
                p.lineTo(point.x, point.y);
            }

            p.close();
        }

        return p;
    }

    /**
     * Walks point triples and removes the middle point when it lies less than 0.1 from the foot of
     * the perpendicular onto the line through its neighbours. Triples whose outer points are
     * within 2.0 of each other are skipped. The list passed in is changed in place, and lists of
     * fewer than 5 points are returned as they are.
     */
    private static List<PointWithPressure> reducePath(List<PointWithPressure> pointList) {
        List<PointWithPressure> pointList2;
        if (pointList != null) {
            pointList2 = pointList;
        } else {
            pointList2 = new ArrayList<PointWithPressure>();
        }

        int startSize = pointList2.size();
        double pointCutFactor = 0.1d;
        int n_points = pointList2.size();
        if (n_points < 5) {
            return pointList2;
        }
        int j = 0;
        while (j < n_points - 2) {
            PointWithPressure p1 = pointList2.get(j);
            PointWithPressure p2 = pointList2.get(j + 1);
            PointWithPressure p3 = pointList2.get(j + 2);
            boolean isOnline = false;
            if (p1.distanceTo(p3) <= 2.0d) {
                j++;
            } else {
                PointWithPressure rp = dotLineIntersection(p2.docX, p2.docY, p1.docX, p1.docY, p3.docX, p3.docY);
                double dist = p2.distanceTo(rp);

                if (dist < pointCutFactor) {
                    isOnline = true;
                }
                if (isOnline) {
                    pointList2.remove((j + 1) % n_points);
                    n_points--;
                } else {
                    j++;
                }
            }
        }

        Log.d("PathWithPressure", "reduced from "+ startSize + " to " + pointList2.size());
        return pointList2;
    }

    /**
     * Returns the foot of the perpendicular from (x, y) onto the line through (x0, y0) and (x1,
     * y1), stored as document coordinates with zero screen coordinates and pressure. Vertical and
     * horizontal lines are handled first so the slope is never divided by zero. Example: the line
     * through (0, 0) and (2, 2) with point (0, 2) gives a = 1, tg = -1, xo = -4 / -4 = 1 and y =
     * 1.
     */
    private static PointWithPressure dotLineIntersection(double x, double y, double x0, double y0, double x1, double y1) {
        PointWithPressure p;
        if (x1 - x0 == 0.0d) {
            p = new PointWithPressure(0.0f, 0.0f, (float) x0, (float) y, 0.0f, true);
        } else if (y1 - y0 == 0.0d) {
            p = new PointWithPressure(0.0f, 0.0f, x, y0, 0.0f, true);
        } else {
            double a = (y1 - y0) / (x1 - x0);
            double tg = (-1.0d) / a;
            double xo = (((((x * tg) - y) + y0) * x1) + (((-tg) * x) + y - y1) * x0) / ((((x1 - x0) * tg) + y0) - y1);
            p = new PointWithPressure(0.0f, 0.0f, (float) xo, (tg * xo) - (tg * x) + y, 0.0f, true);
        }

        return p;
    }

    /**
     * Unlike calculateFinalPath, this splines even a single point, then joins the screen points
     * with straight lines and closes the shape back to the first point.
     */
    public Path calculateFinalClosedPath() {
        Path p;
        if (!isSplined()) {
            applyBspline();
        }


        List<PointWithPressure> points = getPointsNoCopy();
        boolean first = true;
        p = new Path();
        for (PointWithPressure point : points) {
            if (first) {
                first = false;
                p.moveTo(point.x, point.y);
            } else {
                p.lineTo(point.x, point.y);
            }
        }
        p.close();

        return p;

    }

    public void setIgnorePressure(boolean ignorePressure) {
        this.ignorePressure = ignorePressure;
    }

    public boolean isIgnorePressure() {
        return ignorePressure;
    }

    public Ink getPdfAnnotation() {
        return pdfAnnotation;
    }

    public void setPdfAnnotation(Ink pdfAnnotation) {
        this.pdfAnnotation = pdfAnnotation;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
