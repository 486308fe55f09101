/*
 * Holds one item of a viewer context list (labels, ids, image and contents URLs, permission flags,
 * sizes) and converts it to and from JSON with the Jackson streaming API. valueOf reads one JSON
 * object field by field into a fresh instance. writeJson writes the same fields back as one
 * complete object, using the same JSON keys, including the upper-case "URL" spelling that the Java
 * fields do not use. Parsing and writing share no state beyond the instance itself.
 * getUrlByUrlType picks one of the four stored URLs by enum value.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class ViewerContext {
	
	private static final String TAG = "ViewerContext";
	
	/**
	 * Selects which URL getUrlByUrlType returns; only CONTENTS, SMALL, MEDIUM and LARGE map to
	 * stored fields, while VIDEO and PDF yield null.
	 */
	public static enum UrlType { CONTENTS, SMALL, MEDIUM, LARGE, VIDEO, PDF };
	
	/**
	 * Not public, so code outside the package and its subclasses gets instances from valueOf.
	 */
	protected ViewerContext() {
	}
	private String lastModified;
	/**
	 * Flags and numeric ids use boxed types, so a key absent from the JSON leaves them null rather
	 * than false or zero.
	 */
	private Boolean favorite;
	private String labelTeritary;
	private String contentsUrl;
	private String size;
	private String labelSecondary;
	private String action;
	private String viewerContextId;
	private String viewerContextSelectId;
	private String type;
	private String iconName;
	private String label;
	private String id;
	private String viewerIndexId;
	private String smallImageUrl;
	private String mediumImageUrl;
	private String largeImageUrl;
	private Boolean available;
	private String checksum;
	private String statusMessage;
	/**
	 * Kept as the text received; nothing in this class converts it to a number.
	 */
	private String statusRefreshSeconds;
	private String viewerLabel;
	private Boolean canModify;
	private Boolean canPrint;
	private Long rcid;
	private Long projectId;
	private Long contentSize;
	private Long parentContainerId;
	private String mimetype;


		/**
		 * Reads one JSON object into a new ViewerContext. Each loop pass advances to a FIELD_NAME,
		 * reads the name, then advances once more onto the value, so the parser must start on the
		 * object's START_OBJECT. The loop ends on the matching END_OBJECT and leaves the parser
		 * there for the caller. An empty object returns an instance with every field null, and a
		 * key that appears twice keeps its last value.
		 */
		public static ViewerContext valueOf(JsonParser jp) throws JsonParseException, IOException {

		ViewerContext item = new ViewerContext();

		while(jp.nextToken() != JsonToken.END_OBJECT) {

			String field = jp.getCurrentName();
			// Move from the field name onto its value, so that the reads below see the value
			// token.
			jp.nextToken();
			if("id".equals(field)) {
				item.id = jp.getText();
			}
			else if("favorite".equals(field)) {
				// getValueAsBoolean yields false for tokens it cannot convert, such as JSON null,
				// so a null in the input becomes false here rather than a null Boolean.
				item.favorite = jp.getValueAsBoolean();
			}
			else if("type".equals(field)) {
				item.type = jp.getText();
			}
			else if("action".equals(field)) {
				item.action = jp.getText();
			}
			else if("mimetype".equals(field)) {
				item.mimetype = jp.getText();
			}
			else if("rcid".equals(field)) {
				// getLongValue needs a numeric token; a quoted number or a null at this key makes
				// the parser throw.
				item.rcid = jp.getLongValue();
			}
			else if("parentContainerId".equals(field)) {
				item.parentContainerId = jp.getLongValue();
			}
			else if("canModify".equals(field)) {
				item.canModify = jp.getValueAsBoolean();
			}
			else if("canPrint".equals(field)) {
				item.canPrint = jp.getValueAsBoolean();
			}
			else if("lastModified".equals(field)) {
				item.lastModified = jp.getText();
			}
			else if("checksum".equals(field)) {
				item.checksum = jp.getText();
			}
			else if("labelTeritary".equals(field)) {
				item.labelTeritary = jp.getText();
			}
			else if("contentsURL".equals(field)) {
				// The JSON key is contentsURL while the field is contentsUrl; the three image URL
				// keys below use the same spelling, and writeJson must use identical keys for
				// output to parse back.
				item.contentsUrl = jp.getText();
			}
			else if("size".equals(field)) {
				item.size = jp.getText();
			}
			else if("contentSize".equals(field)) {
				item.contentSize = jp.getLongValue();
			}
			else if("labelSecondary".equals(field)) {
				item.labelSecondary = jp.getText();
			}
			else if("viewerContextId".equals(field)) {
				item.viewerContextId = jp.getText();
			}
			else if("viewerContextSelectId".equals(field)) {
				item.viewerContextSelectId = jp.getText();
			}
			else if("iconName".equals(field)) {
				item.iconName = jp.getText();
			}
			else if("label".equals(field)) {
				item.label = jp.getText();
			}
			else if("projectId".equals(field)) {
				item.projectId = jp.getLongValue();
			}
			else if("viewerIndexId".equals(field)) {
				item.viewerIndexId = jp.getText();
			}
			else if("viewerLabel".equals(field)) {
				item.viewerLabel = jp.getText();
			}
			else if("smallImageURL".equals(field)) {
				item.smallImageUrl = jp.getText();
			}
			else if("mediumImageURL".equals(field)) {
				item.mediumImageUrl = jp.getText();
			}
			else if("largeImageURL".equals(field)) {
				item.largeImageUrl = jp.getText();
			}
			else if("available".equals(field)) {
				item.available = jp.getValueAsBoolean();
			}
			else if("statusMessage".equals(field)) {
				item.statusMessage = jp.getText();
			}
			else if("statusRefreshSeconds".equals(field)) {
				item.statusRefreshSeconds = jp.getText();
			}
			else {
				// Unknown keys are logged and their values skipped. skipChildren jumps past a
				// whole nested object or array, so the next nextToken lands on the following
				// field; for a scalar value it does nothing.
				Log.e(TAG, "Unrecognized field '" + field + "'!");
				jp.skipChildren();
			}
		}
		return item;
	}

	/**
	 * Writes the item as a complete JSON object and opens and closes it itself, so
	 * ViewerContextInfo.writeJson can emit it directly as an array element. Keys and order match
	 * those read by valueOf, so the output parses back into the same fields; how null values are
	 * written is left to JacksonUtil.
	 */
	public static void writeJson(JsonGenerator jg, ViewerContext item) throws JsonGenerationException, IOException {


		jg.writeStartObject();

		JacksonUtil.writeStringField(jg, "id", item.id);
		JacksonUtil.writeBooleanField(jg, "favorite", item.favorite);
		JacksonUtil.writeStringField(jg, "type", item.type);
		JacksonUtil.writeStringField(jg, "action", item.action);
		JacksonUtil.writeStringField(jg, "mimetype", item.mimetype);
		JacksonUtil.writeNumberField(jg, "rcid", item.rcid);
		JacksonUtil.writeNumberField(jg, "parentContainerId", item.parentContainerId);
		JacksonUtil.writeBooleanField(jg, "canModify", item.canModify);
		JacksonUtil.writeBooleanField(jg, "canPrint", item.canPrint);
		JacksonUtil.writeStringField(jg, "lastModified", item.lastModified);
		JacksonUtil.writeStringField(jg, "checksum", item.checksum);
		JacksonUtil.writeStringField(jg, "labelTeritary", item.labelTeritary);
		JacksonUtil.writeStringField(jg, "contentsURL", item.contentsUrl);
		JacksonUtil.writeStringField(jg, "size", item.size);
		JacksonUtil.writeNumberField(jg, "contentSize", item.contentSize);
		JacksonUtil.writeStringField(jg, "labelSecondary", item.labelSecondary);
		JacksonUtil.writeStringField(jg, "viewerContextId", item.viewerContextId);
		JacksonUtil.writeStringField(jg, "viewerContextSelectId", item.viewerContextSelectId);
		JacksonUtil.writeStringField(jg, "iconName", item.iconName);
		JacksonUtil.writeStringField(jg, "label", item.label);
		JacksonUtil.writeNumberField(jg, "projectId", item.projectId);
		JacksonUtil.writeStringField(jg, "viewerIndexId", item.viewerIndexId);
		JacksonUtil.writeStringField(jg, "viewerLabel", item.viewerLabel);
		JacksonUtil.writeStringField(jg, "smallImageURL", item.smallImageUrl);
		JacksonUtil.writeStringField(jg, "mediumImageURL", item.mediumImageUrl);
		JacksonUtil.writeStringField(jg, "largeImageURL", item.largeImageUrl);
		JacksonUtil.writeBooleanField(jg, "available", item.available);
		JacksonUtil.writeStringField(jg, "statusMessage", item.statusMessage);
		JacksonUtil.writeStringField(jg, "statusRefreshSeconds", item.statusRefreshSeconds);
		jg.writeEndObject();
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public Boolean getFavorite() {
		return favorite;
	}
	public void setFavorite(Boolean favorite) {
		this.favorite = favorite;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getLastModified() {
		return lastModified;
	}
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getLabelTeritary() {
		return labelTeritary;
	}
	public void setLabelTeritary(String labelTeritary) {
		this.labelTeritary = labelTeritary;
	}

	public String getContentsUrl() {
		return contentsUrl;
	}
	public void setContentsUrl(String contentsUrl) {
		this.contentsUrl = contentsUrl;
	}

	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}

	public String getLabelSecondary() {
		return labelSecondary;
	}
	public void setLabelSecondary(String labelSecondary) {
		this.labelSecondary = labelSecondary;
	}

	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}

	public String getViewerContextId() {
		return viewerContextId;
	}
	public void setViewerContextId(String viewerContextId) {
		this.viewerContextId = viewerContextId;
	}

	public String getViewerContextSelectId() {
		return viewerContextSelectId;
	}
	public void setViewerContextSelectId(String viewerContextSelectId) {
		this.viewerContextSelectId = viewerContextSelectId;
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

	public String getViewerIndexId() {
		return viewerIndexId;
	}
	public void setViewerIndexId(String viewerIndexId) {
		this.viewerIndexId = viewerIndexId;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}
	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getMediumImageUrl() {
		return mediumImageUrl;
	}
	public void setMediumImageUrl(String mediumImageUrl) {
		this.mediumImageUrl = mediumImageUrl;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}
	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

	public Boolean getAvailable() {
		return available;
	}
	public void setAvailable(Boolean available) {
		this.available = available;
	}
	
	/**
	 * Returns the URL stored for the given type. VIDEO and PDF reach the default branch and return
	 * null, as does any type whose URL was never set. Passing a null type makes the switch throw
	 * NullPointerException.
	 */
	public String getUrlByUrlType(UrlType type) {
		switch (type) {
		case CONTENTS:
			return contentsUrl;
		case SMALL:
			return smallImageUrl;
		case MEDIUM:
			return mediumImageUrl;
		case LARGE:
			return largeImageUrl;
		default:
			return null;
		}
	}
	
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	public String getChecksum() {
		return checksum;
	}
	
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public void setStatusRefreshSeconds(String statusRefreshSeconds) {
		this.statusRefreshSeconds = statusRefreshSeconds;
	}
	public String getStatusRefreshSeconds() {
		return statusRefreshSeconds;
	}
	
	public void setParentContainerId(Long parentContainerId) {
		this.parentContainerId = parentContainerId;
	}
	public Long getParentContainerId() {
		return parentContainerId;
	}
	
	public void setCanModify(Boolean canModify) {
		this.canModify = canModify;
	}
	public Boolean getCanModify() {
		return canModify;
	}
	
	public void setViewerLabel(String viewerLabel) {
		this.viewerLabel = viewerLabel;
	}
	public String getViewerLabel() {
		return viewerLabel;
	}

	/**
	 * Read-only from outside; within this class, only valueOf assigns rcid and mimetype.
	 */
	public Long getRcid() {
		return rcid;
	}
	
	public String getMimeType() {
		return mimetype;
	}

}
