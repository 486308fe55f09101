package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Specifies whether a set of pan and/or zoom dx/dy values should be 
 * interpreted as a 'start', 'continue' or 'end' operation relative 
 * to the previous set of values. E.g. a series of dx/dy value pairs
 * representing a complete pan operation from a user's perspective 
 * might be sequenced as follows:
 * <ul>START,CONTINUE,CONTINUE,looping to continue and end with an END</ul>
 */
public enum TGVControlState implements TGVEnum
{
	/**
	 * Values come from native code during enum class initialisation, so the native library must be
	 * loaded before TGVControlState is first used.
	 */
	START(nativeEnumStart()),
	CONTINUE(nativeEnumContinue()),
	END(nativeEnumEnd());

	private TGVControlState(int val) { value=val; }
	private final int value;

	/** @see TGVEnum#toInt() */
	@Override
	public final int toInt() { return value; }

	/** --- Native methods -------------------------------------------- */

	private static native int nativeEnumStart();
	private static native int nativeEnumContinue();
	private static native int nativeEnumEnd();
	
}
