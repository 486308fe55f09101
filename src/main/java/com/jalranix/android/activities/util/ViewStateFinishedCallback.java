/*
 * Receives the id-to-text map from ViewState when a capture ends; the map is emptied after the
 * call returns.
 */
package com.jalranix.android.activities.util;

import java.util.Map;

public interface ViewStateFinishedCallback{

	public void onViewStateFinished(Map<String,String> data);
	
}
