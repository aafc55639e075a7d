/*
 * Two choices: one value at a time, or several values.
 */
package com.aldavio.configuration.ui.table;

public enum ValueSelectionMode {
	SINGLE_SELECTION, MULTIPLE_SELECTION
}
