/*
 * Signals that the engine wants the host to shut down.
 */
package com.renvaren.tgv.lib.app;

import java.util.EventObject;

/**
 * The engine asks the host to shut down.
 */
public class TGVAppRequestShutdownEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public TGVAppRequestShutdownEvent(Object source, TGVAppShutdownType shutdownType) {
		super(source);
	}
}
