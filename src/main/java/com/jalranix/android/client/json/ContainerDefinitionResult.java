/*
 * Wraps a server result that holds a status and an ordered map from container ids to
 * ContainerInfo, plus an id, label and group id that are set through setters. valueOf reads status
 * and containers from a Jackson streaming parser. The writeJson overloads write them back, and the
 * three-argument one also writes the same Actions into every container. The id-only constructor
 * builds one empty container under that id, which setAllFields can later merge other containers
 * into.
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
import java.util.LinkedHashMap;

public class ContainerDefinitionResult {

	private static final String TAG = "ContainerDefinitionResult";

	private String id;
	private Status status;
	private String groupId;
	private LinkedHashMap<String, ContainerInfo> containers;

	private String label;
	
	protected ContainerDefinitionResult() {
	}

	public ContainerDefinitionResult(Status status,
			LinkedHashMap<String, ContainerInfo> containerDefinition) {
		this.status = status;
		// The map is stored as given, not copied.
		setContainers(containerDefinition);
	}

	/**
	 * Status stays null, and containers holds one entry whose map key and ContainerInfo id are
	 * both the given id.
	 */
	public ContainerDefinitionResult(String id) {
		this.status = null;
		this.containers = new LinkedHashMap<String, ContainerInfo>();
		this.id = id;
		ContainerInfo ci = new ContainerInfo(new ArrayList<>());
		ci.setId(id);
		this.containers.put(id, ci);

	}
        
	public static ContainerDefinitionResult valueOf(JsonParser jp)
			throws JsonParseException, IOException {
		String fieldName;
		ContainerDefinitionResult result = new ContainerDefinitionResult();

		// Expects the parser to be past START_OBJECT; a null field name ends the loop early.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			jp.nextToken();
			if (fieldName == null)
				break;
			else if ("status".equals(fieldName)) {
				result.status = Status.valueOf(jp);
			} else if ("containers".equals(fieldName)) {
				// LinkedHashMap keeps the keys in the order they were read, which the writers
				// follow when they iterate values.
				result.containers = new LinkedHashMap<String, ContainerInfo>();
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String key = jp.getCurrentName();
					jp.nextToken();
					if (key == null)
						break;
					// ContainerInfo.valueOf reads the value the parser now sits on; a repeated key
					// replaces the earlier entry.
					ContainerInfo value = ContainerInfo.valueOf(jp);
					result.containers.put(key, value);
				}
			} else {
				Log.e(TAG, "Unrecognized field '" + fieldName + "'!");
				jp.skipChildren();
			}
		}

		return result;
	}

	public static void writeJson( JsonGenerator jg, ContainerDefinitionResult result )
			throws JsonGenerationException, IOException
	{
		jg.writeStartObject();
		
		if (result.status != null) {
			jg.writeObjectFieldStart("status");
			Status.writeJson(jg, result.status);
			jg.writeEndObject();
		}
		
        if (result.containers != null) {
        	jg.writeObjectFieldStart("containers");
        	for (ContainerInfo ci : result.containers.values()) {
        		// Each container is written under its own getId() rather than its map key.
        		jg.writeObjectFieldStart(ci.getId());
        		ContainerInfo.writeJson(jg, ci);
        		jg.writeEndObject();
        	}
        }
	}

	public static void writeJson( JsonGenerator jg, ContainerDefinitionResult result, Actions actions )
			throws JsonGenerationException, IOException
	{
		jg.writeStartObject();
		
		if (result.status != null) {
			jg.writeObjectFieldStart("status");
			Status.writeJson(jg, result.status);
			jg.writeEndObject();
		}
		
        if (result.containers != null) {
        	jg.writeObjectFieldStart("containers");
        	for (ContainerInfo ci : result.containers.values()) {
        		jg.writeObjectFieldStart(ci.getId());
        		ContainerInfo.writeJson(jg, ci);
        		// The same actions are written into every container object, after that container's
        		// own fields.
        		Actions.writeJSON(jg,actions);
        		jg.writeEndObject();
        	}
        	jg.writeEndObject();
        }
        
        jg.writeEndObject();
	}
	
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setContainers(LinkedHashMap<String, ContainerInfo> containers) {
		this.containers = containers;
	}

	public LinkedHashMap<String, ContainerInfo> getContainers() {
		return containers;
	}

	/**
	 * Replaces status and puts each entry of result into the existing containers map, overwriting
	 * entries with the same key; a null result leaves containers untouched. The map must already
	 * exist, as it does after the id constructor or after valueOf has read "containers".
	 */
	public void setAllFields(Status status,
			LinkedHashMap<String, ContainerInfo> result) {
		this.status = status;
		if (result != null)
			for (String key : result.keySet()) {
				this.containers.put(key, result.get(key));
			}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() { return label; }
	public void setLabel(String label){ this.label = label;}
	
	public void setGroupId(String groupId){ this.groupId = groupId; }
	public String getGroupId() { return this.groupId; }
}
