/*
 * Turns an org.json reply about a video conversion into a completion percentage and one of four
 * states. valueOf reads the nested "reply" object and returns null when any step of parsing fails.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import org.json.JSONObject;

public class VideoConversion {

	final private static String TAG 	= "VideoConversion";
	final private static String STATUS  = "status";
	final private static String PERCENTAGE = "perc";
	final private static String REPLY = "reply";
	
	public enum ConversionState {
		UNKNOWN,
		CONVERTING,
		DONE,
		FAIL
	}

	private Integer percComplete;
	private ConversionState conversionStatus;

	public VideoConversion(Integer percComplete, ConversionState conversionStatus) {
		this.percComplete = percComplete;
		this.conversionStatus = conversionStatus;
	}
	
	public static VideoConversion valueOf(JSONObject json){
		VideoConversion conv = null;
		
		try {
			JSONObject object = json.getJSONObject(REPLY);
			if(object == null)
				conv= new VideoConversion( 0,ConversionState.UNKNOWN);
			else{
				// optInt returns 0 when "perc" is absent or cannot be read as a number.
				Integer ret = object.optInt(PERCENTAGE, 0);
				// Enum valueOf matches the exact constant name: "DONE" gives DONE, while "done" or
				// a missing status throws. The catch then logs the input, and null is returned.
				ConversionState cs = ConversionState.valueOf(object.getString(STATUS) );
				conv= new VideoConversion(ret,cs);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error parsing JSON conversion state object" + e.getMessage());
			Log.e(TAG, json.toString());
		}

		return conv;
	}
	
	public Integer getPercComplete() {
		return percComplete;
	}
	public void setPercComplete(Integer percComplete) {
		this.percComplete = percComplete;
	}
	public ConversionState getConversionStatus() {
		return conversionStatus;
	}
	public void setConversionStatus(ConversionState conversionStatus) {
		this.conversionStatus = conversionStatus;
	}
	

}
