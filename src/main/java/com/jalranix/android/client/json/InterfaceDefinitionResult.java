/*
 * Reads an interface description (status, base URLs, tabs, capabilities, icons and user) from a
 * Jackson streaming parser into one object, and writes it back out under the same field names.
 * valueOf expects the parser to sit on the object's opening brace, because it advances to each
 * field name itself and hands the parser to the nested types' own valueOf methods with the parser
 * on the value. Icons are not kept on the instance: they are parsed into IconUtil's static state,
 * and writeJson emits whatever IconUtil holds when it runs, whichever object is being written.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jalranix.android.util.IconUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class InterfaceDefinitionResult {
    
    private static final String TAG = "InterfaceDefinitionResult";

    private Status status;
    private BaseUrls baseUrls;
    private LinkedHashMap<String, TabInfo> tabs;
    private Hashtable<String, String> capabilities;
    private User user;

    /**
     * Synchronized on the class, so only one parse runs at a time. The loop ends at the object's
     * END_OBJECT, or when no current name is available (for example when nextToken returns null at
     * end of input), which stops a truncated stream from looping forever.
     */
    public static synchronized InterfaceDefinitionResult valueOf(JsonParser jp) throws JsonParseException, NumberFormatException, IOException  {
        InterfaceDefinitionResult t = new InterfaceDefinitionResult();
        
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            if (fieldname == null) {
                break;
            }
            // Each nested valueOf starts from the value token, not the field name.
            jp.nextToken(); // move to field value
            if ("status".equals(fieldname)) {
                Status s = Status.valueOf(jp);
                t.status = s;
            } else if ("baseURLs".equals(fieldname)) {
                BaseUrls baseUrls = BaseUrls.valueOf(jp);
                t.baseUrls = baseUrls;
            } else if ("tabs".equals(fieldname)) {
                t.tabs = new LinkedHashMap<String, TabInfo>();
                // Each nextToken lands on the next tab's START_OBJECT, and the loop stops at the
                // array's END_ARRAY. Tabs are keyed by their id. A repeated id replaces the
                // earlier tab's value but keeps the earlier position in iteration order.
                while(jp.nextToken() != JsonToken.END_ARRAY) {
                    TabInfo ti = TabInfo.valueOf(jp);
                    t.tabs.put(ti.getId(), ti);
                }
            } else if ("capabilities".equals(fieldname)) {
                t.capabilities = new Hashtable<String, String> (); 
                // nextValue skips field-name tokens, so each pass sits on a value whose field name
                // is still the current name. For example, {"a":"1","b":"2"} stores a→"1" and
                // b→"2".
                while(jp.nextValue() != JsonToken.END_OBJECT) {
                    String capName = jp.getCurrentName();
                    String capValue = jp.getText();
                    t.capabilities.put(capName, capValue);
                }
            } else if ("icons".equals(fieldname)) {
                IconUtil.valueOf(jp);
            } else if ("user".equals(fieldname)) {
                t.user = User.valueOf(jp);
            }else {
                Log.e(TAG, "Unrecognized field '" + fieldname + "'!");
                // Skips the nested object or array of an unknown field so the loop resumes at the
                // next field name. For a scalar value it skips nothing.
                jp.skipChildren();
            }
        }
         
        
        return t;
    }
    
    /**
     * Writes only the fields. The caller must open and close the enclosing object. Null sections
     * are omitted, and each nested writer fills an object or array that this method opens and
     * closes.
     */
    public static void writeJson(JsonGenerator jg, InterfaceDefinitionResult idefResult) throws JsonGenerationException, IOException {
        if (idefResult.status != null) {
            jg.writeObjectFieldStart("status");
            Status.writeJson(jg, idefResult.status);
            jg.writeEndObject();
        }
        if (idefResult.baseUrls != null) {
            jg.writeObjectFieldStart("baseURLs");
            BaseUrls.writeJson(jg, idefResult.baseUrls);
            jg.writeEndObject();
        }
        if (idefResult.tabs != null) {
            jg.writeArrayFieldStart("tabs");
            // Tabs come out in the order they were inserted, which after a parse is their order in
            // the input array.
            for (String tabId : idefResult.tabs.keySet()) {
                jg.writeStartObject();
                TabInfo.writeJson(jg, idefResult.tabs.get(tabId));
                jg.writeEndObject();
            }
            jg.writeEndArray();
        }
        if (idefResult.capabilities != null) {
            jg.writeObjectFieldStart("capabilities");
            // Hashtable iteration order is unspecified, so the order of capability fields may
            // differ from the input.
            for (String c : idefResult.capabilities.keySet()) {
                JacksonUtil.writeStringField(jg, c, idefResult.capabilities.get(c));
            }
            jg.writeEndObject();
        }
        // The icons section is decided by IconUtil's shared map, not by idefResult.
        if (!IconUtil.getIconsMapper().isEmpty()) {
            jg.writeObjectFieldStart("icons");
            IconUtil.writeJson(jg);
            jg.writeEndObject();
        }
        if (idefResult.user != null) {
            jg.writeObjectFieldStart("user");
            User.writeJson(jg, idefResult.user);
            jg.writeEndObject();
        }
    }
    
    public Status getStatus() {
        return status;
    }
    
    public BaseUrls getBaseUrls() {
        return baseUrls;
    }
    
    public LinkedHashMap<String, TabInfo> getTabs() {
        return tabs;
    }
    
    /**
     * Returns null, rather than throwing, when no tabs field was parsed.
     */
    public TabInfo getTab(String tabId) {
        return (tabs != null) ? tabs.get(tabId) : null;
    }
    
    public void setCapabilities(Hashtable<String, String> capabilities) {
        this.capabilities = capabilities;
    }
    
    public Hashtable<String, String> getCapabilities() {
        return capabilities;
    }
    
    public void setUser(User user) {
        this.user = user;
    }
    
    public User getUser() {
        return user;
    }
    
}
