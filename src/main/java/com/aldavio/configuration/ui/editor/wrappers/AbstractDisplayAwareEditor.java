/*
 * Wraps another Editor and forwards each Editor method it implements straight to that editor. The
 * only thing it adds is the abstract getDisplayType, which subclasses use to tag the wrapped
 * editor with a display option. State, values and the Swing component all come from the wrapped
 * editor.
 */
package com.aldavio.configuration.ui.editor.wrappers;

import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.library.ui.editor.Editor;

import javax.swing.JComponent;

public abstract class AbstractDisplayAwareEditor implements Editor {
	
	protected Editor editor;

	public abstract ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS getDisplayType();
	
	public AbstractDisplayAwareEditor(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public void init(Object state) {
		editor.init(state);
	}

	@Override
	public void set(Object value) {
		editor.set(value);
	}

	@Override
	public void setEditable(boolean editable) {
		editor.setEditable(editable);
	}

	@Override
	public void clear() {
		editor.clear();
	}

	@Override
	public Object get() throws Exception {
		return editor.get();
	}

	@Override
	public JComponent getEditorComponent() {
		return editor.getEditorComponent();
	}

	@Override
	public boolean isEditable() {
		return editor.isEditable();
	}

	@Override
	public void close() {
		editor.close();
	}

}
