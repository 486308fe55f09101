/*
 * Holds three optional integer counts (display, requested and total) read from either a Jackson
 * streaming parser or an org.json JSONObject and written back with a Jackson generator. Each count
 * stays null when its key is absent.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Counts
{
	private static final String TAG = "Counts";
	private Integer display;
	private Integer requested;
	private Integer total;

	protected Counts()
	{
	}

	public Counts(Integer display, Integer requested, Integer total)
	{
		this.display = display;
		this.requested = requested;
		this.total = total;
	}

	/**
	 * The parser must be on the counts object's START_OBJECT; the loop ends on the matching
	 * END_OBJECT, which is the position ContainerInfo.parseField expects after a nested value.
	 */
	public static Counts valueOf(JsonParser jp) throws JsonParseException, IOException
	{
		Counts result = new Counts();

		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldName = jp.getCurrentName();
			jp.nextToken(); // move to value token

			if ("display".equals(fieldName))
			{
				// getIntValue throws if the value token is not numeric, which aborts the whole
				// parse.
				result.display = jp.getIntValue();
			}
			else if ("requested".equals(fieldName))
			{
				result.requested = jp.getIntValue();
			}
			else if ("total".equals(fieldName))
			{
				result.total = jp.getIntValue();
			}
			else
			{
				// The value of an unknown key is only logged here, not skipped with skipChildren.
				Log.e(TAG, "Unrecognized field '" + fieldName + "'!");
			}
		}

		return result;
	}

	/**
	 * Writes only the three fields; the caller opens and closes the enclosing object.
	 */
	public static void writeJson(JsonGenerator jg, Counts object) throws JsonGenerationException, IOException
	{
		JacksonUtil.writeNumberField(jg, "display", object.display);
		JacksonUtil.writeNumberField(jg, "requested", object.requested);
		JacksonUtil.writeNumberField(jg, "total", object.total);
	}

	/**
	 * Reads only the keys that are present, so {"total":5} gives a Counts with display and
	 * requested null and total 5.
	 */
	public static Counts valueOf(JSONObject obj)
	{
		Counts result = null;
		try
		{
			Integer display = null;
			if (obj.has("display"))
			{
				display = obj.getInt("display");
			}
			Integer requested = null;
			if (obj.has("requested"))
			{
				requested = obj.getInt("requested");
			}

			Integer total = null;
			if (obj.has("total"))
			{
				total = obj.getInt("total");
			}
			result = new Counts(display, requested, total);
		}
		catch (JSONException e)
		{
			// Any JSONException, such as a value that getInt cannot convert, makes the method
			// return null rather than a partly filled Counts.
			e.printStackTrace();
			Log.e(TAG, "Error parsing JSON counts object " + e.getMessage());
		}
		return result;
	}

	public Integer getDisplay()
	{
		return display;
	}

	public void setDisplay(Integer display)
	{
		this.display = display;
	}

	public Integer getRequested()
	{
		return requested;
	}

	public void setRequested(Integer requested)
	{
		this.requested = requested;
	}

	public Integer getTotal()
	{
		return total;
	}

	public void setTotal(Integer total)
	{
		this.total = total;
	}
}
