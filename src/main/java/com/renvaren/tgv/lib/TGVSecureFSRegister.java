/*
 * A process-wide slot for the registered file system, guarded by the class lock.
 */
package com.renvaren.tgv.lib;

/**
 * Holds the file system that the host registers for the engine.
 */
public final class TGVSecureFSRegister {

	/**
	 * Null until the host registers one.
	 */
	private static TGVSecureFS secureObject;

	private TGVSecureFSRegister() {
	}

	public static synchronized void setSecureObject(TGVSecureFS fs) {
		// A later call replaces the previous file system, and passing null clears it.
		secureObject = fs;
	}

	public static synchronized TGVSecureFS getSecureObject() {
		// Returns null if nothing has been registered, which TGVFileSecure turns into an
		// exception.
		return secureObject;
	}
}
