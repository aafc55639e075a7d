package com.aldavio.configuration.ui.table;

import com.indigo.utils.Log;
import com.indigo.utils.gui.ButtonUtil;
import com.jidesoft.grid.AbstractMultiTableModel;
import com.jidesoft.grid.CheckBoxListComboBoxCellEditor;
import com.aldavio.configuration.ui.editor.AbstractConfigEditor;
import com.aldavio.configuration.ui.editor.ConfigPropertyCellEditor;
import com.aldavio.configuration.ui.editor.IConfigEditor;
import com.aldavio.configuration.ui.table.editor.CustomListComboBoxCellEditor;
import com.aldavio.configuration.ui.table.editor.OperationListenerEditor;
import com.aldavio.library.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Base of the table editors: a table of rows of attribute values, one column per
 * {@link AttributeColumn}, with the row number shown in a fixed column on the left, and a button
 * bar to add and delete rows and to export or import rows as XML or (when enabled) CSV.
 * <p>
 * The value handled by {@link #set(Object)} and {@link #get()} is an {@link AttributesDataCollection}.
 * Subclasses build the columns and the model, then call {@link #createComponents()}, lay the panel
 * out ({@link #layoutPanel()}, {@link #addButtons()}), and call {@link #registerCustomComponents()}
 * and {@link #updateColumnWidths()} whenever the columns change.
 * <p>
 * Cells are validated through {@link #validateEachCell(Object)} with the editor's value each time
 * the data is set or a cell changes, and again, together with
 * {@link #doAdditionalValidation(Object, boolean)}, before OK is accepted. Failures collect in
 * {@link #result}: failed cells get a red border with the message as tooltip, and the failures are
 * published through {@link #addToValidationMap()}. Cells listed in {@link #disabledColumnsForRow}
 * for their row (by column key) are shown greyed and cannot be edited.
 */
public abstract class AttributesTableEditorPanel extends AbstractConfigEditor implements OperationListenerEditor {

	private static final String CLASS_NAME = AttributesTableEditorPanel.class.getName();

	protected static final String NEW_LINE = "\n";

	private static final int DEFAULT_COUNT_COLUMN_WIDTH = 30;

	private static final int DEFAULT_COLUMN_WIDTH = 120;

	private static final Border FAILURE_BORDER = BorderFactory.createLineBorder(Color.RED);

	private static final Border NO_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

	/** The data columns, in model order after the row number column. */
	protected List<AttributeColumn> columns = new ArrayList<AttributeColumn>();

	protected AttributesTableModel tableModel;

	/** The table of the data columns; the row numbers are in the scroll pane's row header table. */
	protected JTable mainTable;

	protected CountColumnScrollPane scrollPane;

	/** The editor component: the table in the centre, the button bar added by the subclass. */
	protected JPanel contentPanel = new JPanel(new BorderLayout());

	/** The button bar. */
	protected JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));

	/** Row index to the keys of the columns disabled in that row. */
	protected Map<Integer, List<String>> disabledColumnsForRow = new HashMap<Integer, List<String>>();

	protected int visibleDataColumns = AttributesTableDescriptor.DEFAULT_VISIBLE_DATA_COLUMNS;

	protected int panelHeight = AttributesTableDescriptor.DEFAULT_PANEL_HEIGHT;

	protected int countColumnWidth = DEFAULT_COUNT_COLUMN_WIDTH;

	/** Whether the descriptor says the table serves a table-based enumeration editor. */
	protected boolean usedAsTableEditor;

	/** Set by the subclass once createComponents and the layout have run. */
	protected boolean componentsCreated;

	protected ValidationResult result = new ValidationResult();

	private boolean enableImportExportCsv;

	private List<JButton> availableActions = new ArrayList<JButton>();

	/** Set while this panel itself changes the data, so the change is not validated twice. */
	private boolean updating;

	private final TableModelListener modelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			onModelChanged(e);
		}
	};

	protected AttributesTableEditorPanel() {
		super();
	}

	/** Lays out the panel and its buttons; called once the components exist. */
	protected abstract void layoutComponents();

	/** Exports the selected rows to an XML file. */
	protected abstract void exportAction();

	/** Imports rows from an XML file. */
	protected abstract void importAction();

	/** Exports the selected rows (or only the headers) to a CSV file. */
	protected abstract void exportCSVAction();

	/** Imports rows from a CSV file. */
	protected abstract void importCSVAction() throws Exception;

	/**
	 * Validates every cell of the value returned by {@link #get()}, recording failures in
	 * {@link #result}.
	 *
	 * @return true when every cell is valid
	 */
	protected abstract boolean validateEachCell(Object object);

	/**
	 * Validation beyond single cells, run before OK is accepted.
	 *
	 * @param cellValidSuccess whether every cell passed
	 * @return further failures, or null for none
	 */
	protected abstract ValidationResult doAdditionalValidation(Object object, boolean cellValidSuccess) throws Exception;

	/** Publishes the failures in {@link #result}; nothing by default. */
	protected void addToValidationMap() {
	}

	/** Withdraws the published failures; nothing by default. */
	protected void removeFromValidationMap() {
	}

	/**
	 * The editor of a column, chosen before the column's own custom editor.
	 *
	 * @return null to use the column's custom editor, or the enumeration combo for enumeration
	 *         columns
	 */
	protected TableCellEditor getColumnCellEditor(TableColumn tableColumn) {
		return null;
	}

	public void setEnableImportExportCsv(boolean enableImportExportCsv) {
		this.enableImportExportCsv = enableImportExportCsv;
	}

	/**
	 * Creates the tables, the scroll pane and the row and import/export buttons for the current
	 * model. The buttons are placed by {@link #addButtons()}.
	 */
	protected void createComponents() {
		mainTable = new DataTable(tableModel);
		mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		mainTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		mainTable.setDefaultRenderer(Object.class, new DataCellRenderer());
		mainTable.setDefaultRenderer(String[].class, new DataCellRenderer());
		scrollPane = new CountColumnScrollPane(mainTable);
		createActions();
	}

	private void createActions() {
		availableActions.clear();
		availableActions.add(createButton("Add Row", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				tableModel.addRow();
			}
		}));
		availableActions.add(createButton("Delete Row", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				int[] selectedRows = mainTable.getSelectedRows();
				if (selectedRows.length == 0) {
					UIUtils.showMessage("Please select the rows to delete.", mainTable);
					return;
				}
				tableModel.removeRow(selectedRows);
			}
		}));
		availableActions.add(createButton("Export", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				exportAction();
			}
		}));
		availableActions.add(createButton("Import", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				importAction();
			}
		}));
		if (enableImportExportCsv) {
			availableActions.add(createButton("Export CSV", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopEditing();
					exportCSVAction();
				}
			}));
			availableActions.add(createButton("Import CSV", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopEditing();
					try {
						importCSVAction();
					} catch (Exception ex) {
						Log.error(CLASS_NAME, "importCSVAction", "CSV import failed : " + ex.getMessage(), ex);
						UIUtils.showError("Import Failed : " + ex.getMessage(), mainTable);
					}
				}
			}));
		}
	}

	private static JButton createButton(String text, ActionListener listener) {
		JButton button = new JButton(text);
		ButtonUtil.makeThin(button);
		button.addActionListener(listener);
		return button;
	}

	/** Puts the table in the centre of the content panel. */
	protected void layoutPanel() {
		contentPanel.add(scrollPane, BorderLayout.CENTER);
	}

	/** Adds the row and import/export buttons to the button bar, after any already there. */
	protected void addButtons() {
		for (JButton button : availableActions) {
			buttons.add(button);
		}
	}

	/**
	 * @return a new list of the row and import/export buttons, which the caller may change
	 */
	public List<JButton> getAvailableActions() {
		return new ArrayList<JButton>(availableActions);
	}

	/**
	 * Gives every table column its editor and renderer: the subclass's column editor (asked only
	 * for columns with a key), else the column's custom editor, else a combo of the column's values
	 * for enumeration columns; and the column's custom renderer when it has one.
	 */
	protected void registerCustomComponents() {
		if (mainTable == null) {
			return;
		}
		for (int i = 0; i < mainTable.getColumnModel().getColumnCount(); i++) {
			TableColumn tableColumn = mainTable.getColumnModel().getColumn(i);
			AttributeColumn column = tableModel.getTableColumn((String) tableColumn.getHeaderValue());
			if (column == null) {
				continue;
			}
			// user defined columns have no key, and so no description to build an editor from
			TableCellEditor editor = column.getActualKey() != null ? getColumnCellEditor(tableColumn) : null;
			if (editor == null) {
				editor = column.getCustomEditor();
			}
			if (editor == null && column.isEnumeration()) {
				editor = column.getSelectionMode() == ValueSelectionMode.MULTIPLE_SELECTION
						? new CheckBoxListComboBoxCellEditor(column.getValues())
						: new CustomListComboBoxCellEditor(column.getValues(), column.isEditable(), column.getType());
			}
			tableColumn.setCellEditor(editor);
			tableColumn.setCellRenderer(column.getCustomRenderer());
		}
	}

	/**
	 * Applies the columns' own widths (others keep theirs), the row number column width and the
	 * visible size: about {@link #visibleDataColumns} columns wide and {@link #panelHeight} high.
	 */
	protected void updateColumnWidths() {
		if (mainTable == null) {
			return;
		}
		int visibleWidth = 0;
		for (int i = 0; i < mainTable.getColumnModel().getColumnCount(); i++) {
			TableColumn tableColumn = mainTable.getColumnModel().getColumn(i);
			AttributeColumn column = tableModel.getTableColumn((String) tableColumn.getHeaderValue());
			if (column != null && column.getColumnWidth() > 0) {
				tableColumn.setPreferredWidth(column.getColumnWidth());
			}
			if (i < visibleDataColumns) {
				visibleWidth += Math.max(tableColumn.getPreferredWidth(), DEFAULT_COLUMN_WIDTH);
			}
		}
		mainTable.setPreferredScrollableViewportSize(new Dimension(visibleWidth, panelHeight));
		JTable rowHeaderTable = scrollPane.getRowHeaderTable();
		if (rowHeaderTable.getColumnModel().getColumnCount() > 0) {
			rowHeaderTable.getColumnModel().getColumn(0).setPreferredWidth(countColumnWidth);
		}
		rowHeaderTable.setPreferredScrollableViewportSize(new Dimension(countColumnWidth, panelHeight));
	}

	/**
	 * Shows the rows of an AttributesDataCollection (anything else clears the table) and
	 * validates them.
	 */
	public void set(Object value) {
		stopEditing();
		updating = true;
		try {
			if (value instanceof AttributesDataCollection) {
				tableModel.setDataCollection((AttributesDataCollection) value);
			} else {
				tableModel.setDataCollection(new AttributesDataCollection());
			}
		} finally {
			updating = false;
		}
		validateCells();
	}

	/**
	 * Ends any cell edit and returns the rows shown, as the AttributesDataCollection the table
	 * works on.
	 */
	public Object get() throws Exception {
		stopEditing();
		return tableModel.getSelectedObjects();
	}

	public void clear() {
		stopEditing();
		tableModel.clear();
	}

	public JComponent getEditorComponent() {
		return contentPanel;
	}

	/**
	 * Enables or disables the table and the row and import/export buttons.
	 */
	@Override
	public void setEditable(boolean editable) {
		if (mainTable != null) {
			mainTable.setEnabled(editable);
		}
		for (JButton button : availableActions) {
			button.setEnabled(editable);
		}
	}

	/**
	 * Hands editors that follow other values (IConfigEditor cell editors) the cells of each row, in
	 * row order; the editors are told again about the row being edited whenever an edit starts.
	 */
	protected void setEditorsValues(AttributesDataCollection data) {
		if (data == null) {
			return;
		}
		for (int row = 0; row < data.getRowCount(); row++) {
			notifyDependentEditors(data.getRow(row));
		}
	}

	private void notifyDependentEditors(List<Serializable> row) {
		if (row == null) {
			return;
		}
		for (AttributeColumn column : columns) {
			TableCellEditor editor = column.getCustomEditor();
			if (!(editor instanceof ConfigPropertyCellEditor)
					|| !(((ConfigPropertyCellEditor) editor).getEditor() instanceof IConfigEditor)) {
				continue;
			}
			IConfigEditor configEditor = (IConfigEditor) ((ConfigPropertyCellEditor) editor).getEditor();
			for (int i = 0; i < columns.size() && i < row.size(); i++) {
				AttributeColumn other = columns.get(i);
				if (other != column) {
					configEditor.onConfigChange(other.getActualKey(), row.get(i));
				}
			}
		}
	}

	/**
	 * Validates the table and accepts OK only when every check passes; on failure the reasons are
	 * published and the failed cells marked.
	 */
	public boolean preOkHook() {
		stopEditing();
		try {
			Object value = get();
			boolean cellValidSuccess = validateEachCell(value);
			result.addAll(doAdditionalValidation(value, cellValidSuccess));
		} catch (Exception e) {
			Log.error(CLASS_NAME, "preOkHook", "Validation failed : " + e.getMessage(), e);
			result.addValidationFailure(0, 0, "", "Internal error: " + e.getMessage());
		}
		repaintTable();
		if (result.isSuccessful()) {
			removeFromValidationMap();
			return true;
		}
		addToValidationMap();
		return false;
	}

	public void postOkHook() {
	}

	public boolean preCancelHook() {
		return true;
	}

	/**
	 * Drops any pending cell edit.
	 */
	public void postCancelHook() {
		if (mainTable != null && mainTable.isEditing()) {
			mainTable.getCellEditor().cancelCellEditing();
		}
	}

	private void stopEditing() {
		if (mainTable != null && mainTable.isEditing() && !mainTable.getCellEditor().stopCellEditing()) {
			mainTable.getCellEditor().cancelCellEditing();
		}
	}

	/**
	 * Validates every cell of the current value; failures end up in {@link #result}.
	 */
	private void validateCells() {
		if (tableModel == null || columns == null) {
			return;
		}
		try {
			validateEachCell(get());
		} catch (Exception e) {
			Log.error(CLASS_NAME, "validateCells", "Validation failed : " + e.getMessage(), e);
		}
		repaintTable();
	}

	private void repaintTable() {
		if (mainTable != null) {
			mainTable.repaint();
		}
	}

	/**
	 * Rows added, deleted or replaced, or columns changed, outside {@link #set(Object)}: the
	 * disabled columns are worked out again by row and the table revalidated. A single edited
	 * cell is left to {@link #onCellEdited(int, int)}.
	 */
	private void onModelChanged(TableModelEvent e) {
		if (updating || e.getColumn() != TableModelEvent.ALL_COLUMNS) {
			return;
		}
		rebuildDisabledColumns();
		validateCells();
	}

	/**
	 * An edited cell (onModelChanged skips its model event) re-evaluates the disabled columns of
	 * its row when its column has dependencies, and the table is revalidated.
	 */
	private void onCellEdited(int row, int dataColumn) {
		updateDisabledColumns(row, dataColumn);
		validateCells();
	}

	private void rebuildDisabledColumns() {
		disabledColumnsForRow.clear();
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			for (int column = 0; column < columns.size(); column++) {
				updateDisabledColumns(row, column);
			}
		}
	}

	/**
	 * Recomputes, for one row, the columns a dependency column disables: those listed for other
	 * values of the column and not for its current value.
	 */
	private void updateDisabledColumns(int row, int column) {
		if (column >= columns.size() || !columns.get(column).hasDependencies()) {
			return;
		}
		Map<String, List<String>> dependencies = columns.get(column).getDependencies();
		Object value = tableModel.getValueAt(row, column + 1);
		String text = value == null ? null : value.toString();
		List<String> enabled = text == null ? null : dependencies.get(text);
		List<String> disabled = disabledColumnsForRow.get(row);
		if (disabled == null) {
			disabled = new ArrayList<String>();
		}
		for (Map.Entry<String, List<String>> entry : dependencies.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			for (String key : entry.getValue()) {
				boolean disable = text != null && !entry.getKey().equals(text) && (enabled == null || !enabled.contains(key));
				if (disable) {
					if (!disabled.contains(key)) {
						disabled.add(key);
					}
				} else {
					disabled.remove(key);
				}
			}
		}
		if (disabled.isEmpty()) {
			disabledColumnsForRow.remove(row);
		} else {
			disabledColumnsForRow.put(row, disabled);
		}
	}

	/**
	 * @param dataColumn the index of the column among {@link #columns}
	 */
	private boolean isCellDisabled(int row, int dataColumn) {
		List<String> disabled = disabledColumnsForRow.get(row);
		return disabled != null && dataColumn >= 0 && dataColumn < columns.size()
				&& disabled.contains(columns.get(dataColumn).getActualKey());
	}

	/**
	 * The table of the data columns. It skips the model's header column (the row number, shown
	 * by the scroll pane's row header table), greys disabled cells, marks failed cells and hands
	 * dependent editors the values of the row being edited.
	 */
	private class DataTable extends JTable {

		private static final long serialVersionUID = 1L;

		DataTable(TableModel model) {
			super(model);
		}

		/**
		 * Moves the panel's model listener along with the model.
		 */
		@Override
		public void setModel(TableModel model) {
			if (getModel() != null) {
				getModel().removeTableModelListener(modelListener);
			}
			super.setModel(model);
			model.addTableModelListener(modelListener);
		}

		@Override
		public void createDefaultColumnsFromModel() {
			super.createDefaultColumnsFromModel();
			TableModel model = getModel();
			if (model instanceof AbstractMultiTableModel) {
				for (int i = getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					TableColumn tableColumn = getColumnModel().getColumn(i);
					if (((AbstractMultiTableModel) model).getColumnType(tableColumn.getModelIndex()) != AbstractMultiTableModel.REGULAR_COLUMN) {
						removeColumn(tableColumn);
					}
				}
			}
			// columns are recreated when columns are added or deleted
			if (tableModel != null && tableModel == model) {
				registerCustomComponents();
				updateColumnWidths();
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return super.isCellEditable(row, column) && !isCellDisabled(row, convertColumnIndexToModel(column) - 1);
		}

		/**
		 * When the value comes from the cell editor, the follow-up waits until the edit has ended:
		 * validating reads the value through get(), which would end the edit again.
		 */
		@Override
		public void setValueAt(Object value, final int row, int column) {
			super.setValueAt(value, row, column);
			final int dataColumn = convertColumnIndexToModel(column) - 1;
			if (isEditing()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						onCellEdited(row, dataColumn);
					}
				});
			} else {
				onCellEdited(row, dataColumn);
			}
		}

		@Override
		public Component prepareEditor(TableCellEditor editor, int row, int column) {
			if (tableModel != null) {
				notifyDependentEditors(tableModel.getRow(row));
			}
			return super.prepareEditor(editor, row, column);
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			Component component = super.prepareRenderer(renderer, row, column);
			int dataColumn = convertColumnIndexToModel(column) - 1;
			boolean disabled = isCellDisabled(row, dataColumn);
			component.setEnabled(isEnabled() && !disabled);
			if (disabled && !isRowSelected(row)) {
				Color background = UIManager.getColor("Panel.background");
				if (background != null) {
					component.setBackground(background);
				}
			}
			if (component instanceof JComponent) {
				JComponent jComponent = (JComponent) component;
				String failure = result.getValidationFailure(row, dataColumn);
				if (failure != null) {
					jComponent.setBorder(FAILURE_BORDER);
					jComponent.setToolTipText(failure);
				} else if (jComponent.getBorder() == FAILURE_BORDER) {
					// a renderer component reused from a failed cell
					jComponent.setBorder(NO_BORDER);
					jComponent.setToolTipText(null);
				}
			}
			return component;
		}
	}

	/**
	 * Default renderer of the data cells; multiple selections (String[]) show as a joined list.
	 */
	private static class DataCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		protected void setValue(Object value) {
			if (value instanceof String[]) {
				setText(StringUtilities.buildDisplayValue((String[]) value));
			} else {
				super.setValue(value);
			}
		}
	}

	/**
	 * A scroll pane for the data table whose row header is a table of the model's header column
	 * (the row number), sharing the data table's model and row selection.
	 */
	protected static class CountColumnScrollPane extends JScrollPane {

		private static final long serialVersionUID = 1L;

		private final JTable mainTable;

		private final JTable rowHeaderTable;

		CountColumnScrollPane(JTable mainTable) {
			super(mainTable);
			this.mainTable = mainTable;
			rowHeaderTable = new JTable(mainTable.getModel()) {
				private static final long serialVersionUID = 1L;

				@Override
				public void createDefaultColumnsFromModel() {
					super.createDefaultColumnsFromModel();
					TableModel model = getModel();
					for (int i = getColumnModel().getColumnCount() - 1; i >= 0; i--) {
						TableColumn tableColumn = getColumnModel().getColumn(i);
						boolean header = model instanceof AbstractMultiTableModel
								? ((AbstractMultiTableModel) model).getColumnType(tableColumn.getModelIndex()) == AbstractMultiTableModel.HEADER_COLUMN
								: tableColumn.getModelIndex() == 0;
						if (!header) {
							removeColumn(tableColumn);
						}
					}
				}

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			rowHeaderTable.setSelectionModel(mainTable.getSelectionModel());
			rowHeaderTable.setFocusable(false);
			rowHeaderTable.setRowHeight(mainTable.getRowHeight());
			rowHeaderTable.setBackground(UIManager.getColor("TableHeader.background"));
			DefaultTableCellRenderer countRenderer = new DefaultTableCellRenderer();
			countRenderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
			rowHeaderTable.setDefaultRenderer(Object.class, countRenderer);
			rowHeaderTable.setDefaultRenderer(Integer.class, countRenderer);
			setRowHeaderView(rowHeaderTable);
			setCorner(JScrollPane.UPPER_LEFT_CORNER, rowHeaderTable.getTableHeader());
		}

		public JTable getRowHeaderTable() {
			return rowHeaderTable;
		}

		/**
		 * Shows another model in both tables.
		 */
		public void setTableModel(TableModel model) {
			rowHeaderTable.setModel(model);
			mainTable.setModel(model);
		}
	}
}
