/*
 * Tags a wrapped editor with the DIALOG display option; every editing call passes through the base
 * class to the wrapped editor.
 */
package com.aldavio.configuration.ui.editor.wrappers;

import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.library.ui.editor.Editor;

public class DialogEditor extends AbstractDisplayAwareEditor {

	public DialogEditor(Editor editor) {
		super(editor);
	}

	@Override
	public ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS getDisplayType() {
		return ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG;
	}

	
}
