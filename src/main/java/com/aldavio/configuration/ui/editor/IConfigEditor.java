package com.aldavio.configuration.ui.editor;

import com.aldavio.library.ui.editor.Editor;

/**
 * This interface provides means to signal ControlCenter that a config value changes.
 */
public interface IConfigEditor extends Editor {
	/**
	 * An implementation of this interface fires this event to indicate that a config value changes.
	 * 
	 * @param configKey
	 * @param value
	 */
	public void onConfigChange(String configKey, Object value);
}
