/*
 * Callback that receives a newly chosen colour as a ColorPt.
 */
package net.londatiga.android;

import soldebex.PDF.ColorPt;

public interface ColorChangeListener {

	void colorChanged(ColorPt colorPt);
	
}
