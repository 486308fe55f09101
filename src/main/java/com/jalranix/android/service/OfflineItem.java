/*
 * Wraps a DataItem with a download progress and a cancel flag that the sync thread and the screens
 * share; the item's id is its identity, so two wrappers of one favourite count as one.
 */
package com.jalranix.android.service;

import com.jalranix.android.client.json.DataItem;

/**
 * A favourite waiting to be stored for offline use, with its download progress in percent.
 */
public class OfflineItem {

	private final DataItem data;
	/**
	 * Volatile because the sync thread writes it while other threads read it.
	 */
	private volatile int progress;
	private volatile boolean canceled;

	public OfflineItem(DataItem data) {
		this.data = data;
	}

	public DataItem getData() {
		return data;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * The same item when the ids match.
	 */
	@Override
	public boolean equals(Object o) {
		// An item whose id is null equals no item.
		return o instanceof OfflineItem && data.getId() != null && data.getId().equals(((OfflineItem) o).data.getId());
	}

	@Override
	public int hashCode() {
		return data.getId() == null ? 0 : data.getId().hashCode();
	}

	@Override
	public String toString() {
		return data.getLabel();
	}
}
