/*
 * Adapts an Editor into a Swing TableCellEditor for one configuration property. When editing
 * starts, getTableCellEditorComponent loads the cell value into the editor and returns either the
 * editor's own component, with an icon from the registry when one is set, or a new CustomComboBox
 * that shows the editor in a popup. The popup route is chosen by a display-aware editor's display
 * type, or else by the description's two popup custom properties. getCellEditorValue reads the
 * result back from the same editor.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.combobox.AbstractComboBox;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.wrappers.AbstractDisplayAwareEditor;
import com.aldavio.library.ui.editor.Editor;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class ConfigPropertyCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;
	private Editor editor;
	private ConfigDescription cd;
	private MouseListener listener;
	
	public ConfigPropertyCellEditor(Editor editor, final ConfigDescription cd){
		this.editor = editor;
		this.cd = cd;
		final JComponent component = editor.getEditorComponent();
		if(component instanceof JCheckBox){
			// A check box stops editing as soon as it has been clicked.
			component.setBorder(BooleanCheckBoxCellEditor.DEFAULT_CELL_EDITOR_BORDER);
			listener = new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					// The listener removes itself on the first release, so only one click per cell
					// editor instance commits the edit.
					component.removeMouseListener(listener);
					stopCellEditing();
				}
			};
			component.addMouseListener(listener);
		}
	}
	
	public ConfigDescription getCd(){
		return cd;
	}
	
	
	/**
	 * Any change event commits the edit at once.
	 */
	public void stateChanged(ChangeEvent e) {
		stopCellEditing();
	}


	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex){
		// For Boolean cells the passed value is not used; the editor is reloaded from the check
		// box's own selected state, and only when the component is enabled and is a check box.
		if (value instanceof Boolean) {
			if (editor.getEditorComponent().isEnabled()) {
				if(editor.getEditorComponent() instanceof JCheckBox){
					editor.set(((JCheckBox) editor.getEditorComponent()).isSelected());
				}
			}
		} else {
			editor.set(value);
		}
		boolean popIt = false;
		/**
		 * A display aware editor decides itself whether it pops up;
		 * otherwise the custom properties of the config description decide.
		 */
		ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS displayOption = getDisplayOption(editor); 
		// A display-aware editor asking for POPUP or DIALOG forces the popup route regardless of
		// the custom properties.
		if(displayOption == ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.POPUP || displayOption == ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG ) { 
			popIt = true;
		}
		if (popIt == false) {
			boolean displayEditorAsPopup = getDisplayEditorAsPopup();
			boolean popupAsDialog = getPopupAsDialog();
			// Either custom property being true is enough to pop up; a missing property counts as
			// false.
			popIt = displayEditorAsPopup || popupAsDialog;
		}
		if(popIt == false){
			// Inline editing strips the border so the editor fills the cell; the icon wrapper is
			// keyed by the editor's class name.
			editor.getEditorComponent().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			return ConfigDescriptionPropertyEditorHelper.addIconToEditorComponent(editor.getClass().getName(), editor.getEditorComponent());
		}
		
		// A new combo is built on every call, wrapping the shared editor and this cell editor.
		final AbstractComboBox combo = new CustomComboBox(editor, cd, value, this);
		
		return combo;
	}


	private boolean getDisplayEditorAsPopup() {
		Object displayEditorAsPopupCustomProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey());
		return displayEditorAsPopupCustomProperty != null ? PropertyFile.isTrue(displayEditorAsPopupCustomProperty.toString()) : false;
	}


	private boolean getPopupAsDialog() {
		Object popupAsDialogCustomProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG.getKey());
		return popupAsDialogCustomProperty != null ? PropertyFile.isTrue(popupAsDialogCustomProperty.toString()) : false;
	}


	private ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS getDisplayOption(Editor editor) {
		// Editors that are not display-aware report NONE, leaving the choice to the custom
		// properties.
		if(!(editor instanceof AbstractDisplayAwareEditor)) {
			return ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.NONE;
		}
		AbstractDisplayAwareEditor displayAwareEditor = (AbstractDisplayAwareEditor)editor;
		return displayAwareEditor.getDisplayType();
	}


	public Object getCellEditorValue() {
		try{
			return editor.get();
		}catch(Exception e){
			// Any failure while reading the editor is printed and turned into a null cell value.
			e.printStackTrace();
			return null;
		}

	}
	
	public boolean shouldSelectCell(EventObject anEvent) {
		// Editing always selects the cell.
		return true;
	}
	
	public void setEditorValue(Object value ) {
		editor.set(value);
	}
	
	public Editor getEditor() {
                return editor;
        }
	
}
