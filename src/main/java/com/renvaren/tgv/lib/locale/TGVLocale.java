/*
 * Gives one shared handle through which the engine's interface language is set; the instance lives
 * in a TGVInstanceManager, and the call goes straight to native code.
 */
package com.renvaren.tgv.lib.locale;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVInstanceManager;

/**
 * Sets the language of the engine's own user interface.
 */
public final class TGVLocale {

	private static TGVInstanceManager<TGVLocale> instanceManager = new TGVInstanceManager<TGVLocale>();

	private TGVLocale() {
	}

	public synchronized static TGVLocale getInstance() {
		TGVLocale instance = instanceManager.getInstance();
		if (instance == null) {
			instance = new TGVLocale();
			instanceManager.putInstance(instance);
		}
		return instance;
	}

	/**
	 * Sends the constant's ordinal; a native 1 means the engine queued the change, and any other
	 * value is reported as COMMAND_FAILED.
	 */
	public TGVCommandResult set(TGVLocaleLocales locale) {
		return nativeSetLocale(locale.toInt()) == 1 ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
	}

	private native int nativeSetLocale(int locale);
}
