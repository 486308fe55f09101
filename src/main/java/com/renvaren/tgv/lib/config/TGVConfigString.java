package com.renvaren.tgv.lib.config;

/**
 * A configuration key; its toString() is the key's name in the engine.
 */
public interface TGVConfigString {
}
