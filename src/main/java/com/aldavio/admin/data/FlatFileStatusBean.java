/*
 * Holds the status of one flat file as text for display: cache ID, file name, last modified, file
 * pointer, size reported by the OS, a size difference and a message. Nothing is computed here.
 * Callers fill each field through its setter, and every value stays null until set.
 */
package com.aldavio.admin.data;

import java.io.Serializable;

public class FlatFileStatusBean implements Serializable {
	
	/**
	 * Fixed at 1 so Java serialization does not derive an id from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	
	private String cacheID;
	private String fileName;
	private String lastModified;
	private String filePointer;
	private String flatFileSizeOS;
	/**
	 * Reached through getDifference and setDifference, so the bean property is named difference,
	 * not sizeDifference.
	 */
	private String sizeDifference;
	private String message;

	public String getCacheID() {
		return cacheID;
	}

	public void setCacheID(String cacheID) {
		this.cacheID = cacheID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getFilePointer() {
		return filePointer;
	}

	public void setFilePointer(String filePointer) {
		this.filePointer = filePointer;
	}
	
	public String getFlatFileSizeOS() {
		return flatFileSizeOS;
	}

	public void setFlatFileSizeOS(String flatFileSizeOS) {
		this.flatFileSizeOS = flatFileSizeOS;
	}
	
	public String getDifference() {
		return sizeDifference;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDifference(String sizedifference) {
		this.sizeDifference = sizedifference;
	}

	@Override
	public String toString() {
		return "FlatFileStatusBean [cacheID=" + cacheID + ", fileName="
				+ fileName + ", lastModified=" + lastModified
				+ ", filePointer=" + filePointer + ", flatFileSizeOS="
				+ flatFileSizeOS + ", sizeDifference=" + sizeDifference
				+ ", message=" + message + "]";
	}

	
}
