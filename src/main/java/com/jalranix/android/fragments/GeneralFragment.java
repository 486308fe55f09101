/*
 * Lets a host ask whether a fragment is loaded and reload its models.
 */
package com.jalranix.android.fragments;

public interface GeneralFragment {
	
	boolean isLoaded();
	
	void reloadModels(boolean forceReloadAllForChange);
	
}
