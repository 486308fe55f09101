/*
 * Models a team record, with id, name, email, username, full name and a validated flag, read from
 * and written to JSON through Jackson's streaming API. valueOf and writeJson use the same keys,
 * with the flag stored under "isValidated", so an object written by writeJson reads back through
 * valueOf. The public constructor leaves validated false, and so does valueOf when the key is
 * absent.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class Team {
	
	private static final String TAG = "Team";
	
	private String id;
	private String name;
	private String email;
	private String username;
	private String fullname;
	private boolean validated;
	
	protected Team(){}
	public Team (String id, String name, String email, String username, String fullname){
		this.id = id;
		this.name = name;
		this.email = email;
		this.username = username;
		this.fullname = fullname;
	}
	
	/**
	 * The parser must sit on the object's START_OBJECT and finishes on its END_OBJECT. Unknown
	 * keys are logged, and their values are skipped.
	 */
	public static Team valueOf(JsonParser jp) throws JsonParseException, IOException{
		Team team = new Team();
		String fieldName = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			jp.nextToken();
			if("id".equals(fieldName)){
				team.id = jp.getText();
			} else if("name".equals(fieldName)){
				team.name = jp.getText();
			}else if("email".equals(fieldName)){
				team.email = jp.getText();
			}else if("username".equals(fieldName)){
				team.username = jp.getText();
			}else if("fullname".equals(fieldName)){
				team.fullname = jp.getText();
			}else if("isValidated".equals(fieldName)){
				// getBooleanValue accepts only a true or false token. Any other value, such as
				// "yes" or 1, makes it throw JsonParseException, which propagates to the caller.
				team.validated = jp.getBooleanValue();
			} else {
				Log.e(TAG, "Unrecognized field '"+fieldName+"'!");
				jp.skipChildren();
			}
		}
		
		return team;
	}
	
	/**
	 * Writes fields only; the caller opens and closes the enclosing object.
	 */
	public static void writeJson(JsonGenerator jg, Team team) 
			throws JsonGenerationException, IOException{
		JacksonUtil.writeStringField(jg, "id", team.id);
		JacksonUtil.writeStringField(jg, "name", team.name);
		JacksonUtil.writeStringField(jg, "email", team.email);
		JacksonUtil.writeStringField(jg, "username", team.username);
		JacksonUtil.writeStringField(jg, "fullname", team.fullname);
		JacksonUtil.writeBooleanField(jg, "isValidated", (team.validated));
	}
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public boolean isValidated() {
		return validated;
	}
	public void setValidated(boolean isValidated) {
		this.validated = isValidated;
	}
	
	
}
