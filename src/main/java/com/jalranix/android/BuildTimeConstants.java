/*
 * Flavor-level switches; as static final constants they are inlined wherever read.
 */
package com.jalranix.android;

/**
 * This sets some build-time constants for a given product-flavor.
 */
public class BuildTimeConstants {

	public static final String HOCKEY_APP_ID = ""; // no hockeyapp.net

    public static final boolean isBeta = false;
    
    public static final boolean SCRIBBLE_APP = false;
}
