/*
 * Holds the properties of one item parsed from an org.json object. valueOf reads each key
 * separately and then passes every value to the long constructor. That constructor also derives
 * rcid from the first action that carries a non-empty rcid. Absent keys become null for most
 * fields, an empty string for the fields read with optString, and false or 0 for locked and perms.
 * Builder makes minimal instances that carry only an id and lock state. Any JSONException makes
 * valueOf return null instead of throwing.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDefinition {
    private static final String TAG = "ItemDefinition";
    
    private String id;
    /**
     * Null when the JSON has no favorite key, which keeps "not sent" apart from false.
     */
    private Boolean favorite; // might not be set
    private String type;
    private String lastModified;
    private String labelTeritary;
    private String contentsUrl;
    private String size;
    private String labelSecondary;
    private String action;
    private String viewerContextId;
    private String viewerContextSelectId;
    private String iconName;
    private String label;
    private String downloadUrl;
    private List<ActionDefinition> actions;
    private String rootLabel;
    private String checksum;
    private String mimeType;
    private List<ActionDefinition> linkActions;
    private String linkActionsLabel;
    private Boolean canModify;
    private Long parentContainerId;
    private String pdfUrl;
    private String pdfConversionStatusUrl;
    private String path;
    /**
     * 0 when the perms key is absent or not numeric.
     */
    private int perms;
    
    /**
     * Never read from JSON directly. It is set by the constructor from the action list or through
     * setRcid.
     */
    private String rcid;

    /**
     * Builds instances with only an id and an optional lock definition. Every other field keeps
     * its default: null, false for isLocked, and 0 for perms.
     */
    public static class Builder {
        private String id;
        private LockDefinition lockDef;
        
        public Builder setId(String id) {
            this.id = id;
            return this;
        }
        
        /**
         * Creates the LockDefinition on the first call and reuses it on later calls. If this is
         * never called, the built item's lock definition stays null.
         */
        public Builder setLockByMe(boolean byMe) {
            if (this.lockDef == null) {
                this.lockDef = new LockDefinition();
            }
            this.lockDef.setLockedByMe(byMe);
            return this;
        }
        
        public ItemDefinition build() {
            return new ItemDefinition(this);
        }
    }
    
    /**
     * isLocked is not set here, so a built item reports false from isLocked() even when
     * setLockByMe was called.
     */
    private ItemDefinition(Builder builder) {
        this.setId(builder.id);
        this.setLockDefinition(builder.lockDef);
    }
    
    /**
     * The parameter order differs from the field order: checksum follows lastModified, and
     * mimetype follows actions. Callers such as valueOf must pass the arguments in exactly this
     * order, since most of them are Strings and a swap would still compile.
     */
    public ItemDefinition(String id,
                          Boolean favorite,
                          String type,
                          String lastModified,
                          String checksum,
                          String labelTeritary,
                          String contentsUrl,
                          String size,
                          String labelSecondary,
                          String action,
                          String viewerContextId,
                          String viewerContextSelectId,
                          String iconName,
                          String label,
                          String downloadUrl,
                          List<ActionDefinition> actions,
                          String mimetype,
                          List<ActionDefinition> linkActions,
                          String linkActionsLabel,
                          Long parentContainerId, 
                          String rootLabel, 
                          String path, 
                          Boolean canModify, 
                          String pdfUrl, 
                          String pdfConversionStatusUrl,
                          boolean locked,
                          LockDefinition lockDef,
                          int perms) {
        
        this.id = id;
        this.favorite = favorite;
        this.type = type;
        this.lastModified = lastModified;
        this.checksum = checksum;
        this.labelTeritary = labelTeritary;
        this.contentsUrl = contentsUrl;
        this.size = size;
        this.labelSecondary = labelSecondary;
        this.action = action;
        this.viewerContextId = viewerContextId;
        this.viewerContextSelectId = viewerContextSelectId;
        this.iconName = iconName;
        this.label = label;
        this.downloadUrl = downloadUrl;
        this.actions = actions;
        this.mimeType = mimetype;
        this.parentContainerId = parentContainerId;
        this.canModify = canModify;
        this.pdfUrl = pdfUrl;
        this.pdfConversionStatusUrl = pdfConversionStatusUrl;
        this.isLocked = locked;
        this.lockDefinition = lockDef;
        this.rootLabel = rootLabel;
        this.path = path;
        this.perms = perms;
        
        
        // rcid comes from the first action whose getRcid is neither null nor empty. For example,
        // actions with rcids "", "x", "y" give "x". When no action qualifies, or actions is null,
        // rcid stays null. Link actions are never searched.
        if (actions != null) {
            for (ActionDefinition adef : actions) {
                if (adef.getRcid() != null && (!"".equals(adef.getRcid()))) {
                    this.rcid = adef.getRcid();
                    break;
                }
            }
        }
        
        this.linkActions = linkActions;
        this.linkActionsLabel = linkActionsLabel;
        
    }
    
    public static ItemDefinition valueOf(JSONObject json) {
        ItemDefinition d = null;
        try {
            // id is required. If it is missing, getString throws and the whole item becomes null.
            String id = json.getString("id");
            
            Boolean favorite = json.has("favorite") ? json.getBoolean("favorite") : null; 
                    
            // optString returns an empty string when the key is absent. type, iconName, label,
            // rootLabel and path therefore default to "", unlike the has-checked fields, which
            // default to null.
            String type = json.optString("type");
            
            String lastModified = json.has("lastModified") ? json.getString("lastModified") : null;
            String checksum = json.has("checksum") ? json.getString("checksum") : null;
            String labelTeritary = json.has("labelTeritary") ? json.getString("labelTeritary") : null;
            String contentsUrl = json.has("contentsURL") ? json.getString("contentsURL") : null;
            String size = json.has("size") ? json.getString("size") : null;
            String labelSecondary = json.has("labelSecondary") ? json.getString("labelSecondary") : null;
            String action = json.has("action") ? json.getString("action") : null;
            String viewerContextId = json.has("viewerContextId") ? json.getString("viewerContextId") : null;
            String viewerContextSelectId = json.has("viewerContextSelectId") ? json.getString("viewerContextSelectId") : null;
            String iconName = json.optString("iconName");
            String label = json.optString("label");
            String downloadUrl = json.has("downloadURL") ? json.getString("downloadURL") : null;
            String mimetype = json.has("mimetype") ? json.getString("mimetype") : null;
            
            // Autoboxed to Long only when present, otherwise null.
            Long parentContainerId = json.has("parentContainerId") ? json.getLong("parentContainerId") : null;
            
            Boolean canModify = json.has("canModify") ? json.getBoolean("canModify") : null;
            
            // The null fallback makes an absent pdfURL null rather than "".
            String pdfUrl = json.optString("pdfURL", null);
            
            String pdfConversionSatusUrl = json.optString("pdfConversionStatusURL", null);
            
            String rootLabel = json.optString("rootLabel");
            
            String path = json.optString("path");
            
            boolean locked = json.has("locked") ? json.getBoolean("locked") : false;
            
            int perms = json.optInt("perms");
            
            // The nested lock object is parsed only when present, so lockDef is null otherwise.
            LockDefinition lockDef = json.has("lock") ? LockDefinition.valueOf(json.getJSONObject("lock")) : null;
            
            // Actions are parsed from the whole item object, not from a single key. The resulting
            // Actions value is passed directly as the action list, and its link actions and their
            // label are taken from it as well.
            Actions actions = Actions.parseActions(json);
            
            List<ActionDefinition> linkActions = actions.getLinkAction();
            String linkActionsLabel = actions.getLinkActionsLabel();
            
            d = new ItemDefinition(id, favorite, type, lastModified, checksum, labelTeritary, contentsUrl, size, labelSecondary, action, 
                                   viewerContextId, viewerContextSelectId, iconName, label, downloadUrl, actions, mimetype, linkActions, linkActionsLabel,
                                   parentContainerId, rootLabel, path, canModify, pdfUrl, pdfConversionSatusUrl, locked, lockDef, perms);
            
        } catch (JSONException e) {
            // Logs both the message and the full offending object. d stays null, so the method
            // returns null.
            Log.e(TAG, "Error parsing JSON viewer context object. " + e.getMessage());
            Log.e(TAG, json.toString());
        }
        // A null return always means that parsing threw. There is no partial result.
        if (d == null) {
            Log.e(TAG, "Response is null");
        }
        
        return d;
    }
    
    public static void writeJSON(ItemDefinition idemDefinition, JsonGenerator jg) {
        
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

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getRootLabel() {
        return rootLabel;
    }

    private void setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
    }
    
    public void setActions(List<ActionDefinition> actions) {
        this.actions = actions;
    }

    public List<ActionDefinition> getActions() {
        return actions;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }
    
    public String getRcid() {
        return rcid;
    }

    public void setRcid(String rcid) {
        this.rcid = rcid;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public List<ActionDefinition> getLinkActions() {
        return linkActions;
    }

    public void setLinkActions(List<ActionDefinition> linkActions) {
        this.linkActions = linkActions;
    }

    public String getLinkActionsLabel() {
        return linkActionsLabel;
    }

    public void setLinkActionsLabel(String linkActionsLabel) {
        this.linkActionsLabel = linkActionsLabel;
    }

    public void setCanModify(Boolean canModify) {
        this.canModify = canModify;
    }

    public Boolean getCanModify() {
        return canModify;
    }

    public void setParentContainerId(Long parentContainerId) {
        this.parentContainerId = parentContainerId;
    }

    public Long getParentContainerId() {
        return parentContainerId;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getPdfConversionStatusUrl() {
        return pdfConversionStatusUrl;
    }

    public void setPdfConversionStatusUrl(String pdfConversionStatusUrl) {
        this.pdfConversionStatusUrl = pdfConversionStatusUrl;
    }

    /**
     * Kept independently of lockDefinition. The two are set separately and are not reconciled.
     */
    private boolean isLocked;

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    /**
     * Null unless a lock object was parsed, or a lock was set through the Builder or the setter.
     */
    private LockDefinition lockDefinition;

    public LockDefinition getLockDefinition() {
        return lockDefinition;
    }

    public void setLockDefinition(LockDefinition ld) {
        this.lockDefinition = ld;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPerms() {
        return perms;
    }

    public void setPerms(int perms) {
        this.perms = perms;
    }

}
