/*
 * Describes one tab read from JSON: display text, colours, search settings and an ordered set of
 * child segments, each of which is itself a TabInfo. valueOf parses the fields from a Jackson
 * parser and recurses into each element of the segments array; writeJson writes everything back
 * using the same recursion. Colours are stored twice: the raw text for writing, and an Integer
 * from Util.safeParseColor for the getters. getActiveSegment picks a segment using the id stored
 * by setSelectedSegment.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jalranix.android.util.Util;

import java.io.IOException;
import java.util.LinkedHashMap;

public class TabInfo {

	private static final String TAG = "TabInfo";
	
	private String id;
	private String iconName;
	private String label;
	private String type;
	private Boolean offline;
	private String notifications;
	private Boolean inlineSearchEnabled;
	private String inlineSearchHint;
	private String placeholderText;
	private Integer backgroundColor;
	private Integer highlightColor;
	private Integer separatorColor;
	/**
	 * Raw colour text kept exactly as read. writeJson writes these strings, so the Integer colour
	 * setters do not change what is written.
	 */
	private String backColor;
	private String sepColor;
	private String highColor;
	/**
	 * Segments keyed by their id. LinkedHashMap keeps array order, which writeJson and the default
	 * choice in getActiveSegment both rely on.
	 */
	private LinkedHashMap<String, TabInfo> segments;
	private String selectedSegment;
	
	protected TabInfo(){}
	
	/**
	 * Holds the class lock for the whole parse. The lock is reentrant, so the recursive call for
	 * segments does not block itself, but parses on different threads run one at a time.
	 */
	public synchronized static TabInfo valueOf(JsonParser jp) throws JsonParseException, IOException{
		TabInfo info = new TabInfo();
		String fieldName = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			jp.nextToken();
			if("id".equals(fieldName)){
				info.id = jp.getText();
			} else if("iconName".equals(fieldName)){
				info.iconName = jp.getText();
			} else if("label".equals(fieldName)){
				info.label = jp.getText();
			} else if("type".equals(fieldName)){
				info.type = jp.getText();
			} else if("offline".equals(fieldName)){
				// getValueAsBoolean gives false for a value it cannot convert. The boxed field
				// stays null only when the key is absent.
				info.offline = jp.getValueAsBoolean();
			} else if("notifications".equals(fieldName)){
				info.notifications = jp.getText();
			}else if("placeholderText".equals(fieldName)){
				info.placeholderText = jp.getText();
			} else if("inlineSearchEnabled".equals(fieldName)){
				info.inlineSearchEnabled = jp.getValueAsBoolean();
			} else if("inlineSearchHint".equals(fieldName)){
				info.inlineSearchHint = jp.getText();
			} else if("backgroundColor".equals(fieldName)){
				// The text is kept for writing and is also converted by Util.safeParseColor, whose
				// result becomes the value of getBackgroundColor.
				info.backColor = jp.getText();
				info.backgroundColor = Util.safeParseColor(info.backColor);
			}else if("separatorColor".equals(fieldName)){
				info.sepColor = jp.getText();
				info.separatorColor = Util.safeParseColor(info.sepColor);
			}else if("highlightColor".equals(fieldName)){
				info.highColor = jp.getText();
				info.highlightColor = Util.safeParseColor(info.highColor);
			}else if ("segments".equals(fieldName)) {
				info.segments = new LinkedHashMap<String, TabInfo>();
				// Lop Through array
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					TabInfo sinfo = TabInfo.valueOf(jp);
					info.segments.put(sinfo.id, sinfo);
				}
			} else {
				Log.e(TAG, "Unrecognized field '"+fieldName+"'!");
				jp.skipChildren();
			}
		}
		
		return info;
	}
	
	public static void writeJson(JsonGenerator jg, TabInfo info) 
			throws JsonGenerationException, IOException{
		
		JacksonUtil.writeStringField(jg, "id", info.id);
		JacksonUtil.writeStringField(jg, "iconName", info.iconName);
		JacksonUtil.writeStringField(jg, "label", info.label);
		JacksonUtil.writeStringField(jg, "type", info.type);
		JacksonUtil.writeBooleanField(jg, "offline", info.offline);
		JacksonUtil.writeStringField(jg, "notifications", info.notifications);
		JacksonUtil.writeStringField(jg, "placeholderText", info.placeholderText);
		JacksonUtil.writeBooleanField(jg, "inlineSearchEnabled", info.inlineSearchEnabled);
		JacksonUtil.writeStringField(jg, "inlineSearchHint", info.inlineSearchHint);
		JacksonUtil.writeStringField(jg, "backgroundColor", info.backColor);
		JacksonUtil.writeStringField(jg, "separatorColor", info.sepColor);
		JacksonUtil.writeStringField(jg, "highlightColor", info.highColor);
			
		// Each segment is wrapped in its own start and end object here, because writeJson writes
		// fields only.
		if(info.segments != null){
			jg.writeArrayFieldStart("segments");
			for(String key : info.segments.keySet()){
				jg.writeStartObject();
					TabInfo.writeJson(jg,info.segments.get(key));
				jg.writeEndObject();
			}
			jg.writeEndArray();
		}
	}
	
	public String getNotifications() {
		return notifications;
	}

	public LinkedHashMap<String, TabInfo> getSegments() {
		return segments;
	}

	public void setSelectedSegment(String selectedSegment) {
		this.selectedSegment = selectedSegment;
	}

	public String getSelectedSegment() {
		return selectedSegment;
	}

	/**
	 * Expects the segments map to have been parsed. With no selection, it returns the first
	 * segment in array order. With a selection, it looks the segment up by id and gets null for an
	 * id that is not a key.
	 */
	public TabInfo getActiveSegment() {
		if (segments.size() <= 0)
			return null;
		return (selectedSegment == null ? segments.values().iterator().next() : segments
				.get(selectedSegment));
	}

	public Boolean getOffline() {
		return offline;
	}

	public String getId() {
		return id;
	}


	public String getIconName() {
		return iconName;
	}


	public void setIconName(String iconName) {
		this.iconName = iconName;
	}


	public String getLabel() {
		return label;
	}


	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getType() {
		return type;
	}
	public Boolean getInlineSearchEnabled() {
		return inlineSearchEnabled;
	}


	public void setInlineSearchEnabled(Boolean inlineSearchEnabled) {
		this.inlineSearchEnabled = inlineSearchEnabled;
	}


	public String getInlineSearchHint() {
		return inlineSearchHint;
	}


	public void setInlineSearchHint(String inlineSearchHint) {
		this.inlineSearchHint = inlineSearchHint;
	}


	public Integer getBackgroundColor() {
		return backgroundColor;
	}


	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}


	public Integer getSeparatorColor() {
		return separatorColor;
	}


	public void setSeparatorColor(Integer separatorColor) {
		this.separatorColor = separatorColor;
	}


	public Integer getHighlightColor() {
		return highlightColor;
	}


	public void setHighlightColor(Integer highlightColor) {
		this.highlightColor = highlightColor;
	}

	public String getPlaceholderText() {
		return placeholderText;
	}

	public void setPlaceholderText(String placeholderText) {
		this.placeholderText = placeholderText;
	}
}
