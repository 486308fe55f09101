package com.jalranix.android.client;

import android.net.Uri;

/**
 * One row in the transfer queue list: either a section heading or a real transfer entry, told
 * apart by viewType.
 */
public class TransferQueueItem {
	
	public enum ViewType {
		SectionLabel,
		QueueItem
	};
	
	public enum TransferState {
		Pending,
		Paused,
		Transfering,
		Completed,
		Failed
	}
	
	private String label;
	private String remoteClientId;
	private Long folderId;
	private Long id;
	private Long time;
	private boolean unique;
	private boolean print;
	private boolean newScribble;
	private Uri sourceUri;
	private TransferState state;
	private ViewType viewType;
	private String mimeType;
	private int failCount;
	private boolean edit_in_progress;
	
	/**
	 * Section-label row: only label and viewType are set, so id, state, sourceUri and the boxed
	 * Long fields stay null and failCount stays 0.
	 */
	public TransferQueueItem(String label) {
		super();
		this.label = label;
		this.viewType = ViewType.SectionLabel;
	}
	
	/**
	 * Queue-entry row: viewType is always QueueItem here, whatever the other arguments are; id,
	 * folderId and time are boxed and may be passed as null.
	 */
	public TransferQueueItem (Long id, String label, String remoteClientId, Long folderId, boolean unique, Uri sourceUri, Long time, TransferState state, boolean print, String mimeType, boolean isNewScribble, int failCount, boolean edit) {
		super();
		this.id = id;
		this.label = label;
		// Goes through the setter rather than the field; the setter only assigns, so both have the
		// same effect.
		this.setRemoteClientId(remoteClientId);
		this.folderId = folderId;
		this.unique = unique;
		this.sourceUri = sourceUri;
		this.time = time;
		this.state = state;
		this.viewType = ViewType.QueueItem;
		this.print = print;
		this.mimeType = mimeType;
		this.newScribble = isNewScribble;
		this.failCount = failCount;
		this.edit_in_progress = edit;
	}
	
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return the folderId
	 */
	public Long getFolderId() {
		return folderId;
	}
	/**
	 * @param folderId the folderId to set
	 */
	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}
	/**
	 * @return the unique
	 */
	public boolean isUnique() {
		return unique;
	}
	/**
	 * @param unique the unique to set
	 */
	public void setUnique(boolean unique) {
		this.unique = unique;
	}
	/**
	 * @return the sourceUri
	 */
	public Uri getSourceUri() {
		return sourceUri;
	}
	/**
	 * @param sourceUri the sourceUri to set
	 */
	public void setSourceUri(Uri sourceUri) {
		this.sourceUri = sourceUri;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(Long time) {
		this.time = time;
	}

	/**
	 * @return the time
	 */
	public Long getTime() {
		return time;
	}

	/**
	 * @param state the transfer state to set
	 */
	public void setState(TransferState state) {
		this.state = state;
	}

	/**
	 * @return the transfer state
	 */
	public TransferState getState() {
		return state;
	}
	
	/**
	 * @param viewType the view type to set
	 */
	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

	/**
	 * @return the view type
	 */
	public ViewType getViewType() {
		return viewType;
	}

	/**
	 * @param id the item id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the item id
	 */
	public Long getId() {
		return id;
	}

	public void setRemoteClientId(String remoteClientId) {
		this.remoteClientId = remoteClientId;
	}

	public String getRemoteClientId() {
		return remoteClientId;
	}

	public void setPrint(boolean print) {
		this.print = print;
	}

	public boolean isPrint() {
		return print;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public boolean isNewScribble() {
		return newScribble;
	}

	public void setNewScribble(boolean newScribble) {
		this.newScribble = newScribble;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	/**
	 * Reads edit_in_progress, the value given as the constructor's last argument or through
	 * setEdited.
	 */
	public boolean isEdited() {
		return edit_in_progress;
	}

	public void setEdited(boolean edit_in_progress) {
		this.edit_in_progress = edit_in_progress;
	}
}
