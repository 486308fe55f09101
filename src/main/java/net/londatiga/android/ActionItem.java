/*
 * Lets each pop-up entry build its own view; the index is the entry's zero-based position in the
 * order added.
 */
package net.londatiga.android;

import android.view.LayoutInflater;
import android.view.View;

/**
 * An entry of a {@link QuickAction} pop-up that builds its own view.
 */
public interface ActionItem {
	View getView(LayoutInflater inflater, int index);
}
