/*
 * Collects id-to-text pairs for one page between a start and an end call and hands them to a
 * ViewStateFinishedCallback. startViewStateCapture must come first: it sets the callback and
 * clears old data. endViewStateCapture delivers the data and then clears it.
 */
package com.jalranix.android.activities.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A class used to update the title bar buttons and tile from the 
 * state of the page.
 * 
 * Use startViewStateCapture to initiate,
 * then add data to the view state using
 * 
 * addData
 * 
 * then end
 * 
 */
public class ViewState{

	ViewStateFinishedCallback callback;
	private Map<String, String> jsTexts = new HashMap<String, String>();
	
	
	/**
	 * Starts the capture of data from the view state
	 */
    public void startViewStateCapture(ViewStateFinishedCallback callback){
		this.callback = callback;
		jsTexts.clear();
    }
	
    /**
     * Adds an individual peice of data using an id and text value
     * @param id
     * @param text
     */
    public void addData(String id, String text){
    	jsTexts.put(id, text);
    }
    
    /**
     * Ends the capture of data
     */
    public void endViewStateCapture(){
    	// The callback receives the live map, which is cleared as soon as it returns, so it must
    	// copy anything it keeps.
    	if(callback != null){
    		callback.onViewStateFinished(jsTexts);
    	}
    	if(jsTexts != null) {
    		jsTexts.clear();
    	}
    }
    
}
