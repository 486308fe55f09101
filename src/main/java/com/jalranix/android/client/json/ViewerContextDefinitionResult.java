/*
 * Holds a response made of a status and an ordered map of viewer context infos keyed by name, and
 * converts it to and from JSON. valueOf hands the status object to Status.valueOf and each entry
 * of the viewercontexts object to ViewerContextInfo.valueOf. writeJson mirrors that nesting and
 * opens each nested object itself before handing it to the nested writer.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ViewerContextDefinitionResult {

	private static final String TAG = "ViewerContextDefinitionResult";

	private Status status;

	/**
	 * LinkedHashMap keeps entries in the order they appeared in the input, so iteration and output
	 * follow that order.
	 */
	private LinkedHashMap<String, ViewerContextInfo> contexts;

	protected ViewerContextDefinitionResult() {
	}

	public ViewerContextDefinitionResult(Status status,
										 LinkedHashMap<String, ViewerContextInfo> contexts)
	{
		this.status = status;
		setContainers(contexts);
	}

	/**
	 * Reads one JSON object; like the other valueOf methods, it expects the parser at START_OBJECT
	 * and leaves it on the matching END_OBJECT. Unrecognised fields are logged and skipped whole.
	 */
	public static ViewerContextDefinitionResult valueOf(JsonParser jp) throws JsonParseException, IOException {

		ViewerContextDefinitionResult item = new ViewerContextDefinitionResult();

		while(jp.nextToken() != JsonToken.END_OBJECT) {

			String field = jp.getCurrentName();
			jp.nextToken();
			if("status".equals(field)) {
				item.status = Status.valueOf(jp);
			}
			else if("viewercontexts".equals(field)) {
				// A fresh map replaces any earlier one. Each inner field name becomes the key, and
				// ViewerContextInfo.valueOf parses its object value and stops on that value's
				// END_OBJECT, so the next nextToken reaches the following key.
				item.contexts = new LinkedHashMap<String, ViewerContextInfo> ();
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					String key = jp.getCurrentName();
					jp.nextToken();
					ViewerContextInfo value = ViewerContextInfo.valueOf(jp);
					item.contexts.put(key, value);
				}
			}
			else {
				Log.e(TAG, "Unrecognized field '" + field + "'!");
				jp.skipChildren();
			}
		}
		return item;
	}
	
	/**
	 * A null status or a null map is left out entirely. The viewercontexts keys are written from
	 * each info's getId(), not from the map keys, so the original keys come back only where they
	 * equal the ids.
	 */
	public static void writeJson(JsonGenerator jg, ViewerContextDefinitionResult item) throws JsonGenerationException, IOException {

		jg.writeStartObject();
		if (item.status != null) {
			jg.writeObjectFieldStart("status");
			Status.writeJson(jg, item.status);
			jg.writeEndObject();
		}

		if (item.contexts != null) {
			jg.writeObjectFieldStart("viewercontexts");
			Collection<ViewerContextInfo> values = item.contexts.values();
			for (Iterator<ViewerContextInfo> iterator = values.iterator(); iterator.hasNext();) {
				ViewerContextInfo eachContext = iterator.next();
				jg.writeObjectFieldStart(eachContext.getId());
				ViewerContextInfo.writeJson(jg, eachContext);
				jg.writeEndObject();
			}
			jg.writeEndObject();
		}
		jg.writeEndObject();
	}

	
	/**
	 * 	get the status of this result
	 * @return
	 */
	public Status getStatus() {
		return status;
	}
	
	/**
	 * set the status of this result
	 * @param status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
	
	/**
	 * set the container map of this result
	 * @param containers
	 */
	public void setContainers(LinkedHashMap<String, ViewerContextInfo> containers) {
		this.contexts = containers;
	}

	/**
	 * return the container map from this result.
	 * @return
	 */
	public LinkedHashMap<String, ViewerContextInfo> getContainers() {
		return contexts;
	}
	
}
