/*
 * Serializable holder for one file's name, size, directory and modification date, plus five raw
 * lists of hot fix, plugin, client, external and internal entries. Accessors store and return
 * references as given, so callers share the lists and the Date. Fields stay null, and fileSize
 * stays 0, until set.
 */
package com.aldavio.admin.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * UploadJarsBean.java
 * 
 */
public class UploadJarsBean implements Serializable {
	/**
	 * Fixed at 1L, so serialized data stays readable after recompiling as long as the fields
	 * change compatibly.
	 */
	private static final long serialVersionUID = 1L;
	private String fileName;
	private Date lastModified;
	private long fileSize;
	private String directory;
	/**
	 * Raw ArrayList, so element types are unchecked. Serializing the bean requires every element
	 * to be Serializable.
	 */
	private ArrayList hotFixBeans;
	private ArrayList pluginBeans;
	private ArrayList clientBeans;
	private ArrayList externalBeans;
	private ArrayList internalBeans;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date date) {
		this.lastModified = date;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long l) {
		this.fileSize = l;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public ArrayList getHotFixBeans() {
		return hotFixBeans;
	}

	public void setHotFixBeans(ArrayList hotFixBeans) {
		this.hotFixBeans = hotFixBeans;
	}

	public ArrayList getPluginBeans() {
		return pluginBeans;
	}

	public void setPluginBeans(ArrayList pluginBeans) {
		this.pluginBeans = pluginBeans;
	}

	public ArrayList getClientBeans() {
		return clientBeans;
	}

	public void setClientBeans(ArrayList clientBeans) {
		this.clientBeans = clientBeans;
	}

	public ArrayList getExternalBeans() {
		return externalBeans;
	}

	public void setExternalBeans(ArrayList externalBeans) {
		this.externalBeans = externalBeans;
	}

	public ArrayList getInternalBeans() {
		return internalBeans;
	}

	public void setInternalBeans(ArrayList internalBeans) {
		this.internalBeans = internalBeans;
	}

}
