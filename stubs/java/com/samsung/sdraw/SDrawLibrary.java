/*
 * Stand-in for the S Pen drawing library of one maker's devices: no device here has the pen.
 */
package com.samsung.sdraw;

public class SDrawLibrary {

	/**
	 * Always false here. The real library returns true on a supported pen device.
	 */
	public static boolean isSupportedModel() {
		return false;
	}
}
