/*
 * Maps a user's team, username and id to and from JSON using Jackson's streaming API. The id is
 * stored under the lowercase key "userid", which both valueOf and writeJson use. Missing keys
 * leave fields null, and unknown keys are logged and skipped.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class User {

	private static final String TAG = "User";
	
	private String team;
	private String username;
	private String userId;
	
	protected User(){}
	
	/**
	 * The parser must be on the object's START_OBJECT. Every value is read with getText, so a
	 * numeric userid such as 42 arrives as the string "42".
	 */
	public static User valueOf(JsonParser jp) throws JsonParseException, IOException{
		User user = new User();
		String fieldName = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			jp.nextToken();
			if("team".equals(fieldName)){
				user.team = jp.getText();
			} else if("username".equals(fieldName)){
				user.username = jp.getText();
			} else if("userid".equals(fieldName)){
				user.userId = jp.getText();
			} else {
				Log.e(TAG, "Unrecognized field '"+fieldName+"'!");
				jp.skipChildren();
			}
		}
		
		return user;
	}
	
	/**
	 * Writes fields only; the caller opens and closes the enclosing object.
	 */
	public static void writeJson(JsonGenerator jg, User user) throws JsonGenerationException, IOException{
		JacksonUtil.writeStringField(jg, "team", user.team);
		JacksonUtil.writeStringField(jg, "username", user.username);
		JacksonUtil.writeStringField(jg, "userid",user.userId);
	}
	
	public String getTeam() {
		return team;
	}
	public void setTeam(String team) {
		this.team = team;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
}
