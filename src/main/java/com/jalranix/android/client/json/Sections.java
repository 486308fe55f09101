/*
 * Holds section data read from JSON: a list of start indexes, a total, a list of titles and a list
 * of row counts. valueOf reads these from a Jackson parser, and writeJson writes them back as
 * fields of an object the caller has already opened. The public constructor and the setters let
 * code build an instance directly. Unlike the other readers in this package, valueOf catches parse
 * and I/O errors itself and returns null.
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

public class Sections {
	
	private static final String TAG = "Sections";
	
	private List<Integer> sectionsIndexStart;
	private Integer sectionsTotal;
	private List<String> sectionTitles;
	private List<Integer> rowsInSection;
	
	protected Sections(){}
	public Sections (List<Integer> inStart, Integer total, List<String> titles, List<Integer> rows ){
		sectionsIndexStart = inStart;
		sectionsTotal = total;
		sectionTitles = titles;
		rowsInSection = rows;
	}
	
	/**
	 * The parser must sit on the object's START_OBJECT, since fields are read until END_OBJECT.
	 * For {"sectionsTotal":2,"rowsInSection":[3,5]} the result has sectionsTotal 2 and
	 * rowsInSection [3,5], with the other two lists left null.
	 */
	public static Sections valueOf(JsonParser jp){
		
		Sections sections = null;
		try {
			sections = new Sections();
			String fieldName = null;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				fieldName = jp.getCurrentName();
				jp.nextToken();
				if ("sectionsIndexStart".equals(fieldName)) {
					sections.sectionsIndexStart = new ArrayList<Integer>();
					// Lop Through array
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// getIntValue throws JsonParseException for an element that is not a
						// number. That exception reaches the catch below, so the whole call
						// returns null.
						int ival = jp.getIntValue();
						sections.sectionsIndexStart.add(ival);
					}
				}else if("sectionsTotal".equals(fieldName)){			
					sections.sectionsTotal = jp.getIntValue();
				}else if("rowsInSection".equals(fieldName)){
					sections.rowsInSection = new ArrayList<Integer>();
					// Lop Through array
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						int ival = jp.getIntValue();
						sections.rowsInSection.add(ival);
					}
				} else if ("sectionTitles".equals(fieldName)) {
					sections.sectionTitles = new ArrayList<String>();
					// Lop Through array
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						String val = jp.getText();
						sections.sectionTitles.add(val);
					}
				}else {
					// An unknown key is logged and its value skipped with skipChildren, so a
					// nested object or array under it does not derail the field loop.
					Log.e(TAG, "Unrecognized field '"+fieldName+"'!");
					jp.skipChildren();
				}
			}  
		} catch (JsonParseException e) {
			Log.e(TAG, " Error parsing JSON status object" + e.getMessage());
			e.printStackTrace(); 
			// Drops the partly filled object so that callers get either a full parse or null,
			// never a half-built Sections.
			sections = null;
		} catch (IOException e) {
			Log.e(TAG, " Error parsing JSON status object" + e.getMessage());
			e.printStackTrace(); 
			sections = null;
		}
		
		return sections;
	}
	
	/**
	 * Lists that are null are omitted from the output, and an empty list is written as [].
	 * sectionsTotal is written through JacksonUtil.
	 */
	public static void writeJson(JsonGenerator jg, Sections sec) 
			throws JsonGenerationException, IOException{
		
		if(sec.sectionsIndexStart != null){
			jg.writeArrayFieldStart("sectionsIndexStart");
			for(Integer i : sec.sectionsIndexStart){
				jg.writeNumber(i);
			}
			jg.writeEndArray();
		}
		
		JacksonUtil.writeNumberField(jg, "sectionsTotal", sec.sectionsTotal);
			
		if(sec.sectionTitles != null){
			jg.writeArrayFieldStart("sectionTitles");
			for(String title : sec.sectionTitles){
				jg.writeString(title);
			}
			jg.writeEndArray();
		}
		
		if(sec.rowsInSection != null){
			jg.writeArrayFieldStart("rowsInSection");
			for(Integer i : sec.rowsInSection){
				jg.writeNumber(i);
			}
			jg.writeEndArray();
		}
	}
	
	public List<Integer> getSectionsIndexStart() {
		return sectionsIndexStart;
	}
	public void setSectionsIndexStart(List<Integer> sectionsIndexStart) {
		this.sectionsIndexStart = sectionsIndexStart;
	}
	public Integer getSectionsTotal() {
		return sectionsTotal;
	}
	public void setSectionsTotal(Integer sectionsTotal) {
		this.sectionsTotal = sectionsTotal;
	}
	public List<String> getSectionTitles() {
		return sectionTitles;
	}
	public void setSectionTitles(List<String> sectionTitles) {
		this.sectionTitles = sectionTitles;
	}
	public List<Integer> getRowsInSection() {
		return rowsInSection;
	}
	public void setRowsInSection(List<Integer> rowsInSection) {
		this.rowsInSection = rowsInSection;
	}
	

}
