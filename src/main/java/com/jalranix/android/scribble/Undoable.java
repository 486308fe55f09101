/*
 * Contract for an undoable action with its page and annotation count.
 */
package com.jalranix.android.scribble;

public interface Undoable {
	public void undo();
	public void undo( boolean toSaver );
	public int getAnnotCount();
	public int getPageNum();
}
