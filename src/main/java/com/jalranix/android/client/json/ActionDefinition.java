/*
 * Models one action definition parsed from an org.json JSONObject and written out with a Jackson
 * generator. An action takes one of two shapes. An upload action is chosen when the object has a
 * "source" key and carries source, upload URL, rcid, file names, folder id, size and a unique
 * flag. A link action carries a web URL, the JSON key it came from, optional download and JSON
 * URLs, and query parameters taken from the web URL. valueOf picks the shape and the matching
 * constructor, and writeJSON tests for a non-null source to write the same shape back.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.jalranix.android.util.Util;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionDefinition {

	private static final String TAG = "ActionDefinition";

	private String label;
	private String type;
	private String id;
	private String webUrl;
	private String downloadUrl;
	/**
	 * Records which input key ("webURL", "address" or "copyText") supplied webUrl, so writeJSON
	 * can write the value back under that same key; null when none of them was present.
	 */
	private String webUrlType;
	private String jsonUrl;
	
	private String source;
    private String uploadUrl;
    private String rcid;
    private String filename;
    private String filenameMovie;
    private String filenameImage;
    private String folderId;
    private String size;
    private Boolean unique;
    
    
    /**
     * Query parameters taken from webUrl by Util.getUrlParams; only set on the link-action path.
     */
    private HashMap<String,String> urlParams;
    
    /**
     * Returns null instead of throwing when a required key is missing or has the wrong type; the
     * JSONException message and the whole object are logged.
     */
    public static ActionDefinition valueOf(JSONObject arg) {
		
		String label = null;
		String type = null;
		String id = null;

		String source = null;
		String uploadUrl = null;
		String rcid = null;
		String filename = null;
		String filenameMovie = null;
		String filenameImage = null;
		String folderId = null;
		String size = null;
		Boolean unique = null;
		
		String webUrl = null;
		String webUrlType = null;
		String downloadUrl = null;
		String jsonUrl = null;
		
		HashMap<String,String> urlParams = null;
		
		try {
			// label and type are required in both shapes: getString throws when either is absent,
			// which leads to the null return below.
			label = arg.getString("label");
			type = arg.getString("type");
			// id is optional and stays null when absent.
			id = arg.optString("id",null);
			
			// The presence of "source" alone picks the upload shape, and then every upload key,
			// including the boolean "unique", is required; one missing key makes the whole result
			// null.
			if ( arg.has("source") ) {
				source = arg.getString("source");
				uploadUrl = arg.getString("uploadURL");
				rcid = arg.getString("rcid");
				filename = arg.getString("filename");
				filenameMovie = arg.getString("filename-movie");
				filenameImage = arg.getString("filename-image");
				folderId = arg.getString("folder-id");
				size = arg.getString("size");
				unique = arg.getBoolean("unique");
			} else {
				// Only the first key found, in the order webURL, address, copyText, is used; for
				// example, an object with both "address" and "copyText" gets webUrlType "address",
				// and its copyText value is not kept.
				if ( arg.has("webURL") ) {
					webUrl = arg.getString("webURL");
					webUrlType = "webURL";
				} else if ( arg.has("address") ) {
					webUrl = arg.getString("address");
					webUrlType = "address";
				} else if ( arg.has("copyText") ) {
					webUrl = arg.getString("copyText");
					webUrlType = "copyText";
				}
				if ( arg.has("jsonURL") ) {
					jsonUrl = arg.getString("jsonURL");
				}
				if ( arg.has("downloadURL") ) {
					downloadUrl = arg.getString("downloadURL");
				}
				// Runs even when none of the three URL keys was present, so webUrl may be null
				// here.
				urlParams = Util.getUrlParams(webUrl);
			}
			
			
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON action definition object. " + e.getMessage());
			Log.e(TAG, arg.toString());
			return null;
		}
		
		ActionDefinition action;

		// source is non-null only when the upload branch finished, so this repeats the branch
		// choice made above.
		if ( source != null ) {
			action = new ActionDefinition(label,type,id,source,uploadUrl,rcid,filename,filenameMovie,filenameImage,folderId,size,unique);
		} else {
			action = new ActionDefinition(label,type,id,webUrl,downloadUrl,webUrlType,urlParams,jsonUrl);
		}
		return action;
	}

 
	/**
	 * Constructor for a link action.
	 * @param label
	 * @param type
	 * @param id
	 * @param webUrl
	 * @param downloadUrl
	 * @param webUrlType
	 * @param urlParams
	 * @param jsonUrl
	 */
	public ActionDefinition(String label, String type, String id, String webUrl, String downloadUrl, String webUrlType, HashMap<String,String> urlParams, String jsonUrl){
		this.label = label;
		this.type = type;
		this.id = id;
		this.webUrl = webUrl;
		this.downloadUrl = downloadUrl;
		this.webUrlType = webUrlType;
		this.jsonUrl = jsonUrl;
		setUrlParams(urlParams);
		// For a link action, rcid comes from the "rid" entry of urlParams when present, rather
		// than from a key of its own.
		if ( urlParams != null && urlParams.containsKey("rid") ) {
			this.rcid = urlParams.get("rid");
		}
	}
	
	/**
	 * Constructor for an upload action.
	 * @param label
	 * @param type
	 * @param id
	 * @param source
	 * @param uploadUrl
	 * @param rcid
	 * @param filename
	 * @param filenameMovie
	 * @param filenameImage
	 * @param folderId
	 * @param size
	 * @param unique
	 */
	
	public ActionDefinition(String label, String type, String id, String source, String uploadUrl, String rcid, String filename, String filenameMovie, String filenameImage, String folderId, String size, Boolean unique ){
		this.label = label;
		this.type = type;
		this.id = id;
		this.source = source;
		this.uploadUrl = uploadUrl;
		this.rcid = rcid;
		this.filename = filename;
		this.filenameMovie = filenameMovie;
		this.filenameImage = filenameImage;
		this.folderId = folderId;
		this.size = size;
		this.unique = unique;
	}
	// static methods /////////////////////////////////////////////////////////////////////////////

	public static void writeJSON(JsonGenerator jg, ActionDefinition ad) throws JsonGenerationException, IOException
	{
	   // Writes a complete object, start and end included.
	   jg.writeStartObject();
	   JacksonUtil.writeStringField(jg, "label", ad.label);
	   JacksonUtil.writeStringField(jg, "type", ad.type);
	   JacksonUtil.writeStringField(jg, "id", ad.id);
	   
       // Same shape test as valueOf: a non-null source writes the upload keys and nothing from the
       // link shape.
       if ( ad.source != null ){
           JacksonUtil.writeStringField(jg, "source", ad.source);
           JacksonUtil.writeStringField(jg, "uploadURL", ad.uploadUrl);
           JacksonUtil.writeStringField(jg, "rcid", ad.rcid);
           JacksonUtil.writeStringField(jg, "filename", ad.filename);
           JacksonUtil.writeStringField(jg, "filename-movie", ad.filenameMovie);
           JacksonUtil.writeStringField(jg, "filename-image", ad.filenameImage);
           JacksonUtil.writeStringField(jg, "folder-id", ad.folderId);
           JacksonUtil.writeStringField(jg, "size", ad.size);
           JacksonUtil.writeBooleanField(jg, "unique", ad.unique);
       } else {
           // webUrl is written under the key recorded in webUrlType; when that is null, no URL key
           // is written at all, even if webUrl is set.
           if ( "webURL".equals(ad.webUrlType) ) {
               JacksonUtil.writeStringField(jg, "webURL", ad.webUrl);
           } else if ( "copyText".equals(ad.webUrlType) ) {
               JacksonUtil.writeStringField(jg, "copyText", ad.webUrl);
           } else if ( "address".equals(ad.webUrlType) ) {
               JacksonUtil.writeStringField(jg, "address", ad.webUrl);
           } 
           // downloadURL and jsonURL are written only when set, matching how valueOf reads them as
           // optional.
           if ( ad.downloadUrl != null) {
               JacksonUtil.writeStringField(jg, "downloadURL", ad.downloadUrl);
           }
           if ( ad.jsonUrl != null) {
               JacksonUtil.writeStringField(jg, "jsonURL", ad.jsonUrl);
           }
       }
	   jg.writeEndObject();
	}

	
	// getters & setters /////////////////////////////////////////////////////////////////////////
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getWebUrl() {  return webUrl; }
    public void setWebUrl(String webUrl) {  this.webUrl = webUrl; }
    public void setDownloadUrl(String downloadUrl) {  this.downloadUrl = downloadUrl; }
    public String getDownloadUrl (){ return this.downloadUrl; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getUploadUrl() { return uploadUrl; }
    public void setUploadUrl(String uploadUrl) { this.uploadUrl = uploadUrl; }
    public String getRcid() { return rcid; }
    public void setRcid(String rcid) {  this.rcid = rcid; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename;}
    public String getFilenameMovie() { return filenameMovie; }
    public void setFilenameMovie(String filenameMovie) { this.filenameMovie = filenameMovie; }
    public String getFilenameImage() { return filenameImage; }
    public void setFilenameImage(String filenameImage) { this.filenameImage = filenameImage; }
    public String getFolderId() { return folderId; }
    public void setFolderId(String folderId) { this.folderId = folderId; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public Boolean getUnique() { return unique; }
    public void setUnique(Boolean unique) { this.unique = unique; }
    
    public void setUrlParams(HashMap<String,String> urlParams){ this.urlParams = urlParams; }
    public HashMap<String,String> getUrlParams(){ return this.urlParams; }
    public String getId() { return this.id; }
    public String getJsonUrl() { return this.jsonUrl; }
    public void setId(String id) { this.id = id; }   
    /**
     * String conversion shows only the label.
     */
    @Override
    public String toString() { return this.label; }
    
}
