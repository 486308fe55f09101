/*
 * Holds a simple action (label, type, id and web URL) read from a Jackson streaming parser and
 * written back through JacksonUtil. valueOf expects the caller to have already read the object's
 * START_OBJECT token and consumes fields up to the matching END_OBJECT. writeJson emits only the
 * four fields, so the caller opens and closes the surrounding object.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class Action
{
    private static final String TAG = "Action";

    private String label;
    private String type;
    private String id;
    private String webUrl;

    /**
     * Protected, so instances come from valueOf or from subclasses.
     */
    protected Action()
    {
    }

    // static methods /////////////////////////////////////////////////////////////////////////////

    public static Action valueOf(JsonParser jp) throws JsonParseException, IOException
    {
        String fieldName;
        Action action = new Action();

        // Each pass reads a field-name token and then its value; the loop ends at the END_OBJECT
        // that closes this object.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();

            // Advances from the field name to its value, so getText below returns the value rather
            // than the name.
            jp.nextToken();
            if ("label".equals(fieldName)) {
                action.label = jp.getText();
            } else if ("type".equals(fieldName)) {
                action.type = jp.getText();
            } else if ("id".equals(fieldName)) {
                action.id = jp.getText();
            } else if ("webURL".equals(fieldName)) {
                action.webUrl = jp.getText();
            } else {
                // Unknown fields are logged and otherwise ignored; the action keeps null for
                // anything not read.
                Log.e(TAG, "Unrecognized field '" + fieldName + "'!");
            }
        }

        return action;
    }

    /**
     * Writes bare fields with no start or end object; the parameter named counts is the action
     * being written.
     */
    public static void writeJson(JsonGenerator jg, Action counts) throws JsonGenerationException, IOException
    {
        JacksonUtil.writeStringField(jg, "label", counts.label);
        JacksonUtil.writeStringField(jg, "type", counts.type);
        JacksonUtil.writeStringField(jg, "id", counts.id);
        JacksonUtil.writeStringField(jg, "webURL", counts.webUrl);
    }

    // instance methods ///////////////////////////////////////////////////////////////////////////

    public final String getLabel()
    {
        return label;
    }

    public final String getType()
    {
        return type;
    }

    public final String getId()
    {
        return id;
    }

    public final String getWebUrl()
    {
        return webUrl;
    }

}
