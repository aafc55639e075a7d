/*
 * Marks configuration properties that have uncommitted changes. A delegate renderer draws the
 * cell, or the default label does when there is none. The view row is then mapped to a model row
 * to find the property, and its name is checked against the config's modified keys. Modified plain
 * properties are replaced by a shared label with the uncommitted icon, inline ones get the icon on
 * their first child label, and read-only ones are disabled without a border.
 */
package com.aldavio.configuration.ui.table.renderer;

import com.indigo.utils.Log;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ui.editor.ConfigDescriptionPropertyEditor;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * ConfigChangeRenderer.java highlight the field if they are modified.
 * 
 */
public class ConfigChangeRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private TableCellRenderer renderer;
	private Config config;
	private PropertyTable pTable;
	private PropertyTableModel tableModel;
	/**
	 * Reused for every modified cell. Only its text changes per call, because its icon is set once
	 * here.
	 */
	private JLabel modifiedIconLabel = new JLabel();

	public ConfigChangeRenderer(Config config, PropertyTable pTable,
			PropertyTableModel tableModel) {
		this.config = config;
		this.pTable = pTable;
		this.tableModel = tableModel;
		this.modifiedIconLabel.setIcon(ConfigUIUtil.getUncommitedConfigIcon());
	}

	public ConfigChangeRenderer(Config config, PropertyTable pTable,
			PropertyTableModel tableModel, TableCellRenderer renderer) {
		this(config, pTable, tableModel);
		this.renderer = renderer;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component component;

		if (renderer != null) {
			component = renderer.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		} else {
			component = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}
		ConfigChangeInfo changeInfo = ConfigHelper.getConfigChangeInfo(config);

		// Get actual row index from table model.
		int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable
				.getModel(), row, tableModel);
		// The table is cast here, so it must be a PropertyTable. The mapped index, not the view
		// row, picks the property, so a row reordered by a wrapping model still shows its own
		// property's state.
		Property property = ((PropertyTable) table).getPropertyTableModel()
				.getPropertyAt(actualRowIndex);

		if ((property != null) && (property.isEditable())) {

			component.setEnabled(true);

			if (changeInfo.getModifiedConfigKeys().contains(property.getName())) {

				boolean isInlineComponent = false;

				if (property instanceof ConfigDescriptionPropertyEditor.ConfigProperty) {
					isInlineComponent = ((ConfigDescriptionPropertyEditor.ConfigProperty) property)
							.isInlineComponent();
				}

				// Non-inline cells drop the delegate's component entirely, so any selection colors
				// it set do not appear. Only the display name and the icon show.
				if (!isInlineComponent) {
					modifiedIconLabel.setText(property.getDisplayName());
					return modifiedIconLabel;
				}

				// Any failure here is logged and the undecorated component is still returned, such
				// as a component that is not a JComponent or has no children.
				try {
					//Customize InLine component to display the icon.
					JComponent comp = (JComponent) component;
					Component labelComp = comp.getComponent(0);
					if (labelComp instanceof JLabel) {
						((JLabel) labelComp).setIcon(ConfigUIUtil
								.getUncommitedConfigIcon());
					}
				} catch (Exception ex) {
					Log.error(getClass().getName(),
							"getTableCellRendererComponent", ex.getMessage());
				}
			}
		} else {
			((JComponent) component).setBorder(null);
			component.setEnabled(false);
		}
		return component;
	}
}
