/*
 * Reports whether the engine took a command.
 */
package com.renvaren.tgv.lib;

/**
 * Outcome of a command: queued means the engine accepted it, its result arrives later through a
 * callback.
 */
public enum TGVCommandResult {
	COMMAND_QUEUED, COMMAND_FAILED
}
