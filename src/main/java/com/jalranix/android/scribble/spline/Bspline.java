package com.jalranix.android.scribble.spline;

import java.util.ArrayList;
import java.util.List;

import soldebex.PDF.MyTools.PointWithPressure;

/**
 * Uniform cubic B-spline over pts: each segment blends four consecutive control points.
 */
public class Bspline extends ControlCurve
{
	/**
	 * Constructs a B-spline with 5 interpolation steps between control points.
	 */
	public Bspline() {STEPS = 5;}

	/**
	 * Evaluates the matrix product M(splineMatrix) * G(pointMatrix).
	 * 
	 * @param m      index of basis function
	 * @param t		 parameter
	 * 
	 * @result       Nm(t)
	 */
	float b(int m, float t)
	{ switch (m)
	  {
		    // The four cubic basis weights sum to 1 for every t, e.g. at t=0 they are 1/6, 4/6,
		    // 1/6 and 0.
		    case -2: return 1.0f / 6.0f * (((-t + 3.0f) * t - 3.0f) * t + 1.0f);
		    case -1: return 1.0f / 6.0f * (((3 * t - 6) * t) * t + 4);
		    case 0: return 1.0f / 6.0f * (((-3 * t + 3) * t + 3) * t + 1);
		    case 1: return 1.0f / 6.0f * t * t * t;
            default: return 0;
	  }
	}

	/**
	 * The step size of interpolation between control points.
	 */
	final int STEPS;

	/**
	 * Evaluates the curve point at parameter t of the segment ending at control point i.
	 * The pressure is the average of the four control points.
	 */
	PointWithPressure p(int i, float t)
	{  float docX, docY, x, y;
	   docX = 0; docY = 0; x = 0; y = 0;
       float pressure = 0;
	   int c = 0;
	   for (int k = -2; k <= +1; k++)
	   {  PointWithPressure pwp = pts.get(i + k);
	      docX += b(k, t) * pwp.docX;
	      docY += b(k, t) * pwp.docY;
	      x += b(k, t) * pwp.x;
	      y += b(k, t) * pwp.y;
          pressure += pwp.pressure;
	      c++;
	   }
	   return new PointWithPressure(x,y,docX,docY, pressure / c, false);
	}

	/**
	 * Returns the interpolated points of this Bspline.
	 *
	 * @param addFirstPoint		 add artificial first point
	 * @param addLastPoint		 add artificial last point
	 * @return                   interpolated points
	 */
	public List<PointWithPressure> getPointsToPaint(boolean addFirstPoint, boolean addLastPoint)
	{
	   ArrayList<PointWithPressure> pol = new ArrayList<PointWithPressure>();
	   // With one or no points the control list itself is returned, not a copy.
	   if(pts.size() <= 1)
	       return pts;
	   // Two or three points force the start padding so that at least one segment exists.
	   if(pts.size() <= 3)
	      addFirstPoint = true;
	   
	   if (addFirstPoint)
	   {  
	      // Repeating the end points twice makes the curve start and end at them; the padding is
	      // removed again below, so pts is left unchanged.
	      pts.add(0, pts.get(0));
	      pts.add(0, pts.get(0));
	   }
	   
	   if(addLastPoint)
	   {
	      pts.add(pts.get(pts.size() - 1));
	      pts.add(pts.get(pts.size() - 1));
	   }
	   
	   // Point at t=0 of the first segment; the loop then adds STEPS points per segment, e.g. 4
	   // control points produce 1 + 1*5 = 6 points.
	   PointWithPressure q = p(2, 0);
       pol.add(q);
	   for (int i = 2; i < pts.size() - 1; i++)
	   for (int j = 1; j <= STEPS; j ++)
	   { q = p(i, (float)j/STEPS);
           pol.add(q);
	   }
	   
	   if (addFirstPoint)
	   {  
	      pts.remove(0);
	      pts.remove(0);
	   }
	   
	   if(addLastPoint)
	   {
	      pts.remove(pts.size() - 1);
	      pts.remove(pts.size() - 1);
	   }


        // spread pressure changes linearly over runs of equal pressure
        float pressure;
        // Runs of equal pressure are replaced by a linear ramp toward the next differing value,
        // e.g. a run of 2 going from 1.0 to 2.0 becomes 1.5 and 2.0.
        int firstWO = -1;
        int cur = 0;
        pressure = pol.get(0).pressure;
        for (PointWithPressure p : pol) {
            if (p.pressure != pressure) {
                if (firstWO > -1) {
                    float delta = (p.pressure - pressure) / (cur - firstWO);
                    float val = pressure;
                    for (int i = firstWO; i < cur; i++) {
                        val += delta;
                        pol.get(i).pressure = val;
                    }
                    firstWO = -1;
                } else {
                    firstWO = cur;
                    pressure = p.pressure;
                }
            } else if (firstWO == -1) {
                firstWO = cur;
                pressure = p.pressure;
            }
            cur++;
        }
	   return pol;
	}
}
