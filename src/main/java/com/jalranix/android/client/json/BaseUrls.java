/*
 * Holds the base URLs for item, container, viewer-context, search, star, upload, print, lock and
 * unlock requests, read field by field from a Jackson streaming parser. For item, container,
 * viewercontext and search, valueOf removes a fixed query text such as "?itemid=" from the value.
 * writeJson emits bare fields, leaving the caller to open and close the object.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class BaseUrls
{
	private static final String TAG = "BaseUrls";

	private String item;
	private String container;
	private String viewerContext;
	private String search;
	private String starAdd;
	private String starRemove;
	private String upload;
	private String print;
	private String lock;
	private String unlock;

	public String getUnlock() {
		return unlock;
	}

	public void setUnlock(String unlock) {
		this.unlock = unlock;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	protected BaseUrls() {
	}

	// static methods /////////////////////////////////////////////////////////////////////////////

	public static BaseUrls valueOf(JsonParser jp) throws JsonParseException, IOException
	{
		String fieldName;
		BaseUrls baseurls = new BaseUrls();

		// The caller must have consumed the START_OBJECT; the loop ends at the matching
		// END_OBJECT.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();

			jp.nextToken();
			if ("item".equals(fieldName)) {
				baseurls.item = jp.getText().replace("?itemid=", "");
			} else if ("container".equals(fieldName)) {
				baseurls.container = jp.getText().replace("?containerid=", "");
			} else if ("viewercontext".equals(fieldName)) {
				baseurls.viewerContext = jp.getText().replace("?viewercontextid=", "");
			} else if ("search".equals(fieldName)) {
				baseurls.search = jp.getText().replace("?query=", "");
			} else if ("starAdd".equals(fieldName)) {
				baseurls.starAdd = jp.getText();
			} else if ("starRemove".equals(fieldName)) {
				baseurls.starRemove = jp.getText();
			} else if ("upload".equals(fieldName)) {
				baseurls.upload = jp.getText();
			} else if ("print".equals(fieldName)) {
				baseurls.print = jp.getText();
			} else if ("lock".equals(fieldName)) {
				baseurls.lock = jp.getText();
			} else if ("unlock".equals(fieldName)) {
				baseurls.unlock = jp.getText();
			} else {
				// skipChildren passes over a nested object or array value so the loop resumes at
				// the next field name; for a scalar value it does nothing.
				Log.e(TAG, "Unrecognized field '" + fieldName + "'!");
				jp.skipChildren();
			}
		}

		return baseurls;
	}

	public static void writeJson(JsonGenerator jg, BaseUrls counts)
			throws JsonGenerationException, IOException
	{
		// The stored values have already had their query text removed, so reading this output back
		// leaves them unchanged; lock and unlock are not written.
		JacksonUtil.writeStringField(jg, "item", counts.item);
		JacksonUtil.writeStringField(jg, "container", counts.container);
		JacksonUtil.writeStringField(jg, "viewercontext", counts.viewerContext);
		JacksonUtil.writeStringField(jg, "search", counts.search);
		JacksonUtil.writeStringField(jg, "starAdd", counts.starAdd);
		JacksonUtil.writeStringField(jg, "starRemove", counts.starRemove);
		JacksonUtil.writeStringField(jg, "upload", counts.upload);
		JacksonUtil.writeStringField(jg, "print", counts.print);
	}

	// instance methods ///////////////////////////////////////////////////////////////////////////

	public String getItem()
	{
		return item;
	}

	public String getContainer()
	{
		return container;
	}

	public String getViewerContext()
	{
		return viewerContext;
	}

	public String getSearch()
	{
		return search;
	}

	public String getStarAdd()
	{
		return starAdd;
	}

	public String getStarRemove()
	{
		return starRemove;
	}

	public String getUpload()
	{
		return upload;
	}

	public String getPrint()
	{
		return print;
	}

}
