package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * One row of a container's "data" array: a folder, a file, a message or a client-made section
 * header. It reads and writes the container keys through ContainerInfo and adds the item keys.
 */
public class DataItem extends ContainerInfo
{
	private static final String TAG = "DataItem";

	private String description;
	private String iconUrl;
	private Long contentSize;
	private String checksum;
	private String contentsUrl;
	private String pdfUrl;
	private String downloadUrl;
	private String viewerContextId;
	private String viewerContextSelectId;
	private String videoUrl;
	private String videoConversionStatus;
	private Integer indentation;
	private boolean locked;
	private LockDefinition lock;

	// client-side state, not serialized
	private boolean boldText;

	protected DataItem()
	{
	}

	/**
	 * A section header row; its title is the label.
	 */
	public DataItem(String sectionTitle)
	{
		setType("section");
		setLabel(sectionTitle);
	}

	public DataItem(String id, String iconName, String type, String action, String label, String description)
	{
		setId(id);
		setIconName(iconName);
		setType(type);
		setAction(action);
		setLabel(label);
		this.description = description;
	}

	/**
	 * The parser sits on the element's START_OBJECT; reading stops on its END_OBJECT.
	 */
	public static DataItem valueOf(JsonParser jp) throws JsonParseException, IOException
	{
		DataItem result = new DataItem();
		while (jp.nextToken() == JsonToken.FIELD_NAME)
		{
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if (!parseField(jp, result, fieldName) && !parseItemField(jp, result, fieldName))
			{
				Log.e(TAG, "Unrecognized field '" + fieldName + "'!");
				jp.skipChildren();
			}
		}
		return result;
	}

	private static boolean parseItemField(JsonParser jp, DataItem result, String fieldName) throws IOException
	{
		if (JsonApiConstants.DESCRIPTION.equals(fieldName))
		{
			result.description = jp.getText();
		}
		else if (JsonApiConstants.ICON_URL.equals(fieldName))
		{
			result.iconUrl = jp.getText();
		}
		else if (JsonApiConstants.CONTENT_SIZE.equals(fieldName))
		{
			result.contentSize = jp.getLongValue();
		}
		else if (JsonApiConstants.CHECKSUM.equals(fieldName))
		{
			result.checksum = jp.getText();
		}
		else if (JsonApiConstants.CONTENTS_URL.equals(fieldName))
		{
			result.contentsUrl = jp.getText();
		}
		else if (JsonApiConstants.PDF_URL.equals(fieldName))
		{
			result.pdfUrl = jp.getText();
		}
		else if (JsonApiConstants.DOWNLOAD_URL.equals(fieldName))
		{
			result.downloadUrl = jp.getText();
		}
		else if (JsonApiConstants.VIEWER_CONTEXT_ID.equals(fieldName))
		{
			result.viewerContextId = jp.getText();
		}
		else if (JsonApiConstants.VIEWER_CONTEXT_SELECT_ID.equals(fieldName))
		{
			result.viewerContextSelectId = jp.getText();
		}
		else if (JsonApiConstants.VIDEO_URL.equals(fieldName))
		{
			result.videoUrl = jp.getText();
		}
		else if (JsonApiConstants.VIDEO_CONVERSION_STATUS.equals(fieldName))
		{
			result.videoConversionStatus = jp.getText();
		}
		else if (JsonApiConstants.INDENTATION.equals(fieldName))
		{
			result.indentation = jp.getIntValue();
		}
		else if (JsonApiConstants.LOCKED.equals(fieldName))
		{
			result.locked = jp.getValueAsBoolean();
		}
		else if (JsonApiConstants.LOCK.equals(fieldName))
		{
			result.lock = LockDefinition.valueOf(jp);
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Writes the whole object, start and end, as one element of the "data" array.
	 */
	public static void writeJson(JsonGenerator jg, DataItem item) throws JsonGenerationException, IOException
	{
		jg.writeStartObject();
		writeFields(jg, item);
		JacksonUtil.writeStringField(jg, JsonApiConstants.FILEDATE, item.getFiledate());
		JacksonUtil.writeStringField(jg, JsonApiConstants.DESCRIPTION, item.description);
		JacksonUtil.writeStringField(jg, JsonApiConstants.ICON_URL, item.iconUrl);
		JacksonUtil.writeNumberField(jg, JsonApiConstants.CONTENT_SIZE, item.contentSize);
		JacksonUtil.writeStringField(jg, JsonApiConstants.CHECKSUM, item.checksum);
		JacksonUtil.writeStringField(jg, JsonApiConstants.CONTENTS_URL, item.contentsUrl);
		JacksonUtil.writeStringField(jg, JsonApiConstants.PDF_URL, item.pdfUrl);
		JacksonUtil.writeStringField(jg, JsonApiConstants.DOWNLOAD_URL, item.downloadUrl);
		JacksonUtil.writeStringField(jg, JsonApiConstants.VIEWER_CONTEXT_ID, item.viewerContextId);
		JacksonUtil.writeStringField(jg, JsonApiConstants.VIEWER_CONTEXT_SELECT_ID, item.viewerContextSelectId);
		JacksonUtil.writeStringField(jg, JsonApiConstants.VIDEO_URL, item.videoUrl);
		JacksonUtil.writeStringField(jg, JsonApiConstants.VIDEO_CONVERSION_STATUS, item.videoConversionStatus);
		JacksonUtil.writeNumberField(jg, JsonApiConstants.INDENTATION, item.indentation);
		jg.writeBooleanField(JsonApiConstants.LOCKED, item.locked);
		if (item.lock != null)
		{
			jg.writeObjectFieldStart(JsonApiConstants.LOCK);
			LockDefinition.writeJSON(jg, item.lock);
			jg.writeEndObject();
		}
		jg.writeEndObject();
	}

	/**
	 * The list row of an item that was loaded on its own (its menu definition).
	 */
	public static DataItem covertItemDefinition(ItemDefinition def)
	{
		DataItem item = new DataItem(def.getId(), def.getIconName(), def.getType(), def.getAction(), def.getLabel(), null);
		item.setFavorite(def.getFavorite());
		item.setLastModified(def.getLastModified());
		item.setLabelTeritary(def.getLabelTeritary());
		item.setLabelSecondary(def.getLabelSecondary());
		item.setSize(def.getSize());
		item.setMimetype(def.getMimeType());
		item.setParentContainerId(def.getParentContainerId());
		item.setRootLabel(def.getRootLabel());
		item.setPath(def.getPath());
		item.setCanModify(def.getCanModify());
		item.setPerms(def.getPerms());
		if (def.getRcid() != null && def.getRcid().matches("\\d+"))
		{
			item.setRcid(Long.valueOf(def.getRcid()));
		}
		item.checksum = def.getChecksum();
		item.contentsUrl = def.getContentsUrl();
		item.pdfUrl = def.getPdfUrl();
		item.downloadUrl = def.getDownloadUrl();
		item.viewerContextId = def.getViewerContextId();
		item.viewerContextSelectId = def.getViewerContextSelectId();
		item.locked = def.isLocked();
		item.lock = def.getLockDefinition();
		return item;
	}

	public String getMimeType()
	{
		return getMimetype();
	}

	public String getDescription()
	{
		return description;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public Long getContentSize()
	{
		return contentSize;
	}

	/**
	 * The server's file date, as sent; its text sorts in date order.
	 */
	public String getFileDate()
	{
		return getFiledate();
	}

	public String getChecksum()
	{
		return checksum;
	}

	public String getContentsUrl()
	{
		return contentsUrl;
	}

	public String getPdfUrl()
	{
		return pdfUrl;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	public String getViewerContextId()
	{
		return viewerContextId;
	}

	public String getViewerContextSelectId()
	{
		return viewerContextSelectId;
	}

	public String getVideoUrl()
	{
		return videoUrl;
	}

	public String getVideoConversionStatus()
	{
		return videoConversionStatus;
	}

	public int getPerm()
	{
		return getPerms();
	}

	public Integer getIndentation()
	{
		return indentation;
	}

	/**
	 * Locked by anyone: the "locked" flag or a lock object that says so.
	 */
	public boolean isLocked()
	{
		return locked || (lock != null && lock.isLocked());
	}

	public LockDefinition getLock()
	{
		return lock;
	}

	public boolean isBoldText()
	{
		return boldText;
	}

	public void setBoldText(boolean boldText)
	{
		this.boldText = boldText;
	}

	/**
	 * Rows are the same when id and type match; rows without an id (sections) match by label.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof DataItem))
		{
			return false;
		}
		DataItem other = (DataItem) o;
		if (getId() == null)
		{
			return other.getId() == null && same(getType(), other.getType()) && same(getLabel(), other.getLabel());
		}
		return getId().equals(other.getId()) && same(getType(), other.getType());
	}

	@Override
	public int hashCode()
	{
		return getId() != null ? getId().hashCode() : (getLabel() != null ? getLabel().hashCode() : 0);
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
