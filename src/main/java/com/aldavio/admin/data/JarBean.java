package com.aldavio.admin.data;

import java.io.Serializable;

/**
 * One deployed jar as listed by the jar deployment service: its file name, a readable size (such
 * as "1.2 MB") and the main attributes of its manifest, one "name : value" a line.
 */
public class JarBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String size;
	private String details;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public String toString() {
		return "JarBean [name=" + name + ", size=" + size + "]";
	}
}
