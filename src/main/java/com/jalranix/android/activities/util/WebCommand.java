/*
 * Holds one web command, with a name, a command string and a display name. The command string may
 * carry colon suffixes such as ":selected" or a trailing number. create builds instances, and the
 * getters split the command string to get the bare command, the selected flag and the number.
 * getResourceId picks the icon from the name or the command text.
 */
package com.jalranix.android.activities.util;

import com.jalranix.android.R;

public class WebCommand   {
	private String name;
	private String command;
	private String displayName;
	/**
	 * Shared instance that create returns for a null or empty name.
	 */
	public static final WebCommand NOCOMMAND = new WebCommand("", "", "");
	
	public String getDisplayName(){
		return this.displayName;
	}
	
	private WebCommand(String newname, String newcommand, String newDisplayName){
		this.name = newname;
		this.command = newcommand;
		this.displayName = newDisplayName;
	}
	
	public static WebCommand create(String newname, String newcommand, String newDisplayName){
	    WebCommand command;
	    // Null command and display strings become "" so the getters can call string methods
	    // without null checks.
	    if(newname != null && !newname.equals("")){
	    	if (newcommand == null){
	    		newcommand = "";
	    	}
	    	if (newDisplayName == null){
	    		newDisplayName = "";
	    	}
	    	command = new WebCommand(newname, newcommand, newDisplayName);
		} else {
			command = NOCOMMAND;
		}
		return command;
	}

	public int getResourceId(){
		// The first matching branch wins, and the command text is checked too. For example, a name
		// "x" with command "showFiles()" gets computertab, and names that match nothing give -1.
		int resourceid = R.drawable.files;
	    if(name.toLowerCase().equals("dashboard") || command.toLowerCase().contains("showdashboard()")){
			resourceid = R.drawable.dashboardtab;
		} else if (name.toLowerCase().equals("projects") || command.toLowerCase().contains("showprojects()")){
			resourceid = R.drawable.projectstab;
		} else if (name.toLowerCase().equals("files") ){
			resourceid = R.drawable.files;
		} else if (name.toLowerCase().equals("computers") || name.toLowerCase().equals("computer") || command.toLowerCase().contains("showfiles()")
				 || command.toLowerCase().contains("showcomputers()")){
			resourceid = R.drawable.computertab;
		} else if (name.toLowerCase().equals("search") || command.toLowerCase().contains("showsearch()")){
			resourceid = R.drawable.searchtab;
		} else if (name.toLowerCase().equals("play")){
			resourceid = R.drawable.play;
		} else if (name.toLowerCase().equals("pause")){
			resourceid = R.drawable.pause;
		} else if (name.toLowerCase().equals("shares")){
			resourceid = R.drawable.shares;
		} else if(name.toLowerCase().equals("search")){
			resourceid = R.drawable.searchtab;
		} else if(name.toLowerCase().equals("email")){
			resourceid = R.drawable.email;
		} else if(name.toLowerCase().equals("logout") || command.toLowerCase().contains("logout()")){
			resourceid = R.drawable.logout;
		} else if(name.toLowerCase().equals("rewind")){
			resourceid = R.drawable.backward;
		} else if(name.toLowerCase().equals("previous")){
			resourceid = R.drawable.previous;
		} else if(name.toLowerCase().equals("index")){
			resourceid = R.drawable.index;
		} else if(name.toLowerCase().equals("next")){
			resourceid = R.drawable.next;
		} else if(name.toLowerCase().equals("fastforward")){
			resourceid = R.drawable.forward;
		} else {
			resourceid = -1;
		}
		return resourceid;
		
	}
	
	@Override
	public String toString(){
		return this.command + "=" + this.name;
	}
	public String getName(){
		return this.name;
	}
	
	public boolean isSelected(){
	    // Requires a colon before ":selected", so a command starting with ":selected" is not
	    // treated as selected. For example, "showFiles():selected" is selected.
	    return command.indexOf(":selected") > 0;
	}
	
	public String getCommand(){
		// Cuts at the first colon, so "showFiles():selected" gives "showFiles()"; a colon at index
		// 0 leaves the string whole.
		int colonIndex = command.indexOf(":");
		String realCommand = command;
		if (colonIndex > 0){
			realCommand = command.substring(0, colonIndex);
		}
		return realCommand;
	}
	
	public int getNumber(){
		int number = 0;
		int colonIndex = command.indexOf(":");
		if (colonIndex > 0){
			// The last colon-separated part is parsed. For example, "inbox():3" gives 3, while
			// "inbox():selected" fails to parse and stays 0.
			String[] array = command.split(":");
			if (array.length != 0){
				String numberText = array[array.length-1];
				try {
					number = Integer.parseInt(numberText);
				} catch (Exception e){}
			}
		}
		return number;
	}

}
