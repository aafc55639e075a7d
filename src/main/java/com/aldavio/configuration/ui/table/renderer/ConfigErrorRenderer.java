/*
 * Puts a validation-error icon on configuration properties that have errors. A delegate or the
 * default label renders first, and the view row is mapped to the model row to find the property.
 * The config child with the property's name is then checked for validation errors through the
 * event controller. The icon is added only when the session user's permission set on that child is
 * null or lacks READ. It goes on the label itself or on an inline component's first child label,
 * and read-only properties are rendered disabled.
 */
package com.aldavio.configuration.ui.table.renderer;

import com.indigo.utils.Log;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * ConfigErrorRenderer.java highlight the field if it has validation errors.
 * 
 */
public class ConfigErrorRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private TableCellRenderer renderer;
	private Config config;
	private PropertyTable pTable;
	private PropertyTableModel tableModel;

	public ConfigErrorRenderer(Config config, PropertyTable pTable,
			PropertyTableModel tableModel) {
		this.config = config;
		this.pTable = pTable;
		this.tableModel = tableModel;
	}

	public ConfigErrorRenderer(Config config, PropertyTable pTable,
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
			// This renderer reuses itself for every cell, so an icon left from an earlier error
			// cell is cleared before drawing.
			setIcon(null);
			component = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}

		// Get actual row index from table model.
		int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable
				.getModel(), row, tableModel);

		// The table is cast to PropertyTable, so it must be one, and the lookup uses the mapped
		// model index.
		Property property = ((PropertyTable) table).getPropertyTableModel()
				.getPropertyAt(actualRowIndex);

		if ((property != null) && (property.isEditable())) {
			component.setEnabled(true);

			// A property with no child config of the same name gets no error check.
			Config childConfig = config.getChild(property.getName());

			if ((childConfig != null)
					&& ConfigEventController.getInstance()
							.hasValidationErrors(childConfig)) {

				String user = ConfigManagerStartup.getInstance()
						.getSessionUser();
				Set<Permissions.PERMISSION> userPermissions = childConfig
						.getPermissions(user);

				// if the user doesn't have read permission then display
				// warning
				if ((userPermissions == null)
						|| (!userPermissions
								.contains(Permissions.PERMISSION.READ))) {

					if (component instanceof JLabel) {
						((JLabel) component).setIcon(ConfigUIUtil
								.getValidationErrorIcon());
					} else {
						// Failures such as a component with no children are logged, and the
						// component is returned without the icon.
						try {
							JComponent comp = (JComponent) component;

							Component labelComp = comp.getComponent(0);
							if (labelComp instanceof JLabel) {
								((JLabel) labelComp).setIcon(ConfigUIUtil
										.getValidationErrorIcon());
							}
						} catch (Exception ex) {
							Log.error(getClass().getName(),
									"getTableCellRendererComponent", ex
											.getMessage());
						}
					}

				}
			}

		} else {
			component.setEnabled(false);
		}
		return component;
	}
}
