package com.aldavio.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates information about how to edit a given Config. This holds the necessary constructor parameters required
 * to create an appropriate editor for the stored configuration.
 */
public class EditorProperty implements Serializable {

	/**
	 * Stored as given, so editorInitParam and the property values must be serializable when not
	 * null.
	 */
	private static final long serialVersionUID = 1L;
	/** contains the editor class name to use for this config */
	private String editorClassName;
	/**
	 * Null when a constructor is given null; addProperty then creates it on first use.
	 */
	private Map<String, Object> properties; // optional custom editor-specific properties
	/** Optional, custom initialisation parameter (perhaps more than a simple Map can contain) */
	private Object editorInitParam;

	public EditorProperty(String editorClassName) {
		this(editorClassName, new HashMap<String, Object>());
	}

	public EditorProperty(String editorClassName, Map<String, Object> properties) {
		this(editorClassName, properties, null);
	}

	public EditorProperty(String editorClassName, Map<String, Object> properties, Object customEditorInitParam) {
		// Checked only when assertions are enabled; otherwise a null class name is accepted.
		assert editorClassName != null;

		this.editorClassName = editorClassName;
		// The map is kept, not copied, so the caller's later changes to it show here.
		this.properties = properties;
		this.editorInitParam = customEditorInitParam;
	}

	/**
	 * Returns the editor class name associated with this object.
	 */
	public String getEditorClassName() {
		return this.editorClassName;
	}

	public void addProperty(String propertyName, Object value) {
		if (properties == null)
			properties = new HashMap<String, Object>();
		properties.put(propertyName, value);
	}

	/**
	 * Read-only view; it reflects later addProperty calls, and an empty map stands in for a null
	 * one.
	 */
	public Map<String, Object> getProperties() {
		if (properties == null)
			return Collections.unmodifiableMap(Collections.EMPTY_MAP);
		return Collections.unmodifiableMap(properties);
	}

	public void setEditorInitParam(Object editorInitParam) {
		this.editorInitParam = editorInitParam;
	}

	public Object getEditorInitParam() {
		return this.editorInitParam;
	}

	public boolean hasEditorInitParam() {
		return getEditorInitParam() != null;
	}

	@Override
	public String toString() {
		return "editorClassName=" + editorClassName + "; editorInitParam=" + editorInitParam + "; editorProperties = "
				+ properties;
	}
}
