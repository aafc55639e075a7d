package com.aldavio.configuration.ui.table.editor;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Plain text cell editor for String properties: a borderless text field whose text is the value.
 */
public class CustomStringCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	public CustomStringCellEditor() {
		super(new JTextField());
		getComponent().setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		setClickCountToStart(1);
	}

	@Override
	public JTextField getComponent() {
		return (JTextField) super.getComponent();
	}
}
