/*
 * Collects view states in the order they are added, with one rotation and one full-screen flag for
 * all of them.
 */
package com.renvaren.tgv.lib.control;

import com.renvaren.tgv.lib.screen.TGVScreenRotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * The view states of the open documents, with the screen's rotation and full-screen mode.
 */
public class TGVControlViewListState {

	/**
	 * Keeps insertion order and allows duplicates.
	 */
	private final List<TGVControlViewState> states = new ArrayList<TGVControlViewState>();
	/**
	 * Null until setRotation is called.
	 */
	private TGVScreenRotationType rotation;
	private boolean fullScreen;

	public int getCount() {
		return states.size();
	}

	public TGVControlViewState getViewState(int index) {
		// An index outside 0 to getCount() minus 1 throws IndexOutOfBoundsException.
		return states.get(index);
	}

	public void addViewState(TGVControlViewState state) {
		// Appended at the end, so index order matches call order.
		states.add(state);
	}

	public TGVScreenRotationType getRotation() {
		return rotation;
	}

	public void setRotation(TGVScreenRotationType rotation) {
		this.rotation = rotation;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
}
