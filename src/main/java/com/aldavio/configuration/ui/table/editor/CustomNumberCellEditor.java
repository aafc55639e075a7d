/*
 * Edits a numeric cell as right-aligned text. stopCellEditing parses the text first and refuses to
 * finish when parsing fails, marking the field red, while getCellEditorValue parses again and
 * gives null on failure. Each new edit resets the border, so the red mark lasts only for the edit
 * that failed. Both paths share parse, which picks the parser from the wrapped type.
 */
package com.aldavio.configuration.ui.table.editor;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang.ClassUtils;

/**
 * Cell editor for a numeric property. The text is parsed into the description's type (Integer,
 * Long, Double, Float, Short, Byte, BigDecimal or BigInteger); text that does not parse keeps the
 * editor open with a red border, and blank text gives null.
 */
public class CustomNumberCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	private static final String CLASS_NAME = CustomNumberCellEditor.class.getName();

	private final ConfigDescription cd;

	private final Config config;

	private final Class<?> type;

	public CustomNumberCellEditor(ConfigDescription cd, Config config) {
		super(new JTextField());
		this.cd = cd;
		this.config = config;
		Class<?> cdType = cd.getType();
		// Primitive types are wrapped so that an int property matches Integer.class in parse;
		// without this it would fall through to BigDecimal.
		this.type = cdType != null && cdType.isPrimitive() ? ClassUtils.primitiveToWrapper(cdType) : cdType;
		getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
		// One click starts editing instead of the text field's default of two.
		setClickCountToStart(1);
	}

	private JTextField getTextField() {
		return (JTextField) getComponent();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		getTextField().setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public boolean stopCellEditing() {
		String text = getTextField().getText();
		try {
			parse(text);
		} catch (NumberFormatException e) {
			String configId = config == null ? "" : " of " + config.getId();
			Log.debug(CLASS_NAME, "stopCellEditing", "'" + text + "' is not a valid " + type.getSimpleName()
					+ " for " + cd.getKey() + configId);
			getTextField().setBorder(BorderFactory.createLineBorder(Color.RED));
			// Returning false keeps the editor open, so the table keeps the bad text for
			// correction.
			return false;
		}
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		try {
			return parse(getTextField().getText());
		} catch (NumberFormatException e) {
			// Text that does not parse yields null rather than an exception, the same as blank
			// text.
			return null;
		}
	}

	private Object parse(String text) {
		text = text == null ? "" : text.trim();
		if (text.isEmpty()) {
			return null;
		}
		if (type == Integer.class) {
			return Integer.valueOf(text);
		}
		if (type == Long.class) {
			return Long.valueOf(text);
		}
		if (type == Double.class) {
			return Double.valueOf(text);
		}
		if (type == Float.class) {
			return Float.valueOf(text);
		}
		// Short and Byte throw NumberFormatException when the value is out of range, for example
		// "300" for Byte, which stopCellEditing treats like bad text.
		if (type == Short.class) {
			return Short.valueOf(text);
		}
		if (type == Byte.class) {
			return Byte.valueOf(text);
		}
		if (type == BigInteger.class) {
			return new BigInteger(text);
		}
		// Number or any other numeric type
		return new BigDecimal(text);
	}
}
