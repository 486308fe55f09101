/*
 * The calls shared by both display views, software and OpenGL.
 */
package com.renvaren.tgv.lib;

/**
 * The view the engine draws into, software or OpenGL.
 */
public interface TGVDisplayInterface {

	void notifyDialogVisible(boolean visible);

	/**
	 * Parameters are a size followed by the top-left corner.
	 */
	void screenSetActiveRectangle(int width, int height, int left, int top);
}
