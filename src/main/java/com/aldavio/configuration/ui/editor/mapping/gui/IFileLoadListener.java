/*
 * Callback that receives a loaded file's lines plus the delimiter used to split them.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import java.util.List;

public interface IFileLoadListener
{
	 public void fileLoaded(List<String> contents , String delimiter);
}
