/*
 * Replaces a stored cell value with its display text from the value map of the config
 * description's value provider. The wrapped renderer, or the default label, draws the cell first.
 * For example, with a map {1 → "High"} and value 1, a combo box selects "High" and a label shows
 * "High". Cells keep the delegate's output when the provider is missing, is not an
 * AbstractValueProvider, has no map, or has no entry for the value.
 */
package com.aldavio.configuration.ui.table.renderer;

import com.jidesoft.combobox.AbstractComboBox;
import com.aldavio.configuration.AbstractValueProvider;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.library.util.TwoWayMap;

import java.awt.Component;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Wrapper of a cell renderer that shows the value mapped by the value
 * provider of the config description.
 * 
 * 
 */
public class CustomListComboCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private TableCellRenderer renderer;
	private ConfigDescription configDescription;

	public CustomListComboCellRenderer(
			final TableCellRenderer renderer,
			final ConfigDescription configDescription) {
		super();
		this.renderer = renderer;
		this.configDescription = configDescription;
	}

	/**
	 * <p>
	 * This handles the display of the value based on ValueMap.
	 * </p>
	 * {@inheritDoc}
	 */
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {

		Component component;

		if (renderer != null) {
			component = renderer.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		} else {
			component = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}

		// configDescription is dereferenced on every call, so it must not be null.
		ValueProvider valueProvider = configDescription.getValueProvider();
		if (valueProvider == null) {
			return component;
		}

		TwoWayMap<Serializable, String> valueMap = null;
		if (valueProvider instanceof AbstractValueProvider) {
			valueMap = ((AbstractValueProvider) valueProvider).getValueMap();
			// The raw TwoWayMap casts let the untyped cell value be passed as a key.
			if (valueMap == null || ((TwoWayMap) valueMap).getByKey(value) == null) {
				return component;
			}

			if (component instanceof AbstractComboBox) {
				((AbstractComboBox) component).setSelectedItem(((TwoWayMap) valueMap)
						.getByKey(value));
			} else if (component instanceof JLabel) {
				((JLabel) component).setText((String) ((TwoWayMap) valueMap).getByKey(value));
			}
		}
		return component;
	}
}
