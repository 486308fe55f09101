/*
 * Parses a response holding an optional status and a JSON object of items keyed by id into an
 * ordered map of ItemDefinition. Any exception during parsing turns the whole result into null.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ItemDefinitionResult {
    
    private static final String ITEMS = "items";
    private static final String TAG = "ItemDefinitionResult";
    
    private Status status;
    private LinkedHashMap<String, ItemDefinition> items;
    
    
    public ItemDefinitionResult(Status status, LinkedHashMap<String, ItemDefinition> items) {
        this.status = status;
        this.items = items;
    }
    
    /**
     * objectProperty names the key that holds the items object, "items" by default. A missing
     * status or items key leaves that field null instead of failing.
     */
    public static ItemDefinitionResult valueOf(JSONObject json, String objectProperty) {
        ItemDefinitionResult result = null;
        
        try { 
            Status status = null;
            LinkedHashMap<String, ItemDefinition> items = null;
            if (json.has("status")) {
                status = Status.valueOf(json.getJSONObject("status"));
            }
            if (json.has(objectProperty)) {
                JSONObject containersObj = null;
                containersObj = json.getJSONObject(objectProperty);
                Iterator<String> it = containersObj.keys();
                // The map is presized to the item count. Entries follow the order that keys()
                // yields.
                items = new LinkedHashMap<String, ItemDefinition>(containersObj.length());
                String key;
                while (it.hasNext()) {
                    key = it.next();
                    // A value that is not an object makes the cast throw, and the catch below then
                    // drops the entire result. An item whose own parse returns null is skipped,
                    // and the rest are kept.
                    ItemDefinition info = ItemDefinition.valueOf((JSONObject)containersObj.get(key));
                    if (info != null) {
                        items.put(key, info);
                    }
                }
            }
            result = new ItemDefinitionResult(status, items);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON itemdefinitionresult object" + e.getMessage());
            Log.e(TAG, json.toString());
            result = null;
        }
        
        return result;                
    }
    
    public static ItemDefinitionResult valueOf(JSONObject json) {
        return valueOf(json, ITEMS);
    }
    
    public Status getStatus() {
        return status;
    }
    
    public void setStatus(Status status) {
        this.status = status;
    }

    public void setItems(LinkedHashMap<String, ItemDefinition> items) {
        this.items = items;
    }

    public LinkedHashMap<String, ItemDefinition> getItems() {
        return items;
    }
    
    /**
     * Requires items to be non-null. Items is null when the response had no items key.
     */
    public ItemDefinition getItemDefinition(String id) {
        return items.get(id);
    }
    
    
}
