package com.jalranix.android.activities.util;

/**
 * Enumeration of 3 icon bar states:
 * hidden, tabs and nav option
 *
 */
public enum IconBarState {
	/**
	 * Hidden, tabs and nav option are the three icon bar states.
	 */
	HIDDEN,
	TABS,
	NAV
}
