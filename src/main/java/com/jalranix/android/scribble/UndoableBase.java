/*
 * Serializable base for undo actions that stores an annotation count and makes undo() mean
 * undo(true).
 */
package com.jalranix.android.scribble;

import java.io.Serializable;

public abstract class UndoableBase implements Undoable, Serializable {
	private static final long serialVersionUID = 9196713333827790308L;
	private int annotCount;
	
	public UndoableBase( int annotCount ) {
		this.annotCount = annotCount;
	}
	
	public void undo() { undo( true ); }
	
	public int getAnnotCount() { return annotCount; }

}
