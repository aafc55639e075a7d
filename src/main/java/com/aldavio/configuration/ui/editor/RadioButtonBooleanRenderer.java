/*
 * Paints a Boolean table cell as the same pair of labelled radio buttons the editor uses. One
 * panel and one button pair are reused for every cell. Each call to getTableCellRendererComponent
 * recolours them for the row's selection state, selects the button that matches the cell value,
 * and returns the panel.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.themes.ThemeFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class RadioButtonBooleanRenderer implements TableCellRenderer {
	private JRadioButton yesButton;

	private JRadioButton noButton;

	private JPanel panel;
	
	public RadioButtonBooleanRenderer() {
		this(false);
	}
	public RadioButtonBooleanRenderer(boolean value) {
		this(null);
	}

	/**
	 * A null spec falls back to the default labels. No button is selected until a value is
	 * rendered or set() is called.
	 */
	public RadioButtonBooleanRenderer(RadioButtonBooleanSpec spec) {
		spec = (spec == null) ? new RadioButtonBooleanSpec() : spec;
		panel = new JPanel();
		ButtonGroup group = new ButtonGroup();
		yesButton = createRadioButton(group, spec.getFirstButtonName());
		noButton = createRadioButton(group, spec.getSecondButtonName());
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 15, 0));
		panel.add(yesButton);
		panel.add(noButton);
	}

	private JRadioButton createRadioButton(ButtonGroup group, String text) {
		JRadioButton button = new JRadioButton(text);
		button.setFocusPainted(false);
		button.setOpaque(false);
		group.add(button);
		return button;
	}

	public void set(Object enable) {
		Boolean selected = (Boolean) enable;
		if (selected == null) {
			return;
		}

		if (selected) {
			yesButton.setSelected(true);
		} else {
			noButton.setSelected(true);
		}
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Selected rows take the table's selection background and the theme's selected-row text
		// colour. Other rows take the table background and the theme's normal foreground.
		Color color = isSelected ? table.getSelectionBackground() : table.getBackground();
		panel.setBackground(color);
		
		if(isSelected) {
			yesButton.setForeground(ThemeFactory.getThemeManager().getConfigTableSelectedRowForegroundColor());
			noButton.setForeground(ThemeFactory.getThemeManager().getConfigTableSelectedRowForegroundColor());
		} else {
			yesButton.setForeground(ThemeFactory.getThemeManager().getForegroundColor());
			noButton.setForeground(ThemeFactory.getThemeManager().getForegroundColor());
		}
		
		// Because the buttons are shared, a value that is not a Boolean leaves whichever button
		// the previously painted cell selected.
		if (value != null && value instanceof Boolean) {
			if((Boolean) value) {
				yesButton.setSelected(true);
			} else {
				noButton.setSelected(true);
			}
		}
		return panel;
	}

}
