/*
 * A sortable table that shows a wrapped sort and filter model but takes its cell editors and
 * renderers from the raw DataGridModel passed in. getCellEditor maps a view cell to model row and
 * column, reuses an editor cached for that cell, and otherwise builds one from the column metadata
 * (a configured library editor or a list editor, shown as a popup or inline) or falls back to the
 * table default for the column class. getCellRenderer calls getCellEditor, so editors that also
 * render double as renderers, and rows carrying an error are wrapped in ErrorIconRenderer. Because
 * cached editors are keyed by model coordinates, clearEditorCache is called whenever the panel
 * replaces the data.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.utils.Log;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.ListEditor;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * This is used to create a table that uses a model to render data
 */

public class DataGridTable extends SortableTable {
	/**
	 * The raw grid model; every row and column used for metadata, values and the cache is in this
	 * model's index space, not the sorted or filtered view.
	 */
	DataGridModel model;
	EditorCache editorCache = new EditorCache();
	int rowHieght;
	boolean renderErrorIcon = true;
	private static String CLASS_NAME = DataGridTable.class.getName();

	/**
	 * Holds editors per model cell under a "row,col" string key, e.g. row 3 column 1 gives "3,1";
	 * a second add for the same cell replaces the first.
	 */
	public class EditorCache {
		Map<String, IEditorCumRenderer> cache = new HashMap<String, IEditorCumRenderer>();

		public String getKey(int row, int col) {
			return row + "," + col;
		}

		public void addToCache(int row, int col, IEditorCumRenderer editor) {
			cache.put(getKey(row, col), editor);
		}

		public IEditorCumRenderer getFromCache(int row, int col) {
			return cache.get(getKey(row, col));
		}

		public void clear() {
			cache.clear();
		}

	}

	/**
	 * The sortable wrapper is what the table displays, while model is kept for lookups; Boolean
	 * and String columns get default editors and String cells a MappingCellRenderer bound to the
	 * raw model.
	 */
	public DataGridTable(SortableTreeTableModel sortableTreeTableModel, DataGridModel model) {
		super(sortableTreeTableModel);
		this.model = model;
		setDefaultEditor(Boolean.class, new BooleanCheckBoxCellEditor());
		setRowSelectionAllowed(true);
		DefaultCellEditor def = new DefaultCellEditor(new JTextField());
		// A click count of 0 lets a text cell start editing on the first click.
		def.setClickCountToStart(0);
		setDefaultEditor(String.class, def);
		setDefaultRenderer(String.class, new MappingCellRenderer(model));
		setRowHeight(Double.valueOf(TablePopupEditor.FAVORTIE_CELL_SIZE.getHeight()).intValue());
		// Swing's terminateEditOnFocusLost property ends the current edit when focus leaves the
		// table.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Tool tip for column headers
		getTableHeader().setDefaultRenderer(new TableCellRenderer() {
			// Captured before the header renderer is replaced, so the replacement can delegate
			// drawing to the original.
			final TableCellRenderer defaultRenderer = getTableHeader().getDefaultRenderer();

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				JComponent component = (JComponent) defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The view column is converted to the model index, so a moved column still shows
				// its own COLUMN_HEADER_TOOL_TIP option as tooltip.
				component.setToolTipText((String) model.getColumnMetaData(table.convertColumnIndexToModel(column)).getAdditionalOptions().get("COLUMN_HEADER_TOOL_TIP"));
				return component;
			}
		});
	}

	/**
	 * Builds an editable, orderable, multi-select list editor whose items are the given list,
	 * which is null when the cell holds no List.
	 */
	public ListEditor getListEditor(List<String> value) {

		ListEditor.ListEditorSpec listEditorSpec = new ListEditor.ListEditorSpec();
		listEditorSpec.setDefaultSelection(null);
		listEditorSpec.setEditable(true);
		listEditorSpec.setExportable(true);
		listEditorSpec.setListOrderable(true);
		listEditorSpec.setSelectMultiple(true);
		listEditorSpec.setValueproviderValues(null);
		listEditorSpec.setValueProviderValuesEditable(true);
		listEditorSpec.setItems(value);
		return new ListEditor(listEditorSpec);
	}

	public void clearEditorCache() {
		editorCache.clear();
	}

	/**
	 * get the library editor for the passed column
	 * @param colData
	 * @param columnValue the current cell value, used for list editors
	 * @return
	 */
	private Editor getLibraryEditor(MetaData.ColumnData colData, Object columnValue) {
		// A configured editor class is tried first; if the factory throws, the error is logged and
		// editor stays null, so the list fallback below can still apply.
		Editor editor = null;
		String editorClassName = colData.getEditorClassName();
		if (editorClassName != null) {
			EditorProperty editorProp = new EditorProperty(editorClassName, colData.getEditorProperties());
			try {
				editor = ConfigEditorFactory.getModifiedEditor(editorProp);
			}
			catch (Exception e) {

				Log.error(CLASS_NAME, "getLibraryEditor", e.getMessage(), e);

			}
		}
		if (editor == null) {
			Class colClass = colData.getType();
			// True when the column type is List or one of its supertypes, such as Object, so such
			// columns get a list editor.
			if (colClass.isAssignableFrom(List.class)) {
				List valueList = null;
				if (columnValue instanceof List)
					valueList = (List) columnValue;
				editor = getListEditor(valueList);
			}
		}
		return editor;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int col) {
		// The view row and column are mapped to the grid model's row and column, which the editors
		// write to.
		row = TableModelWrapperUtils.getActualRowAt(getModel(), row, model);
		col = convertColumnIndexToModel(col);
		// Only library-backed editors are cached; a cell that fell back to a default editor is
		// looked up again on each call.
		TableCellEditor ed = editorCache.getFromCache(row, col);
		if (ed != null)
			return ed;
		boolean isListEditor = false;
		MetaData.ColumnData colData = model.getColumnMetaData(col);
		Class colClass = colData.getType();
		Object modelValue = model.getValueAt(row, col);
		Editor libraryEditor = getLibraryEditor(colData, modelValue);
		// isListEditor only tells TablePopupEditor how to treat the value; it does not decide
		// which editor is built.
		if ((colClass != null && (colClass.isAssignableFrom(List.class))) || (modelValue != null && modelValue.getClass().isAssignableFrom(List.class))) {
			isListEditor = true;
		}
		if (libraryEditor != null) {
			if (colData.isEditorPopUp()) {
				ed = new TablePopupEditor(libraryEditor, row, col, model, isListEditor);
			}
			else{
				ed = new LibraryTableCellEditor(libraryEditor);
			}
			// Cached as IEditorCumRenderer so getCellRenderer can use the same object to paint the
			// cell.
			editorCache.addToCache(row, col, (IEditorCumRenderer) ed);
		}
		else if (ed == null) {
			// The default editor for the column class, shared by the table and not stored in the
			// cache.
			ed = getDefaultEditor(colClass);

		}
		return ed;
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int col) {

		// Asking for the editor here means the first paint of a cell already builds and caches its
		// editor.
		TableCellEditor editor = getCellEditor(row, col);
		// The view row is mapped to the model row to read that row's error state.
		GridData.Row rowData = model.getData().getRow(TableModelWrapperUtils.getActualRowAt(getModel(), row, model));

		TableCellRenderer renderer = null;

		if (editor instanceof IEditorCumRenderer) {
			renderer = (IEditorCumRenderer) editor;
		} else {
			renderer = getDefaultRenderer(model.getColumnClass(convertColumnIndexToModel(col)));
		}
		// A new wrapper is made on each call, so errors set or cleared by validation show on the
		// next repaint.
		if (rowData.hasError())
			return new ErrorIconRenderer(rowData.getError(), renderer);

		return renderer;
	}

}
