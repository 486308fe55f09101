/*
 * Holds the command, code and message of one web API reply, observable by others.
 */
package com.jalranix.android.client.soonrwebapi;

import java.util.Observable;

public class WebApiResponse extends Observable {

	private String command;
	
	/**
	 * Stays -1 until a reply sets it.
	 */
	private int responseCode = -1;
	
	private String message;

	public final String getCommand() {
		return command;
	}

	public final void setCommand(String command) {
		this.command = command;
	}

	public final int getResponseCode() {
		return responseCode;
	}

	public final void setResponseCode(int responseCode) {
		// Only marks a change; observers are told when a caller runs notifyObservers.
		this.setChanged();
		this.responseCode = responseCode;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.setChanged();
		this.message = message;
	}
	
}
