package com.aldavio.admin.ui;

import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * Panel laid out as a single-row grid.
 */
public class UploadJars_Support extends JPanel {
	/**
	 * 
	 * Constructs UploadJars_Support instance
	 */
	public UploadJars_Support() {
		// Zero columns means one row; each added child gets an equal-width cell.
		super(new GridLayout(1, 0));
	}
}
