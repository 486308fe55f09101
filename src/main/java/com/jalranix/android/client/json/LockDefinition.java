/*
 * Holds a lock record of seven values: fullname, userid, createtime, expiretime and the locked,
 * lockedByMe and hardlock flags. It converts the record to and from JSON. valueOf(JsonParser)
 * streams all seven keys from an open object, valueOf(JSONObject) copies only lockedByMe, fullname
 * and createtime, and writeJSON emits only lockedByMe and createtime. Anything a source lacks
 * keeps its default, false for flags and null for strings, so the three paths do not carry the
 * same data.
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

public class LockDefinition {
	
    /**
     * Log tag for unrecognized fields; it is public and not final, so other code may reassign it.
     */
    public static String TAG = LockDefinition.class.getCanonicalName();

    private String fullname;
    private boolean locked;
    private boolean lockedByMe;
    private String createtime;
    private String userid;
    private String expiretime;
    private boolean hardlock;
    
    /**
     * Arguments run fullname, locked, lockedByMe, userid, createtime, expiretime, hardlock, which
     * differs from the field order, so callers pass userid before createtime.
     */
    public LockDefinition(String fullname, boolean locked, boolean lockedByMe, String userid, String createtime, String expiretime, boolean hardlock) {
        this.fullname = fullname;
        this.locked = locked;
        this.createtime = createtime;
        this.expiretime = expiretime;
        this.hardlock = hardlock;
        this.userid = userid;
        this.lockedByMe = lockedByMe;
    }

    /**
     * Leaves every flag false and every string null; both valueOf methods start here and set only
     * the keys they find.
     */
    public LockDefinition() {
      
    }

    /**
     * Expects the parser on the START_OBJECT of the lock object and leaves it on the matching
     * END_OBJECT. Each pass moves to a field name, then to its value, and dispatches on the name.
     */
    public static LockDefinition valueOf(JsonParser jp) throws JsonParseException, IOException {
        LockDefinition lockDefinition = new LockDefinition();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            jp.nextToken();
            if (JsonApiConstants.LOCKEDBYME.equals(field)) {
                // getBooleanValue throws JsonParseException unless the value token is a JSON true
                // or false; a quoted "true" string fails.
                lockDefinition.setLockedByMe(jp.getBooleanValue());
            } else if (JsonApiConstants.CREATETIME.equals(field)) {
                lockDefinition.setCreatetime(jp.getText());
            } else if (JsonApiConstants.FULLNAME.equals(field)) {
                lockDefinition.setFullname(jp.getText());
            } else if (JsonApiConstants.USER_ID.equals(field)) {
                lockDefinition.setUserid(jp.getText());
            } else if (JsonApiConstants.EXPIRETIME.equals(field)) {
                lockDefinition.setExpiretime(jp.getText());
            } else if (JsonApiConstants.HARD_LOCK.equals(field)) {
                lockDefinition.setHardlock(jp.getBooleanValue());
            } else if (JsonApiConstants.LOCKED.equals(field)) {
                lockDefinition.setLocked(jp.getBooleanValue());
            } else {
                Log.e(TAG, "Unrecognized field '" + field + "'!");
                // Jumps past a nested object or array value so the loop resumes at the next field
                // name; for a scalar value it does nothing.
                jp.skipChildren();
            }

        }
        return lockDefinition;
    }

    /**
     * Reads only three keys; userid, expiretime, hardlock and locked stay at their defaults even
     * when o contains them.
     */
    public static LockDefinition valueOf(JSONObject o) throws JSONException {
        LockDefinition lockDefinition = new LockDefinition();

        if (o.has(JsonApiConstants.LOCKEDBYME)) lockDefinition.setLockedByMe(o.getBoolean(JsonApiConstants.LOCKEDBYME));
        if (o.has(JsonApiConstants.FULLNAME)) lockDefinition.setFullname(o.getString(JsonApiConstants.FULLNAME));
        if (o.has(JsonApiConstants.CREATETIME)) lockDefinition.setCreatetime(o.getString(JsonApiConstants.CREATETIME));
        return lockDefinition;
    }

    /**
     * Writes two fields without starting or ending an object, so the caller must open the
     * enclosing object before this call and close it after.
     */
    public static void writeJSON(JsonGenerator jg, LockDefinition lockDef) throws JsonGenerationException, IOException {
        JacksonUtil.writeBooleanField(jg, JsonApiConstants.LOCKEDBYME, lockDef.isLockedByMe());
        JacksonUtil.writeStringField(jg, JsonApiConstants.CREATETIME, lockDef.getCreatetime());
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLockedByMe() {
        return lockedByMe;
    }

    public void setLockedByMe(boolean lockedByMe) {
        this.lockedByMe = lockedByMe;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getExpiretime() {
        return expiretime;
    }

    public void setExpiretime(String expiretime) {
        this.expiretime = expiretime;
    }

    public boolean isHardlock() {
        return hardlock;
    }

    public void setHardlock(boolean hardlock) {
        this.hardlock = hardlock;
    }
}
