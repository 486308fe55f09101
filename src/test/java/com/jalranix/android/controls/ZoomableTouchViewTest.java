package com.jalranix.android.controls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The zoom limits and how much of a pan the page takes before the pager gets the touch. */
@RunWith(RobolectricTestRunner.class)
public class ZoomableTouchViewTest {

	private static ZoomableTouchView page() {
		ZoomableTouchView v = new ZoomableTouchView(RuntimeEnvironment.getApplication());
		v.layout(0, 0, 100, 100);
		v.setImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		return v;
	}

	@Test
	public void unzoomedPageHandsEveryPanToThePager() {
		ZoomableTouchView v = page();
		assertFalse(v.doPanning(-10, 0));
		v.doZoom(0.5f, 50, 50); // cannot zoom out below the whole page
		assertFalse(v.doPanning(0, 10));
	}

	@Test
	public void zoomedPageTakesPansUntilItsEdge() {
		ZoomableTouchView v = page();
		v.doZoom(2f, 50, 50);
		// at 2x the centre can move a quarter of the page each way: 50 px of drag
		assertTrue(v.doPanning(-40, 0));
		// the finger drags the content left: the right edge comes in and stops the next pan
		assertFalse(v.doPanning(-20, 0));
		// back the other way is free again
		assertTrue(v.doPanning(30, 0));
	}

	@Test
	public void zoomStopsAtSixteenTimes() {
		ZoomableTouchView v = page();
		v.doZoom(100f, 50, 50);
		// at 16x the page's centre moves at most 15/32 of the page: 750 px of drag
		assertTrue(v.doPanning(-740, 0));
		v = page();
		v.doZoom(100f, 50, 50);
		assertFalse(v.doPanning(-760, 0));
	}
}
