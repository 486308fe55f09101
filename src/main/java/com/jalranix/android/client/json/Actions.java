/*
 * Groups the action definitions from a server result by where they appear: block actions, discrete
 * actions (an email action and a labelled set of link actions) and grid actions. parseActions
 * reads each section from an org.json object and builds each entry with ActionDefinition.valueOf.
 * Block, email and grid entries are stored both in their category list and in the ArrayList this
 * class extends, so iterating the object yields them in parse order; link actions are kept only in
 * their own list. writeJSON writes the non-empty category lists as fields into an object the
 * caller has already opened.
 */
package com.jalranix.android.client.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Actions extends ArrayList<ActionDefinition>{
    
    private static final long serialVersionUID = 947996400352992223L;

    /**
     * Link actions are kept only here, never in the inherited list; linkActionsLabel is the
     * heading read alongside them.
     */
    private List<ActionDefinition> linkAction;
    private String linkActionsLabel;
    private List<ActionDefinition> diskretekAction;
    private List<ActionDefinition> blockAction;
    private List<ActionDefinition> gridActions;
    
    
    public List<ActionDefinition> getLinkAction() {
        return linkAction;
    }
    
    public void setLinkAction(List<ActionDefinition> linkAction) {
        this.linkAction = linkAction;
    }
    
    public String getLinkActionsLabel() {
        return linkActionsLabel;
    }

    public void setLinkActionsLabel(String linkActionsLabel) {
        this.linkActionsLabel = linkActionsLabel;
    }
    
    /**
     * The add methods create their list on first use, so they work whether or not the matching
     * init or set call came first.
     */
    public void addLinkAction(ActionDefinition act) {
        if (linkAction == null) {
            this.linkAction = new ArrayList<ActionDefinition>();
        }
        this.linkAction.add(act);
    }

    public List<ActionDefinition> getDiskretekAction() {
        return diskretekAction;
    }

    /**
     * The init methods replace any existing list with an empty one sized for the expected count;
     * calling one after adds drops those entries.
     */
    public void initDiskretekActions(int size) {
        diskretekAction = new ArrayList<ActionDefinition>(size);
    }
    
    public void addDiskretekAction(ActionDefinition act) {
        if (diskretekAction == null) {
            this.diskretekAction = new ArrayList<ActionDefinition>();
        }
        this.diskretekAction.add(act);
    }


    public List<ActionDefinition> getBlockAction() {
        return blockAction;
    }

    public void initBlockActions(int size) {
        blockAction = new ArrayList<ActionDefinition>(size);
    }
    
    public void addBlockAction(ActionDefinition act) {
        if (blockAction == null) {
            this.blockAction = new ArrayList<ActionDefinition>();
        }
        this.blockAction.add(act);
    }
    
    public void addGridkAction(ActionDefinition act) {
        if ( gridActions == null ) {
            this.gridActions = new ArrayList<ActionDefinition>();
        }
        this.gridActions.add(act);
    }
    
    public List<ActionDefinition> getGridkActions() {
        return gridActions;
    }

    public void initGridkActions(int size) {
        gridActions = new ArrayList<ActionDefinition>(size);
    }
    
    /**
     * Throws JSONException when a section has the wrong type (for example "blockActions" not being
     * an array) or when "link" lacks its label or actions; a single malformed action does not
     * throw, because valueOf returns null for it.
     */
    public static Actions parseActions(JSONObject result) throws JSONException{
        Actions actions = new Actions();
        ActionDefinition action;
        
        if (result.has("blockActions")) {
            JSONArray blockActions = result.getJSONArray("blockActions");
            // An empty array leaves the category list null rather than empty.
            if (blockActions.length() > 0) {
                actions.initBlockActions(blockActions.length());
                for (int b = 0; b < blockActions.length(); b++){
                    // JSONArray.get returns Object, so an element that is not a JSON object fails
                    // the cast with ClassCastException.
                    action = ActionDefinition.valueOf((JSONObject) blockActions.get(b));
                    if (action != null) {
                        // Each block action goes into both the inherited list and blockAction;
                        // nulls are skipped in both, keeping the two in step.
                        actions.add(action);
                        actions.addBlockAction(action);
                    }
                }
            }

        }
        
        if (result.has("discreteActions")) {
            JSONObject discreteActions = result.getJSONObject("discreteActions");
            if (discreteActions.has("email")) {
                JSONObject emailAction = discreteActions.getJSONObject("email");
                // The email action is added to the list and to diskretekAction. A failed parse
                // adds a null element to the list here.
                ActionDefinition email = ActionDefinition.valueOf(emailAction);
                actions.initDiskretekActions(1);
                actions.add(email);
                if (email != null) {
                    actions.addDiskretekAction(email);
                }
            }
            if (discreteActions.has("link")) {
                JSONObject linkObj = discreteActions.getJSONObject("link");
                actions.setLinkActionsLabel(linkObj.getString("label"));
                JSONArray linkActions = linkObj.getJSONArray("actions");
                if (linkActions.length() > 0) {
                    // A fresh list replaces any earlier one before the loop fills it; these link
                    // actions never reach the inherited list.
                    actions.setLinkAction(new ArrayList<ActionDefinition>(linkActions.length()));
                    for (int l = 0; l<linkActions.length();l++) {
                        action = ActionDefinition.valueOf(linkActions.getJSONObject(l));
                        if (action != null) {
                            actions.addLinkAction(action);
                        }
                    }
                }
            }
        }
        
        if (result.has("gridActions")) {
            JSONArray gridActions = result.getJSONArray("gridActions");
            if (gridActions.length() > 0) {
                actions.initGridkActions(gridActions.length());
                for (int a = 0; a < gridActions.length(); a++){
                    action = ActionDefinition.valueOf((JSONObject) gridActions.get(a));
                    if (action != null) {
                        // Grid actions come after block and email actions in the inherited list,
                        // so its order is block, email, grid.
                        actions.add(action);
                        actions.addGridkAction(action);
                    }
                }
            }
        }   
        return actions;
    }
    
    public static void writeJSON(JsonGenerator jg, Actions actions) throws JsonGenerationException, IOException
    {
        // Each section is written only when its list is non-null and non-empty, in the order grid,
        // discrete, block, which differs from the parse order.
        if (actions.gridActions != null && !actions.gridActions.isEmpty()) {
            jg.writeArrayFieldStart("gridActions");
            for (ActionDefinition g_action : actions.gridActions){
                ActionDefinition.writeJSON(jg, g_action);
            }
            jg.writeEndArray();
        }
        if (actions.diskretekAction != null && !actions.diskretekAction.isEmpty()) {
            // Each discrete action is written under "email"; link actions go in a "link" object.
            jg.writeObjectFieldStart("discreteActions");
            for (ActionDefinition d_action : actions.diskretekAction){
                jg.writeFieldName("email");
                ActionDefinition.writeJSON(jg, d_action);
            }           
            // Link actions are written only inside discreteActions, so with no email action the
            // link section is not written even when link actions exist.
            if (actions.linkAction != null && !actions.linkAction.isEmpty()) {
                jg.writeObjectFieldStart("link");
                jg.writeStringField("label", actions.linkActionsLabel);
                jg.writeArrayFieldStart("actions");
                for (ActionDefinition l_action : actions.linkAction){
                    ActionDefinition.writeJSON(jg, l_action);
                }
                jg.writeEndArray();
                jg.writeEndObject();
            }
            jg.writeEndObject();
        }
        
        if (actions.blockAction != null && !actions.blockAction.isEmpty()) {
            jg.writeArrayFieldStart("blockActions");
            for (ActionDefinition b_action : actions.blockAction){
                ActionDefinition.writeJSON(jg, b_action);
            }
            jg.writeEndArray();
        }
    }

}
