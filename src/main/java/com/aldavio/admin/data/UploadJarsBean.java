/*
 * Describes one uploaded jar (name, last modified time, size, directory) and holds five lists of
 * related beans grouped by kind. The lists start empty, not null, and each setter replaces its
 * whole list. Nothing here fills or checks the lists.
 */
package com.aldavio.admin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadJarsBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String fileName;
	private Date lastModified;
	private long fileSize;
	private String directory;
	
	/**
	 * Typed as List<?>, so callers reading through the getters see elements only as Object and
	 * cannot add to them. The setters take a raw ArrayList, so any other List type must first be
	 * copied into an ArrayList.
	 */
	private List<?> hotFixBeans = new ArrayList<Object>();
	private List<?> pluginBeans = new ArrayList<Object>();
	private List<?> clientBeans = new ArrayList<Object>();
	private List<?> externalBeans = new ArrayList<Object>();
	private List<?> internalBeans = new ArrayList<Object>();
	
	
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getLastModified() {
		return lastModified;
	}
	/**
	 * The Date is stored as given, so later changes to that Date object also change this bean.
	 */
	public void setLastModified(Date d) {
		lastModified = d;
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

	public List<?> getHotFixBeans() {
		return hotFixBeans;
	}
	public void setHotFixBeans(ArrayList hotFixBeans) {
		this.hotFixBeans = hotFixBeans;
	}

	public List<?> getPluginBeans() {
		return pluginBeans;
	}
	public void setPluginBeans(ArrayList pluginBeans) {
		this.pluginBeans = pluginBeans;
	}

	public List<?> getClientBeans() {
		return clientBeans;
	}
	public void setClientBeans(ArrayList clientBeans) {
		this.clientBeans = clientBeans;
	}
	
	public List<?> getExternalBeans() {
		return externalBeans;
	}
	public void setExternalBeans(ArrayList externalBeans) {
		this.externalBeans = externalBeans;
	}

	public List<?> getInternalBeans() {
		return internalBeans;
	}	
	public void setInternalBeans(ArrayList internalBeans) {
		this.internalBeans = internalBeans;
	}
	

	@Override
	public String toString() {
		// Each list is printed through its own toString, so long lists give long text.
		return "UploadJarsBean [fileName=" + fileName + ", lastModified="
				+ lastModified + ", fileSize=" + fileSize + ", directory="
				+ directory + ", hotFixBeans=" + hotFixBeans
				+ ", pluginBeans=" + pluginBeans + ", clientBeans="
				+ clientBeans + ", externalBeans=" + externalBeans
				+ ", internalBeans=" + internalBeans + "]";
	}


}
