/*
 * Carries one video's URLs, label, MIME type, conversion status and ids, and passes them between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order, and CREATOR rebuilds instances through that constructor.
 */
package com.jalranix.android.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoDAO implements Parcelable {

	private String converseUrl;

	private String directUrl;

	private String label;

	private String mime;

	private String videoConversionStatus;
	
	private String definitionId;
	
	/**
	 * The full constructor does not set this, so it stays false until setNeedConverted is called
	 * or a parcel carries true.
	 */
	private boolean needConverted;
	
	private boolean converted;
	
	private String containerId;
	
	public VideoDAO(String directUrl, String converseUrl, String label,
			String mime, String videoConversionStatus, String definitionId, String containerId) {
		super();
		this.mime = mime;
		this.directUrl = directUrl;
		this.converseUrl = converseUrl;
		this.videoConversionStatus = videoConversionStatus;
		this.label = label;
		this.setDefinitionId(definitionId);			
		this.setContainerId(containerId);
	}

	/**
	 * Leaves every string null and both flags false.
	 */
	public VideoDAO(){
		
	}
	
	public String getDirectUrl() {
		return directUrl;
	}

	public void setDirectUrl(String directUrl) {
		this.directUrl = directUrl;
	}

	public String getConverseUrl() {
		return converseUrl;
	}

	public void setConverseUrl(String converseUrl) {
		this.converseUrl = converseUrl;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getVideoConversionStatus() {
		return videoConversionStatus;
	}

	/**
	 * Writes the value that getVideoConversionStatus returns.
	 */
	public void setStatus(String videoConversionStatus) {
		this.videoConversionStatus = videoConversionStatus;
	}

	public boolean isConverted() {
		return converted;
	}

	public void setConverted(boolean converted) {
		this.converted = converted;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(converseUrl);
		dest.writeString(directUrl);
		dest.writeString(label);
		dest.writeString(mime);
		dest.writeString(videoConversionStatus);
		dest.writeString(definitionId);
		dest.writeString(getContainerId());
		// Booleans are written as ints, 1 for true and 0 for false, because the reading side
		// compares with 1.
		dest.writeInt(converted ? 1 : 0);
		dest.writeInt(needConverted ? 1 : 0);
	}
	
	public static final Parcelable.Creator<VideoDAO> CREATOR = new Parcelable.Creator<VideoDAO>() {
		public VideoDAO createFromParcel(Parcel in) {
			return new VideoDAO(in);
		}

		public VideoDAO[] newArray(int size) {
			return new VideoDAO[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	public VideoDAO(Parcel in) {
		converseUrl = in.readString();
		directUrl = in.readString();
		label = in.readString();
		mime = in.readString();
		videoConversionStatus = in.readString();
		definitionId = in.readString();
		setContainerId(in.readString());
		converted = (in.readInt() == 1);
		needConverted = (in.readInt() == 1);
	}

	public String getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}

	public boolean isNeedConverted() {
		return needConverted;
	}

	public void setNeedConverted(boolean needConverted) {
		this.needConverted = needConverted;
	}

	public String getContainerId() {
		return containerId;
	}

	/**
	 * Private, so the container id is set only by the constructors.
	 */
	private void setContainerId(String containerId) {
		this.containerId = containerId;
	}
	
}
