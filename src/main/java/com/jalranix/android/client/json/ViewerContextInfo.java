/*
 * Holds one named viewer context: its id, label, counts, checksum, status text, a notModified
 * flag, and the list of ViewerContext items in data. valueOf reads an object's fields, handing
 * counts to Counts.valueOf and each element of the data array to ViewerContext.valueOf. writeJson
 * emits the same fields but not the enclosing braces, so the caller must open and close the object
 * around it. findSelectedItemPosition searches data for an item by its viewerIndexId.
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
import java.util.Iterator;
import java.util.List;

public class ViewerContextInfo {
	
	private static final String TAG = "ViewerContextInfo";
	
	public ViewerContextInfo(
			String id,
			Counts counts,
			String label,
			List<ViewerContext> data,
			String checksum,
			String statusMessage,
			String statusRefreshSeconds) 
	{
		this.id = id;
		this.counts = counts;
		this.label = label;
		this.data = data;
		this.checksum = checksum;
		this.statusMessage = statusMessage;
		this.statusRefreshSeconds = statusRefreshSeconds;
	}
	
	public ViewerContextInfo() {
	}

	/**
	 * Creates an instance carrying only the notModified flag; every other field stays null.
	 */
	public ViewerContextInfo(Boolean favoriteNotModified) {
		this.notModified = favoriteNotModified;
	}

	/**
	 * Reads fields until the object's END_OBJECT, with the parser expected on START_OBJECT. Unlike
	 * ViewerContext.valueOf, it has no logging branch for unrecognised keys.
	 */
	public static ViewerContextInfo valueOf(JsonParser jp) throws JsonParseException, IOException {

		ViewerContextInfo item = new ViewerContextInfo();

		while(jp.nextToken() != JsonToken.END_OBJECT) {

			String field = jp.getCurrentName();
			jp.nextToken();
			if("notModified".equals(field)) {
				item.notModified = jp.getValueAsBoolean();
			}
			else if("id".equals(field)) {
				item.id = jp.getText();
			}
			else if("label".equals(field)) {
				item.label = jp.getText();
			}
			else if("counts".equals(field)) {
				item.counts = Counts.valueOf(jp);
			}
			else if("statusMessage".equals(field)) {
				item.statusMessage = jp.getText();
			}
			else if("statusRefreshSeconds".equals(field)) {
				item.statusRefreshSeconds = jp.getText();
			}
			else if("checksum".equals(field)) {
				item.checksum = jp.getText();
			}
			else if("data".equals(field)) {
				// Each nextToken lands on an element's START_OBJECT, and ViewerContext.valueOf
				// consumes it through its END_OBJECT, so the loop exits on the array's END_ARRAY.
				// An empty array gives an empty list, while a missing data key leaves data null.
				item.data = new ArrayList<ViewerContext>();
				while(jp.nextToken() != JsonToken.END_ARRAY) {
					ViewerContext service = ViewerContext.valueOf(jp);
					item.data.add(service);
				}
			}
		}
		return item;
	}

	/**
	 * Writes fields only, with no writeStartObject or writeEndObject;
	 * ViewerContextDefinitionResult.writeJson wraps each call in writeObjectFieldStart and
	 * writeEndObject. Each data item writes its own braces, so the array holds complete objects.
	 */
	public static void writeJson(JsonGenerator jg, ViewerContextInfo item) throws JsonGenerationException, IOException {

		JacksonUtil.writeBooleanField(jg, "notModified", item.notModified);
		JacksonUtil.writeStringField(jg, "id", item.id);
		JacksonUtil.writeStringField(jg, "label", item.label);
		JacksonUtil.writeStringField(jg, "statusMessage", item.statusMessage);
		JacksonUtil.writeStringField(jg, "statusRefreshSeconds", item.statusRefreshSeconds);
		JacksonUtil.writeStringField(jg, "checksum", item.checksum);

		if (item.counts != null) {
			jg.writeObjectFieldStart("counts");
			Counts.writeJson(jg, item.counts);
			jg.writeEndObject();
		}

		if (item.getData() != null) {
			jg.writeArrayFieldStart("data");
			for (Iterator<ViewerContext> iterator2 = item.getData().iterator(); iterator2.hasNext();) {
				ViewerContext eachCollection = iterator2.next();
				ViewerContext.writeJson(jg, eachCollection);
			}
			jg.writeEndArray();
		}
	}

	/**
	 * All fields are null until a constructor, a setter or valueOf assigns them.
	 */
	private String id;
	private Counts counts;
	private String label;
	private List<ViewerContext> data;
	private String checksum;
	private Boolean notModified;
	private String statusMessage;
	private String statusRefreshSeconds;
	
	
	/*
	 * GETTERS AND SETTERS
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Counts getCounts() {
		return counts;
	}

	public void setCounts(Counts counts) {
		this.counts = counts;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(List<ViewerContext> data) {
		this.data = data;
	}

	/**
	 * @return the data
	 */
	public List<ViewerContext> getData() {
		return data;
	}
	
	/**
	 * set checksum for this viewerContextInfo
	 * @param checksum
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	/**
	 * get checksum for this viewerContextInfo
	 * @return
	 */
	public String getChecksum() {
		return checksum;
	}
	
	/**
	 * set the notModified flag
	 * @param favoriteNotModified
	 */
	public void setNotModified(Boolean favoriteNotModified) {
		this.notModified = favoriteNotModified;
	}
	
	/**
	 * get the not Modified flag for this ViewerContextInfo 
	 * @return
	 */
	public Boolean getNotModified() {
		return notModified;
	}
	
	/**
	 * set the status message for this ViewerContextInfo 
	 * @param statusMessage
	 */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
	/**
	 * get the status message for this ViewerContextInfo 
	 * @return
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * set the status refresh seconds
	 * @param statusRefreshSeconds
	 */
	public void setStatusRefreshSeconds(String statusRefreshSeconds) {
		this.statusRefreshSeconds = statusRefreshSeconds;
	}
	
	/**
	 * return the status refresh seconds
	 * @return
	 */
	public String getStatusRefreshSeconds() {
		return statusRefreshSeconds;
	}
	
	/**
	 * Returns the index of the first data item whose viewerIndexId equals selectionId. A null
	 * selectionId logs a warning and returns 0, the first position; no match, or null data,
	 * returns -1. Every item checked before a match must have a non-null viewerIndexId, or equals
	 * is called on null and throws NullPointerException.
	 */
	public int findSelectedItemPosition(String selectionId) {
		// find index of selected item
		if (selectionId == null) {
			Log.w(TAG, "selectionId is null");
			return 0;
		}
		if (data != null) {
			for (int index = 0; index < data.size(); index++) {
				if (data.get(index).getViewerIndexId().equals(selectionId)) {
					return index;
				}
			}
		}
		return -1;
	}
	
}
