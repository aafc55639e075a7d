/*
 * Declares an Editor that can create a new instance of its own kind through getNewInstance.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.library.ui.editor.Editor;

public interface RowLocalEditor extends Editor {
	RowLocalEditor getNewInstance();
}
