package com.renvaren.tgv.lib.print;

import android.content.Context;

/**
 * Printing interface. Printing and printer search are not supported in this build.
 */
public final class PrintInterface
{
	/**
	 * Information about a printer.
	 */
	public class PrinterInfo
	{
		String identifier;
		String name;
		String description;
		boolean colour;
		int emulation;
	}
	/**
	 * Both flags are fixed at construction, so callers can check them once and skip print or
	 * search altogether in this build.
	 */
	public final boolean printSupported;
	public final boolean searchSupported;

	public PrintInterface(final Context context) {
		printSupported=false;
		searchSupported=false;
	}
	/**
	 * Sets the listener for print and search events. Ignored in this build.
	 */
	public void setListener(final PrintInterfaceEventListener listener) {
	}

	/**
	 * Prints the given pages. Not supported in this build.
	 * @return always -1
	 */
	public int print(final int[] pageNums, final int numCopies, final String printer, final boolean colour,
					 final int emulation, final int quality, final String fileName) {
		// The arguments are neither checked nor used, so any input gives the same -1.
		return -1;
	}

	/**
	 * Searches for printers. Not supported in this build.
	 * @return always -1
	 */
	public int search(final String searchStr) {
		// The search string is ignored, so null or empty input also gives -1.
		return -1;
	}
}
