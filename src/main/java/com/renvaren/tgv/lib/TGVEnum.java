/*
 * Gives each constant the integer the engine uses for it.
 */
package com.renvaren.tgv.lib;

/**
 * An enumeration whose constants stand for the engine's integer codes.
 */
public interface TGVEnum {

	int toInt();
}
