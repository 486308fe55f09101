/*
 * Catmull-Rom variant of Bspline that changes only the basis weights.
 */
package com.jalranix.android.scribble.spline;

/**
 * Catmull-Rom spline.
 */
public class CatmullRom extends Bspline
{
	/**
	 * At t=0, weight -1 is 1 and the others are 0, so the curve passes through control points.
	 */
	float b(int m, float t)
	{ switch (m)
	  {
		    case -2: return 1.0f / 2.0f * ((-t + 2.0f) * t - 1) * t;
		    case -1: return 1.0f / 2.0f * ((3 * t - 5) * t * t + 2);
		    case 0: return 1.0f / 2.0f * ((-3 * t + 4) * t + 1) * t;
		    case 1: return 1.0f / 2.0f * (t - 1) * t * t;
            default: return 0;
	  }
	}
}
