/*
 * Renders a table cell holding an Object[] of strings as one semicolon-joined label text; a null
 * value keeps the default rendering.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.combobox.AbstractComboBox;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

// Begin CheckBoxListComboBoxCellRenderer
public class CheckBoxListComboBoxCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	private static final String DELIMITER = ";";

	@SuppressWarnings("unused")
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,boolean hasFocus, int row, int column){
		Component component = super.getTableCellRendererComponent(table, value, isSelected,hasFocus, row, column);
		if(value == null) return component;
		// The value must be an Object[] of Strings, otherwise the casts throw ClassCastException.
		Object[] obj = (Object[])value;
		if (component instanceof AbstractComboBox) {
			((AbstractComboBox) component).setSelectedItem(obj);
		} else if (component instanceof JLabel) {
			String str="";
			for(int i=0;i<obj.length;i++){
				str+=(String)obj[i]+DELIMITER;
			}//end for
			// Strips the trailing delimiter: {"a","b"} builds "a;b;" and becomes "a;b", while an
			// empty array leaves an empty string.
			if(!str.isEmpty())
				str =str.substring(0,str.lastIndexOf(DELIMITER,str.length()));
			((JLabel) component).setText(str);
		}
		return component;
	}
}
// End CheckBoxListComboBoxCellRenderer
