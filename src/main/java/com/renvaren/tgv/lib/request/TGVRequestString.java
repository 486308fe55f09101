/*
 * Holds one text-prompt request, shared by all listeners of TGVRequest. The caption, default text,
 * length limit and the multiline and secret flags are fixed when it is built. The result and
 * response form the host's answer, which notifyString reads.
 */
package com.renvaren.tgv.lib.request;

import java.util.EventObject;

/**
 * The engine asks the user for a string; the host sets the response, or the result REJECTED,
 * and hands it back with TGVRequest.notifyString.
 */
public class TGVRequestString extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String caption;
	private final String defaultString;
	private final int maxChar;
	private final boolean multiline;
	private final boolean secret;
	/**
	 * Defaults to ACCEPTED, so a host must set REJECTED explicitly to decline; an unset response
	 * goes to the engine as null.
	 */
	private TGVRequestResultType result = TGVRequestResultType.ACCEPTED;
	private String response;

	public TGVRequestString(Object source, String caption, String defaultString, int maxChar,
			boolean multiline, boolean secret) {
		super(source);
		this.caption = caption;
		this.defaultString = defaultString;
		this.maxChar = maxChar;
		this.multiline = multiline;
		this.secret = secret;
	}

	public String getCaption() {
		return caption;
	}

	public String getDefaultString() {
		return defaultString;
	}

	public int getMaxChar() {
		return maxChar;
	}

	public boolean getMultiline() {
		return multiline;
	}

	public boolean getSecret() {
		return secret;
	}

	public TGVRequestResultType getResult() {
		return result;
	}

	public void setResult(TGVRequestResultType result) {
		this.result = result;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
