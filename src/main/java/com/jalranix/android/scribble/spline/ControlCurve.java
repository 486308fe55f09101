package com.jalranix.android.scribble.spline;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import soldebex.PDF.MyTools.PointWithPressure;

/**
 * A curve defined by a list of control points.
 */
public class ControlCurve
{
   /**
    * The amount of user error tolerated when clicking to select a control point.
    */
	static final int EPSILON = 36; // allow for 6 pixel error

	/**
	 * Constructs a control curve with no control points.
	 */
	public ControlCurve() {}
		
	/**
	 * Draw a curve.
	 * @param c the canvas
	 */
	public void paint(Canvas c)
	{
	}

	/**
	 * Find the closest control point in close proximity to a mouse click.
	 * @param x the x coordinate of the mouse click
	 * @param y the y coordinate of the mouse click
     * @return the index of the location 0 .. n - 1 if there is a close control point,
     * and -1 otherwise.
     */
	public int selectPoint(int x, int y)
	{
	   // Distances are squared, so EPSILON 36 means a radius of 6 units in doc coordinates.
	   double mind = Double.MAX_VALUE;
	   // Selection is reset on each call, so a miss clears any earlier selection.
	   selection = -1;
	   for (int i = 0; i < pts.size(); i++)
	   {
           PointWithPressure p = pts.get(i);
		   double d = sqr(p.docX - x) + sqr(p.docY - y);
		   if (d < mind && d < EPSILON)
		   {
			   mind = d;
			   selection = i;
		   }
	   }
	   return selection;
	}

	static double sqr(double x)
	{
		return x * x;
	}

	/**
	 * Append a point at the end.
	 * @param pwp the point to append
	 * @return the index of the appended point
	 */
	public int addPoint(PointWithPressure pwp)
	{
	   pts.add(pwp);
	   return pts.size() - 1;
	}

   /**
    *
    * @param pol    A list of points to add.
    */
    public void addPoints(List<PointWithPressure> pol)
    {
        pts.addAll(pol);
    }

	/**
	 * Set the selected control point to the given location.
	 * @param pt new coordinates
	 */
	public void setPoint(PointWithPressure pt)
	{
	   // Does nothing unless a prior selectPoint call found a point.
	   if (selection >= 0) pts.set(selection, pt);
	}

	/**
	 * Remove selected location.
	 */
	public void removePoint()
	{
	   // Selection is not reset here, so it can point at a different point or past the end.
	   if (selection >= 0) pts.remove(selection);
	}

	/**
	 * Remove all control points.
	 */
	public void clear()
	{
	   pts.clear();
	}
	       
	/**
	  Returns the control points as a string.
	 */
	public String toString()
	{
		return pts.toString();
	}

	protected int selection = -1;
	protected ArrayList<PointWithPressure> pts = new ArrayList<PointWithPressure>();
}
