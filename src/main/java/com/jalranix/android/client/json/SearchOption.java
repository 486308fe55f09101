/*
 * Reads and writes one search option object using Jackson's streaming API. valueOf pulls a label,
 * a query parameter, a multiselect flag and two string arrays from a parser, and writeJson emits
 * the same keys back. Both handle only the fields of an object, so the caller opens and closes the
 * surrounding object. Keys that are absent leave their fields null, and unknown keys are logged
 * and skipped.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchOption {

	private static final String TAG = "SearchOption";
	
	private String label;
	private String queryParam;
	private Boolean multiselect;
	private List<String> values;
	private List<String> valueLabels;
	
	protected SearchOption(){
		
	}
	
	
	/**
	 * Expects the parser on the object's START_OBJECT. Each pass reads a field name, then advances
	 * to its value. The loop ends with the parser on the matching END_OBJECT.
	 */
	public static SearchOption valueOf(JsonParser jp) throws JsonParseException, IOException{
		
		SearchOption searchoption = new SearchOption();
		String fieldName = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			jp.nextToken();
			if("label".equals(fieldName)){
				searchoption.label = jp.getText();
			} else if("queryParam".equals(fieldName)){
				searchoption.queryParam = jp.getText();
			} else if("multiselect".equals(fieldName)){
				// getValueAsBoolean returns false for a value it cannot convert instead of
				// throwing. The boxed field is null only when the key is missing.
				searchoption.multiselect = jp.getValueAsBoolean();
			} else if ("values".equals(fieldName)) {
				// The current token is START_ARRAY, and each token up to END_ARRAY is taken as
				// text. So ["a","b"] gives a two-item list, and [] gives an empty but non-null
				// list.
				searchoption.values = new ArrayList<String>();
				// Lop Through array
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					String value = jp.getText();
					searchoption.values.add(value);
				}
			}else if ("valueLabels".equals(fieldName)) {
				searchoption.valueLabels = new ArrayList<String>();
				// Lop Through array
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					String value = jp.getText();
					searchoption.valueLabels.add(value);
				}
			} else {
				Log.e(TAG, "Unrecognized field '"+fieldName+"'! : " + jp.getText());
				// skipChildren passes over a nested object or array under an unknown key and does
				// nothing for a scalar, which keeps the loop aligned on field names.
				jp.skipChildren();
			}
		}
		
		return searchoption;
	}

	/**
	 * Writes fields only. A null list is left out entirely, while an empty list is written as [].
	 */
	public static void writeJson(JsonGenerator jg, SearchOption option) throws JsonGenerationException, IOException{
		JacksonUtil.writeStringField(jg, "label", option.label);
		JacksonUtil.writeStringField(jg, "queryParam", option.queryParam);
		JacksonUtil.writeBooleanField(jg, "multiselect", option.multiselect);
		
		if(option.values != null){
			jg.writeArrayFieldStart("values");
			for(String val : option.values){
				jg.writeString(val);
			}
			jg.writeEndArray();
		}
		
		if(option.valueLabels != null){
			jg.writeArrayFieldStart("valueLabels");
			for(String val : option.valueLabels){
				jg.writeString(val);
			}
			jg.writeEndArray();
		}
	}
	
	public String getLabel() {
		return label;
	}


	public String getQueryParam() {
		return queryParam;
	}


	public Boolean getMultiselect() {
		return multiselect;
	}


	public List<String> getValues() {
		return values;
	}


	public List<String> getValueLabels() {
		return valueLabels;
	}
	
}
