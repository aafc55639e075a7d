/*
 * A serializable holder for a config description category's description and tool tip. The
 * no-argument constructor leaves both fields null, and setters replace either field independently.
 */
package com.aldavio.configuration.data;

import java.io.Serializable;

/**
 * Holds the description and tool tip of a config description category.
 */
public class ConfigDescriptionCategoryInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	private String categoryDescription;
	private String categoryToolTip;

	public ConfigDescriptionCategoryInfo() {
		this(null, null);
	}

	public ConfigDescriptionCategoryInfo(String categoryDescription,
			String categoryToolTip) {
		this.categoryDescription = categoryDescription;
		this.categoryToolTip = categoryToolTip;
	}

	public void setCategoryDescription(String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public void setCategoryToolTip(String categoryToolTip) {
		this.categoryToolTip = categoryToolTip;
	}

	public String getCategoryToolTip() {
		return categoryToolTip;
	}
}
