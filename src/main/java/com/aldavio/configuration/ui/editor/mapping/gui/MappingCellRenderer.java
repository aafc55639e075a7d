package com.aldavio.configuration.ui.editor.mapping.gui;

import com.jidesoft.grid.TableModelWrapperUtils;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Default renderer of the mapping grid's text cells. A cell fixed by a direct mapping (so not
 * editable) is shown greyed out, and the column's TOOL_TIP option, when present, becomes the
 * cell's tooltip.
 */
public class MappingCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private DataGridModel model;

	public MappingCellRenderer(DataGridModel model) {
		this.model = model;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The table may show the model through sort and filter wrappers, so the row is mapped back
		// to the grid model's row first; when the grid model is not in that chain the view row is
		// taken as is, as DataGridTable does.
		int modelRow = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, model);
		if (modelRow < 0 && row < model.getRowCount()) {
			modelRow = row;
		}
		int modelColumn = table.convertColumnIndexToModel(column);
		boolean fixed = modelRow >= 0 && modelColumn >= 0 && model.hasDirectMapping(modelRow, modelColumn);
		setEnabled(!fixed);
		if (fixed && !isSelected) {
			setForeground(UIManager.getColor("Label.disabledForeground"));
		}

		String toolTip = null;
		MetaData.ColumnData colData = modelColumn >= 0 ? model.getColumnMetaData(modelColumn) : null;
		if (colData != null && colData.getAdditionalOptions() != null) {
			Object option = colData.getAdditionalOptions().get(MetaData.TOOL_TIP);
			if (option != null) {
				toolTip = option.toString();
			}
		}
		setToolTipText(toolTip);
		return this;
	}
}
