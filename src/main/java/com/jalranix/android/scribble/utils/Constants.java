/*
 * Holds shared string keys: an intent action for editing and a preference name.
 */
package com.jalranix.android.scribble.utils;

public final class Constants {
    public static final String INTENT_EDIT = "android.intent.action.EDIT";
    public static final String PREF_USE_SPEN = "useSpen";
}
