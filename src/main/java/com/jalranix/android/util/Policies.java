/*
 * Holds the app's policy flags as one shared instance, parsed from the capabilities table that
 * init receives. Each constructor call reads the flags once into final fields.
 * updateLocalPolicyByPerm later narrows editing and adding for the current item. The two narrowing
 * flags are combined with the server flags each time the getters read them. Calling init again
 * builds a fresh object, so any narrowing set by updateLocalPolicyByPerm is lost until that method
 * is called again.
 */
package com.jalranix.android.util;

import java.util.Hashtable;

/**
 * The server's policy flags (the interface definition's capabilities), narrowed per item by its
 * permission level: below 40 nothing may be edited, up to 40 nothing may be added.
 */
public class Policies {

	public static final String DISABLE_EXPORT = "disableExport";
	public static final String DISABLE_EDITING = "disableEditing";
	public static final String DISABLE_MOBILE_ADDING = "disableMobileAddingAndCreating";
	public static final String INTERNAL_DOC_EDITOR = "enableInternalDocEditor";
	public static final String PASSCODE_PROTECT_MINUTES = "passcodeProtectMinutes";

	/**
	 * Built from null until init runs, so every flag starts false and the passcode minutes start
	 * at 0.
	 */
	private static Policies instance = new Policies(null);

	private final boolean disableExport;
	private final boolean disableEditing;
	private final boolean disableAdding;
	private final boolean enableInternalDocEditor;
	private final int passcodeProtectMinutes;

	/**
	 * Per-item narrowing, set only by updateLocalPolicyByPerm and ORed with the server flags; both
	 * flags start false.
	 */
	private boolean permDisableEditing;
	private boolean permDisableAdding;

	private Policies(Hashtable<String, String> capabilities) {
		disableExport = flag(capabilities, DISABLE_EXPORT);
		disableEditing = flag(capabilities, DISABLE_EDITING);
		disableAdding = flag(capabilities, DISABLE_MOBILE_ADDING);
		enableInternalDocEditor = flag(capabilities, INTERNAL_DOC_EDITOR);
		int minutes = 0;
		try {
			// A missing key or a value that is not a number, such as "ten", leaves the minutes at
			// 0.
			if (capabilities != null && capabilities.get(PASSCODE_PROTECT_MINUTES) != null)
				minutes = Integer.parseInt(capabilities.get(PASSCODE_PROTECT_MINUTES));
		} catch (NumberFormatException e) {
			minutes = 0;
		}
		passcodeProtectMinutes = minutes;
	}

	private static boolean flag(Hashtable<String, String> capabilities, String key) {
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing key, a
		// null table or "yes" all give false.
		return capabilities != null && Boolean.parseBoolean(capabilities.get(key));
	}

	public static synchronized void init(Hashtable<String, String> capabilities) {
		instance = new Policies(capabilities);
	}

	public static synchronized Policies getInstance() {
		return instance;
	}

	/**
	 * Narrows editing and adding to what one item's permission level allows.
	 */
	public synchronized void updateLocalPolicyByPerm(int perms) {
		// Example: perms 39 disables both editing and adding, perms 40 allows editing but not
		// adding, and perms 41 allows both.
		permDisableEditing = perms < 40;
		permDisableAdding = perms <= 40;
	}

	public boolean isDisableExport() {
		return disableExport;
	}

	/**
	 * The item's level can only tighten the server flag, never lift it.
	 */
	public synchronized boolean isDisableEditing() {
		return disableEditing || permDisableEditing;
	}

	public synchronized boolean isDisabledMobileAddingAndCreating() {
		return disableAdding || permDisableAdding;
	}

	public boolean isEnableInternalDocEditor() {
		return enableInternalDocEditor;
	}

	public int getPasscodeProtectMinutes() {
		return passcodeProtectMinutes;
	}
}
