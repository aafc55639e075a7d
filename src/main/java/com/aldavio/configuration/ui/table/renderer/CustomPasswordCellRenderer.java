package com.aldavio.configuration.ui.table.renderer;

import com.jidesoft.grid.PasswordCellRenderer;

import java.awt.Component;
import java.util.regex.Pattern;

import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.apache.commons.lang.StringUtils;

/**
 * Wrapper class that provides additional customization of
 * <code>PasswordCellRenderer</code>
 * 
 */
public class CustomPasswordCellRenderer extends PasswordCellRenderer {

	private static final long serialVersionUID = 1L;
	private String pwdMaskingPattern = null;
	private char defaultEchoChar = 0;

	public CustomPasswordCellRenderer() {
		this(null);
	}

	public CustomPasswordCellRenderer(final String pwdMaskingPattern) {
		super();
		this.pwdMaskingPattern = pwdMaskingPattern;
	}

	/**
	 * <p>
	 * Return back the password if the pattern from the config matches the value
	 * of password
	 * </p>
	 * {@inheritDoc}
	 */
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {

		// The superclass must return a JPasswordField, or this cast throws.
		JPasswordField comp = (JPasswordField) super
				.getTableCellRendererComponent(table, value, isSelected, hasFocus,
						row, column);

		if (defaultEchoChar == 0) {
			defaultEchoChar = comp.getEchoChar();
		}

		if (value == null) {
			return comp;
		}

		//Show the password in plain format if the pattern matches.
		if (pwdMaskingPattern != null
				&& pwdMaskingPattern instanceof String
				&& StringUtils.isNotBlank(pwdMaskingPattern)) {

			// Pattern.matches needs the whole string to match and compiles the pattern on every
			// call. An invalid pattern throws PatternSyntaxException.
			boolean matches = Pattern.matches(pwdMaskingPattern, value
					.toString());

			if (matches) {
				// Echo char 0 turns masking off, so the value shows as plain text.
				comp.setEchoChar((char) 0);
			} else {
				comp.setEchoChar(defaultEchoChar);
			}
		}
		return comp;
	}
}
