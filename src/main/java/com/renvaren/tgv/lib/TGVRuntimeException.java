/*
 * The exception the engine's Java side throws.
 */
package com.renvaren.tgv.lib;

/**
 * Unchecked failure of the engine's Java side.
 */
public class TGVRuntimeException extends RuntimeException {

	/**
	 * Fixed so that serialized forms keep matching.
	 */
	private static final long serialVersionUID = 1L;

	public TGVRuntimeException(String message) {
		super(message);
	}
}
