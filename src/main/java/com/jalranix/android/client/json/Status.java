/*
 * Carries an error flag, message and type, and converts them to and from JSON in two ways. One is
 * a Jackson streaming pair, valueOf with a parser and writeJson, which reads whatever keys are
 * present. The other is an org.json valueOf that needs all three keys. The streaming reader leaves
 * hasError false and the strings null when keys are absent.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.json.JSONObject;

public class Status {

	private static final String TAG = "Status";
	
	private boolean hasError;
	private String errorMessage;
	private String errorType;
	
	protected Status(){}
	
	public Status (boolean inError, String message, String type){
		hasError = inError;
		errorMessage = message;
		errorType = type;
	}
	
	/**
	 * The parser must be on the object's START_OBJECT and ends on its END_OBJECT.
	 * getValueAsBoolean yields false for a value it cannot read as a boolean.
	 */
	public static Status valueOf(JsonParser jp) throws JsonParseException, IOException{
		Status status = new Status();
		String fieldName = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			jp.nextToken();
			if("hasError".equals(fieldName)){
				status.hasError = jp.getValueAsBoolean();
			} else if("errorMessage".equals(fieldName)){
				status.errorMessage = jp.getText();
			}else if("errorType".equals(fieldName)){
				status.errorType = jp.getText();
			} else {
				Log.e(TAG, "Unrecognized field '"+fieldName+"'!");
				jp.skipChildren();
			}
		}  
		
		return status;
	}

	/**
	 * Writes fields only; the caller opens and closes the enclosing object.
	 */
	public static void writeJson(JsonGenerator jg, Status status) throws JsonGenerationException, IOException{
		JacksonUtil.writeBooleanField(jg, "hasError", status.hasError);
		JacksonUtil.writeStringField(jg, "errorMessage", status.errorMessage);
		JacksonUtil.writeStringField(jg, "errorType", status.errorType);
	}
	
	/**
	 * getBoolean and getString throw when a key is missing. The exception is logged, and null is
	 * returned instead of a partial Status, so callers must check for null.
	 */
	public static Status valueOf(JSONObject json)  {
		Status status = null;
		try {
			boolean hasError = json.getBoolean("hasError");
			String errorMessage = json.getString("errorMessage");
			String errorType = json.getString("errorType");
			status = new Status(hasError, errorMessage,errorType);
		}catch(Exception e){
			Log.e(TAG, "Error parsing JSON status object" + e.getMessage());
		}
		
		return status;
	}
	
	public boolean isHasError() {
		return hasError;
	}
	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorType() {
		return errorType;
	}
	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}
	
}
