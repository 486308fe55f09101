/*
 * Receives one signal when the configuration is ready.
 */
package com.renvaren.tgv.lib.config;

import java.util.EventListener;

/**
 * Told when the engine's configuration is ready.
 */
public interface TGVConfigEventListener extends EventListener {

	void onConfigReady();
}
