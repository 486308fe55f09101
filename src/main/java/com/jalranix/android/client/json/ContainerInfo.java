/*
 * Holds one container listing from the server (descriptive labels, permission flags, counts,
 * sections, actions, data items, search options and display colors) plus a client-only scroll
 * position. valueOf streams the object's fields from a Jackson parser and hands each name to
 * parseField, which fills the matching field and delegates nested values to Counts, DataItem,
 * Sections, Action and SearchOption. writeJson emits the fields back under the same JSON names
 * through writeFields, inside an object the caller opens. setAllFields refreshes an existing
 * instance in place from a newly parsed one, sharing its nested objects and data list by
 * reference.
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContainerInfo
{
	private static final String TAG = "ContainerInfo";

	private String id;

	/**
	 * Filled from the JSON key footerMessage or from the constructor's emptyListMessage argument;
	 * the getter and setter for the detail text use the emptyList name for footerMessageDetail.
	 */
	private String footerMessage;
	private String footerMessageDetail;
	private String lastModified;
	private String labelTeritary;
	private String size;
	private String labelSecondary;
	private Long projectId;
	private String rootIconName;
	private String rootLabel;
	private String path;

	/*
	 * Properties as returned from server
	 */
	private Boolean favorite;
	private Boolean deleted;
	private String type;
	private String action;
	private Boolean enableActions;
	private Boolean canModify;
	private Long parentContainerId;
	/**
	 * Read with getLongValue, so a non-numeric JSON value makes parsing throw instead of leaving
	 * the field null.
	 */
	private Long rcid;
	private String mimetype;
	private Boolean canPrint;
	private Boolean canEdit;
	private String iconName;
	private String label;
	private Boolean offline;
	private Boolean inlineSearchEnabled;
	private String inlineSearchHint;
	private Counts counts;
	private Sections sections;
	private List<DataItem> data;
	/**
	 * A LinkedHashMap keeps search options in the order the parser met them, and writeFields
	 * writes them back in that order under the key options.
	 */
	private LinkedHashMap<String, SearchOption> searchOptions;
	private Action actions;
	private String filedate;
	private String sorted;
	/**
	 * Starts at 0x64 and keeps that value when the payload has no perms key; writeFields writes
	 * perms whenever it is above -1, so this default is written too.
	 */
	private int perms = 0x64;

	/**
	 * Each color is kept twice: the raw text from JSON and the Integer from Util.safeParseColor.
	 * Only the raw text is serialized, so setBackgroundColor and the other Integer setters do not
	 * change what writeJson emits.
	 */
	private String backColor;
	private Integer backgroundColor;
	private String sepColor;
	private Integer separatorColor;
	private String highColor;
	private Integer highlightColor;

	// client-side state, not serialized
	private Integer scrollPosition;
	
	/**
	 * Used by valueOf: every field starts null, data included, except perms.
	 */
	protected ContainerInfo()
	{
	}

	/**
	 * Fields without a parameter stay null and perms stays 0x64; the data list is stored as given,
	 * so the caller's list and this object share later changes.
	 */
	public ContainerInfo(String id, Boolean favorite, String type, String action, Boolean enableActions, Boolean canModify, Counts counts, String emptyListMessage, String emptyListMessageDetail, List<DataItem> data, Sections sections, Integer backgroundColor, Integer separatorColor, Integer highLightColor, String iconName, String label, Boolean deleted, Long parentContainerId, Long rcid)
	{
		this.id = id;
		this.favorite = favorite;
		this.type = type;
		this.action = action;
		this.enableActions = enableActions;
		this.canModify = canModify;
		setEnableActions(enableActions);
		this.counts = counts;
		this.footerMessage = emptyListMessage;
		this.footerMessageDetail = emptyListMessageDetail;
		this.data = data;
		this.sections = sections;
		this.backgroundColor = backgroundColor;
		this.separatorColor = separatorColor;
		this.highlightColor = highLightColor;
		this.iconName = iconName;
		this.label = label;
		this.deleted = deleted;
		this.parentContainerId = parentContainerId;
		this.rcid = rcid;
	}

	/**
	 * Wraps the given list by reference; every other field is left unset.
	 */
	public ContainerInfo(List<DataItem> dataItems)
	{
		this.data = dataItems;
	}

	/**
	 * The parser must sit on the container's START_OBJECT token, because the first nextToken is
	 * expected to land on a field name. Reading ends at the matching END_OBJECT and leaves the
	 * parser there, which is the state the caller's own loop expects after a nested value.
	 */
	public static ContainerInfo valueOf(JsonParser jp) throws JsonParseException, IOException
	{
		ContainerInfo result = new ContainerInfo();

		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldName = jp.getCurrentName();
			jp.nextToken(); // move to value token

			// parseField returns false only when no branch matches the name; every matched branch
			// has already read its value.
			boolean fieldParsed = parseField(jp, result, fieldName);

			if (!fieldParsed)
			{
				Log.e(TAG, "Unrecognized field '" + fieldName + "'!");
				// For an unknown object or array value this skips to its closing token, so the
				// next nextToken lands on the following field name; for a scalar value it does
				// nothing.
				jp.skipChildren();
			}

			// A null field name ends the loop after it has been logged and skipped, so reading
			// stops there instead of going on.
			if (fieldName == null)
			{
				break;
			}
		}

		return result;
	}

	/**
	 * Precondition: the parser is on the value token for fieldName. Each branch must leave the
	 * parser on the last token of that value (the scalar itself or the closing token of a nested
	 * structure), or the caller's loop reads the wrong field name next.
	 */
	protected static boolean parseField(JsonParser jp, ContainerInfo result, String fieldName) throws IOException, JsonParseException
	{
		if ("id".equals(fieldName))
		{
			result.id = jp.getText();
		}
		else if ("favorite".equals(fieldName))
		{
			// getValueAsBoolean returns false for a JSON null or an unconvertible value, so a
			// present favorite key never leaves the field null.
			result.favorite = jp.getValueAsBoolean();
		}
		else if ("offline".equals(fieldName))
		{
			result.offline = jp.getValueAsBoolean();
		}
		else if ("type".equals(fieldName))
		{
			result.type = jp.getText();
		}
		else if ("action".equals(fieldName))
		{
			result.action = jp.getText();
		}
		else if ("mimetype".equals(fieldName))
		{
			result.mimetype = jp.getText();
		}
		else if ("rcid".equals(fieldName))
		{
			result.rcid = jp.getLongValue();
		}
		else if ("parentContainerId".equals(fieldName))
		{
			result.parentContainerId = jp.getLongValue();
		}
		else if ("canModify".equals(fieldName))
		{
			result.canModify = jp.getValueAsBoolean();
		}
		else if ("canPrint".equals(fieldName))
		{
			result.canPrint = jp.getValueAsBoolean();
		}
		else if ("canEdit".equals(fieldName))
		{
			result.canEdit = jp.getValueAsBoolean();
		}
		else if ("lastModified".equals(fieldName))
		{
			result.lastModified = jp.getText();
		}
		else if ("labelTeritary".equals(fieldName))
		{
			result.labelTeritary = jp.getText();
		}
		else if ("size".equals(fieldName))
		{
			result.size = jp.getText();
		}
		else if ("labelSecondary".equals(fieldName))
		{
			result.labelSecondary = jp.getText();
		}
		else if ("projectId".equals(fieldName))
		{
			result.projectId = jp.getLongValue();
		}
		else if ("rootIconName".equals(fieldName))
		{
			result.rootIconName = jp.getText();
		}
		else if ("rootLabel".equals(fieldName))
		{
			result.rootLabel = jp.getText();
		}
		else if ("path".equals(fieldName))
		{
			result.path = jp.getText();
		}
		else if ("inlineSearchEnabled".equals(fieldName))
		{
			result.inlineSearchEnabled = jp.getValueAsBoolean();
		}
		else if ("inlineSearchHint".equals(fieldName))
		{
			result.inlineSearchHint = jp.getText();
		}
		else if ("iconName".equals(fieldName))
		{
			result.iconName = jp.getText();
		}
		else if ("label".equals(fieldName))
		{
			result.label = jp.getText();
		}
		else if ("filedate".equals(fieldName))
		{
			result.filedate = jp.getText();
		}
		else if ("sorted".equals(fieldName))
		{
			result.sorted = jp.getText();
		}
		else if ("enableActions".equals(fieldName))
		{
			result.enableActions = jp.getValueAsBoolean();
		}
		else if ("deleted".equals(fieldName))
		{
			result.deleted = jp.getValueAsBoolean();
		}
		else if ("footerMessage".equals(fieldName))
		{
			result.footerMessage = jp.getText();
		}
		else if ("footerMessageDetail".equals(fieldName))
		{
			result.footerMessageDetail = jp.getText();
		}
		else if ("counts".equals(fieldName))
		{
			// Counts.valueOf starts from the START_OBJECT token the parser is on here and stops on
			// its END_OBJECT.
			result.counts = Counts.valueOf(jp);
		}
		else if ("backgroundColor".equals(fieldName))
		{
			result.backColor = jp.getText();
			// The raw text is kept so writeFields can write back exactly what was received.
			result.backgroundColor = Util.safeParseColor(result.backColor);
		}
		else if ("separatorColor".equals(fieldName))
		{
			result.sepColor = jp.getText();
			result.separatorColor = Util.safeParseColor(result.sepColor);
		}
		else if ("highlightColor".equals(fieldName))
		{
			result.highColor = jp.getText();
			result.highlightColor = Util.safeParseColor(result.highColor);
		}
		else if ("parentContainerId".equals(fieldName))
		{
			result.parentContainerId = jp.getLongValue();
		}
		else if ("data".equals(fieldName))
		{
			// A fresh CopyOnWriteArrayList replaces any earlier list; its iterators work on a
			// snapshot, so writeFields iterating it does not fail if items are added meanwhile.
			result.data = new CopyOnWriteArrayList<DataItem>();
			// Each nextToken moves from START_ARRAY or from the previous item's END_OBJECT to the
			// next item's START_OBJECT, which is where DataItem.valueOf begins; the loop stops on
			// the array's END_ARRAY.
			while (jp.nextToken() != JsonToken.END_ARRAY)
			{
				DataItem item = DataItem.valueOf(jp);
				result.data.add(item);
			}
		}
		else if ("sections".equals(fieldName))
		{
			result.sections = Sections.valueOf(jp);
		}
		else if ("options".equals(fieldName))
		{
			// Each key's value is either a plain string, which is only logged and not stored, or a
			// structure parsed by SearchOption.valueOf and stored under that key. Example:
			// {"a":"x","b":{...}} yields a map with the single key b.
			result.searchOptions = new LinkedHashMap<String, SearchOption>();
			while (jp.nextToken() != JsonToken.END_OBJECT)
			{
				String key = jp.getCurrentName();
				JsonToken value = jp.nextToken();
				if (value == JsonToken.VALUE_STRING)
				{
					Log.d(TAG, "options: key=" + key + " value=" + jp.getText());
				}
				else
				{
					SearchOption searchOption = SearchOption.valueOf(jp);
					result.searchOptions.put(key, searchOption);
				}
			}
		}
		else if ("actions".equals(fieldName))
		{
			result.actions = Action.valueOf(jp);
		}
		else if ("perms".equals(fieldName))
		{
			result.perms = jp.getIntValue();
		}
		else if ("gridActions".equals(fieldName))
		{
			// These action lists are read past and discarded so they are not reported as
			// unrecognized.
			jp.skipChildren();
		}
		else if ("blockActions".equals(fieldName))
		{
			jp.skipChildren();
		}
		else if ("discreteActions".equals(fieldName))
		{
			jp.skipChildren();
		}
		else
		{
			// Nothing was consumed here; valueOf logs the name and skips the value.
			return false;
		}
		return true;
	}

	/**
	 * Writes only the fields: the caller must write the enclosing start and end of the object, as
	 * writeFields itself does around counts, sections and actions.
	 */
	public static void writeJson(JsonGenerator jg, ContainerInfo object) throws JsonGenerationException, IOException
	{

		writeFields(jg, object);
	}

	protected static void writeFields(JsonGenerator jg, ContainerInfo object) throws JsonGenerationException, IOException
	{
		JacksonUtil.writeStringField(jg, "id", object.id);
		JacksonUtil.writeBooleanField(jg, "favorite", object.favorite);
		JacksonUtil.writeBooleanField(jg, "offline", object.offline);
		JacksonUtil.writeStringField(jg, "type", object.type);
		JacksonUtil.writeStringField(jg, "action", object.action);
		JacksonUtil.writeStringField(jg, "mimetype", object.mimetype);
		JacksonUtil.writeNumberField(jg, "rcid", object.rcid);
		JacksonUtil.writeNumberField(jg, "parentContainerId", object.parentContainerId);
		JacksonUtil.writeBooleanField(jg, "canModify", object.canModify);
		JacksonUtil.writeBooleanField(jg, "canPrint", object.canPrint);
		JacksonUtil.writeBooleanField(jg, "canEdit", object.canEdit);
		JacksonUtil.writeStringField(jg, "lastModified", object.lastModified);
		JacksonUtil.writeStringField(jg, "labelTeritary", object.labelTeritary);
		JacksonUtil.writeStringField(jg, "size", object.size);
		JacksonUtil.writeStringField(jg, "labelSecondary", object.labelSecondary);
		JacksonUtil.writeNumberField(jg, "projectId", object.projectId);
		JacksonUtil.writeStringField(jg, "rootIconName", object.rootIconName);
		JacksonUtil.writeStringField(jg, "rootLabel", object.rootLabel);
		JacksonUtil.writeStringField(jg, "path", object.path);
		JacksonUtil.writeBooleanField(jg, "inlineSearchEnabled", object.inlineSearchEnabled);
		JacksonUtil.writeStringField(jg, "inlineSearchHint", object.inlineSearchHint);
		JacksonUtil.writeStringField(jg, "iconName", object.iconName);
		JacksonUtil.writeStringField(jg, "label", object.label);
		JacksonUtil.writeStringField(jg, "filedate", object.filedate);
		JacksonUtil.writeStringField(jg, "sorted", object.sorted);
		JacksonUtil.writeBooleanField(jg, "enableActions", object.enableActions);
		JacksonUtil.writeBooleanField(jg, "deleted", object.deleted);
		JacksonUtil.writeStringField(jg, "footerMessage", object.footerMessage);
		JacksonUtil.writeStringField(jg, "footerMessageDetail", object.footerMessageDetail);
		// Nested objects are written only when present, each wrapped in a field that is opened and
		// closed around the delegate's field output.
		if (object.counts != null)
		{
			jg.writeObjectFieldStart("counts");
			Counts.writeJson(jg, object.counts);
			jg.writeEndObject();
		}

		// The raw strings, not the parsed Integers, are written; an instance built with the long
		// constructor has no raw strings, only Integer colors.
		JacksonUtil.writeStringField(jg, "backgroundColor", object.backColor);
		JacksonUtil.writeStringField(jg, "separatorColor", object.sepColor);
		JacksonUtil.writeStringField(jg, "highlightColor", object.highColor);

		// Each item is written by DataItem.writeJson in list order; a null list writes no data
		// key, while an empty list writes an empty array.
		if (object.getData() != null)
		{
			jg.writeArrayFieldStart("data");
			for (DataItem item : object.getData())
			{
				DataItem.writeJson(jg, item);
			}
			jg.writeEndArray();
		}
		if (object.sections != null)
		{
			jg.writeObjectFieldStart("sections");
			Sections.writeJson(jg, object.sections);
			jg.writeEndObject();
		}
		if (object.actions != null)
		{
			jg.writeObjectFieldStart("actions");
			Action.writeJson(jg, object.actions);
			jg.writeEndObject();
		}
		// Because perms starts at 0x64, this writes unless perms was set to -1 or lower.
		if (object.perms > -1)
		{
			JacksonUtil.writeNumberField(jg, "perms", object.perms);
		}
		// Each option is written as a nested object named by its key, mirroring how parseField
		// reads the options map.
		if (object.searchOptions != null)
		{
			jg.writeObjectFieldStart("options");
			for (String key : object.searchOptions.keySet())
			{
				jg.writeObjectFieldStart(key);
				SearchOption.writeJson(jg, object.searchOptions.get(key));
				jg.writeEndObject();
			}
			jg.writeEndObject();
		}
	}

	/**
	 * Copies the server-facing fields from a newly parsed container. counts, sections,
	 * searchOptions, actions and data are taken by reference, not copied. Fields such as mimetype,
	 * canPrint, canEdit, offline, perms, size, the raw color strings and scrollPosition are not
	 * copied and keep this object's values.
	 */
	public final void setAllFields(ContainerInfo newContainerInfo)
	{
		this.id = newContainerInfo.getId();
		this.enableActions = newContainerInfo.getEnableActions();
		this.footerMessage = newContainerInfo.getFooterMessage();
		this.footerMessageDetail = newContainerInfo.getEmptyListMessageDetail();
		this.sections = newContainerInfo.getSections();
		this.setIconName(newContainerInfo.getIconName());
		this.label = newContainerInfo.getLabel();
		this.deleted = newContainerInfo.getDeleted();
		this.parentContainerId = newContainerInfo.getParentContainerId();
		this.path = newContainerInfo.getPath();
		this.rootLabel = newContainerInfo.getRootLabel();
		this.setFavorite(newContainerInfo.getFavorite());
		this.setType(newContainerInfo.getType());
		this.setAction(newContainerInfo.getAction());
		this.rcid = newContainerInfo.getRcid();
		this.setCanModify(newContainerInfo.canModify);
		this.counts = newContainerInfo.counts;
		this.searchOptions = newContainerInfo.searchOptions;
		this.actions = newContainerInfo.actions;
		this.backgroundColor = newContainerInfo.getBackgroundColor();
		this.separatorColor = newContainerInfo.getSeparatorColor();
		this.highlightColor = newContainerInfo.getHighlightColor();
		this.inlineSearchEnabled = newContainerInfo.getInlineSearchEnabled();
		this.inlineSearchHint = newContainerInfo.getInlineSearchHint();

		// The existing list is cleared in place, so anyone still holding the list returned earlier
		// by getData sees it emptied.
		if (this.data == null)
		{
			this.data = new CopyOnWriteArrayList<DataItem>();
		}
		else
		{
			this.data.clear();
		}

		// When the new container has data its list replaces this one; otherwise this object keeps
		// the empty list prepared above.
		if (newContainerInfo.getData() != null)
		{
			this.data = newContainerInfo.getData();
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setEnableActions(Boolean enableActions)
	{
		this.enableActions = enableActions;
	}

	public Boolean getEnableActions()
	{
		return enableActions;
	}

	public String getFooterMessage()
	{
		return footerMessage;
	}

	public void setFooterMessage(String emptyListMessage)
	{
		this.footerMessage = emptyListMessage;
	}

	public String getEmptyListMessageDetail()
	{
		return footerMessageDetail;
	}

	public void setEmptyListMessageDetail(String emptyListMessageDetail)
	{
		this.footerMessageDetail = emptyListMessageDetail;
	}

	public Counts getCounts()
	{
		return counts;
	}

	public void setCounts(Counts counts)
	{
		this.counts = counts;
	}

	/**
	 * Replaces the reference, so a list obtained earlier from getData is neither cleared nor
	 * updated afterwards.
	 */
	public void createEmptyDataList()
	{
		this.data = new CopyOnWriteArrayList<DataItem>();
	}

	/**
	 * Returns the live list, possibly null when no data key was parsed and no list was created.
	 */
	public List<DataItem> getData()
	{
		return data;
	}

	public void setSections(Sections sections)
	{
		this.sections = sections;
	}

	public Sections getSections()
	{
		return sections;
	}

	public void setBackgroundColor(Integer backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public Integer getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setHighlightColor(Integer highlightColor)
	{
		this.highlightColor = highlightColor;
	}

	public Integer getHighlightColor()
	{
		return highlightColor;
	}

	public void setSeparatorColor(Integer separatorColor)
	{
		this.separatorColor = separatorColor;
	}

	public Integer getSeparatorColor()
	{
		return separatorColor;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}

	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setParentContainerId(Long parentContainerId)
	{
		this.parentContainerId = parentContainerId;
	}

	public Long getParentContainerId()
	{
		return parentContainerId;
	}

	public final Boolean getFavorite()
	{
		return favorite;
	}

	public final void setFavorite(Boolean favorite)
	{
		this.favorite = favorite;
	}

	public final String getType()
	{
		return type;
	}

	public final void setType(String type)
	{
		this.type = type;
	}

	public final String getAction()
	{
		return action;
	}

	public final void setAction(String action)
	{
		this.action = action;
	}

	public final Boolean getCanModify()
	{
		return canModify;
	}

	public final void setCanModify(Boolean canModify)
	{
		this.canModify = canModify;
	}

	public final String getIconName()
	{
		return iconName;
	}

	public final void setIconName(String iconName)
	{
		this.iconName = iconName;
	}

	public Long getRcid()
	{
		return rcid;
	}

	public void setRcid(Long rcid)
	{
		this.rcid = rcid;
	}

	/**
	 * Client state: writeFields never writes it, parseField never sets it, and setAllFields leaves
	 * it untouched.
	 */
	public Integer getScrollPosition()
	{
		return scrollPosition;
	}

	public void setScrollPosition(Integer scrollPosition)
	{
		this.scrollPosition = scrollPosition;
	}

	public String getMimetype()
	{
		return mimetype;
	}

	public void setMimetype(String mimetype)
	{
		this.mimetype = mimetype;
	}

	public Boolean getCanPrint()
	{
		return canPrint;
	}

	public void setCanPrint(Boolean canPrint)
	{
		this.canPrint = canPrint;
	}

	public String getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(String lastModified)
	{
		this.lastModified = lastModified;
	}

	public String getLabelTeritary()
	{
		return labelTeritary;
	}

	public void setLabelTeritary(String labelTeritary)
	{
		this.labelTeritary = labelTeritary;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public String getLabelSecondary()
	{
		return labelSecondary;
	}

	public void setLabelSecondary(String labelSecondary)
	{
		this.labelSecondary = labelSecondary;
	}

	public Long getProjectId()
	{
		return projectId;
	}

	public void setProjectId(Long projectId)
	{
		this.projectId = projectId;
	}

	public Boolean getInlineSearchEnabled()
	{
		return inlineSearchEnabled;
	}

	public void setInlineSearchEnabled(Boolean inlineSearchEnabled)
	{
		this.inlineSearchEnabled = inlineSearchEnabled;
	}

	public String getInlineSearchHint()
	{
		return inlineSearchHint;
	}

	public void setInlineSearchHint(String inlineSearchHint)
	{
		this.inlineSearchHint = inlineSearchHint;
	}

	public Boolean getCanEdit()
	{
		return canEdit;
	}

	public void setCanEdit(Boolean canEdit)
	{
		this.canEdit = canEdit;
	}

	public String getRootIconName()
	{
		return rootIconName;
	}

	public void setRootIconName(String rootIconName)
	{
		this.rootIconName = rootIconName;
	}

	public String getRootLabel()
	{
		return rootLabel;
	}

	public void setRootLabel(String rootLabel)
	{
		this.rootLabel = rootLabel;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Returns the live map; it is null unless an options key was parsed or setAllFields copied one
	 * in.
	 */
	public LinkedHashMap<String, SearchOption> getSearchOptions()
	{
		return searchOptions;
	}

	public Action getActions()
	{
		return actions;
	}

	public String getFiledate()
	{
		return filedate;
	}

	public void setFiledate(String filedate)
	{
		this.filedate = filedate;
	}

	public String getSorted()
	{
		return sorted;
	}

	public void setSorted(String sorted)
	{
		this.sorted = sorted;
	}

	public int getPerms()
	{
		return perms;
	}

	public void setPerms(int perms)
	{
		this.perms = perms;
	}

	

}
