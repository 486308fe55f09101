package net.londatiga.android;

/**
 * Listener that listens to a value change.
 *
 */
public interface ValueChangeListener {
	/**
	 * The range of val is set by the item that notifies, e.g. raw slider progress or an alpha
	 * value.
	 */
	public void valueChanged(int val);
}
