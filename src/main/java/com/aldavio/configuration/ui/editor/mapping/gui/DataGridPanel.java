package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.neuron.gui.MainPTSFrame;
import com.indigo.utils.gui.ImageLoader;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.FilterableTreeTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.tooltip.ExpandedTipUtils;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Represents the promoted grid panel that will be used to display
 * the customized list of values displayed in a grid.
 * 
 * This will include a Table used to display the list of values
 * and other supporting buttons and features.
 * 
 */
public class DataGridPanel extends JPanel {

	public static final String ALL = "ALL";
	/**
	 * Button labels. DELETE_BUTTON and CLEAR_ALL_BUTTON are also the titles of their confirmation
	 * dialogs.
	 */
	public static final String ADD_BUTTON = "Add Row";
	public static final String DELETE_BUTTON = "Delete Row(s)";
	public static final String CLEAR_ALL_BUTTON = "Clear All";
	public static final String DeleteWarning = "Are you sure you want to delete the selected rows?";
	public static final String ClearWarning = "Are you sure you want to clear the data?";

	DataGridTable table;
	JPanel quickSearchPanel;
	DataGridModel model;
	MetaData metadata;
	GridData gridData;
	QuickTableFilterField filterField;
	JButton add;
	JButton delete;
	JButton clear;
	
	Map<String, String> validationData;
	
	/**
	 * validateData stores these tooltip texts on rows as error strings. DataGridTable then shows
	 * them through ErrorIconRenderer.
	 */
	public static final String duplicateToolTip = "Duplicate Entry";
	public static final String emptyKeyColToolTip = "Empty Key Column";

	static int DATA_GRID_WIDTH = MappingEditorPanel.EDITOR_PANEL_WIDTH;
	static int TABLE_HIEGHT = 150;
	static int DATA_GRID_HIEGHT = MappingEditorPanel.EDITOR_PANEL_HIEGHT - 50;

	/**
	 * Constructor to initialize the panel
	 * 
	 * @param metadata : A meta-data that represents the data model
	 * @param gridData : A dataList that is populated into the table
	 */
	public DataGridPanel(MetaData metadata, GridData gridData) {
		this.metadata = metadata;
		this.gridData = gridData;
		createGui();
	}

	/**
	 * Initializes the components of the Panel
	 */
	private void createGui() {
		JPanel mainPanel = new JPanel();

		// Order matters. createTablePanel creates quickSearchPanel and table, and both middlePanel
		// and the RemoveListener built in createButtonPanel need them.
		JPanel tablePanel = createTablePanel();
		JPanel buttonPanel = createButtonPanel();
		JPanel footerPanel = createFooterPanel();

		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BoxLayout(middlePanel, BoxLayout.PAGE_AXIS));

		middlePanel.add(quickSearchPanel);
		middlePanel.add(tablePanel);
		middlePanel.add(buttonPanel);

		// Layout the panel and add the components
		mainPanel.setPreferredSize(new Dimension(DATA_GRID_WIDTH, DATA_GRID_HIEGHT));
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Row 0 stays empty. The middle panel has weighty 0, so it keeps its preferred height. The
		// footer has weighty 1, so it takes all spare height and sits at the bottom.
		addItem(mainPanel, middlePanel, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, c);
		addItem(mainPanel, footerPanel, 0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTH, c);
		JScrollPane scroll = new JScrollPane(mainPanel);
		this.add(scroll);
	}

	/**
	 * Helper method that adds an Item to the common panel.
	 * 
	 * @param commonPanel  : The panel to which a component will be added.
	 * @param component   : The component to be added.
	 * @param x           : The x location of the component
	 * @param y           : The y location of the component
	 * @param width       : The width of the component
	 * @param height      : The height of the component
	 * @param weightx     : The weightx of the component
	 * @param weighty     : The weighty of the component
	 * @param align       : The align of the component
	 * @param c           : The Instance of GridBagConstraints
	 */
	private void addItem(JPanel commonPanel, JComponent component, int x, int y, int width, int height, double weightx, double weighty, int align, GridBagConstraints c) {
		// Every call reuses the same constraints object, so every field is set each time;
		// otherwise values from an earlier component would carry over.
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.gridheight = height;
		c.weightx = weightx;
		c.weighty = weighty;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.anchor = align;
		commonPanel.add(component, c);
	}

	/**
	 * Creates the table panel
	 * 
	 * @return This returns the newly created Table Panel
	 */
	private JPanel createTablePanel() {
		// Creates the Quick table panel on the top
		quickSearchPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		model = new DataGridModel(metadata, gridData);

		// Add a filter field to the table
		filterField = new QuickTableFilterField(model);
		filterField.setObjectConverterManagerEnabled(true);
		quickSearchPanel.add(filterField);

		// Model chain: DataGridModel, then the quick filter field's display model, then the
		// FilterableTreeTableModel used by the auto-filter header, then sorting. The table also
		// keeps the raw DataGridModel.
		SortableTreeTableModel sortableTreeTableModel = new SortableTreeTableModel(new FilterableTreeTableModel(filterField.getDisplayTableModel()));
		sortableTreeTableModel.setDefaultSortableOption(2);
		sortableTreeTableModel.setSortableOption(0, 1);
		table = new DataGridTable(sortableTreeTableModel, model);
		AutoFilterTableHeader header = new AutoFilterTableHeader(table);

		// automatically turn on/off auto filter function in the column
		header.setAutoFilterEnabled(true);
		header.setUseNativeHeaderRenderer(true);
		table.setTableHeader(header);

		// register ToolTip on Table header & producing column value
		ExpandedTipUtils.install(table.getTableHeader());
		ExpandedTipUtils.install(table);

		// Sets the table to a new panel
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new GridBagLayout());
		JScrollPane scroll = new JScrollPane(table);
		scroll.setMinimumSize(new Dimension(DATA_GRID_WIDTH, TABLE_HIEGHT));
		tablePanel.add(scroll);
		return tablePanel;
	}

	/**
	 * Creates a new panel that will house the buttons below the table. Also,
	 * adds action listeners to the buttons.
	 * 
	 * @return This returns the newly created Button panel
	 */
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		add = new JButton(ADD_BUTTON);
		add.setIcon(ImageLoader.loadAsIcon(ConfigConstants.ICON_NAME.ADD.toString()));
		add.addActionListener(new AddListener());
		delete = new JButton(DELETE_BUTTON);
		delete.setIcon(ImageLoader.loadAsIcon(ConfigConstants.ICON_NAME.DELETE.toString()));
		delete.addActionListener(new RemoveListener(table));
		clear = new JButton(CLEAR_ALL_BUTTON);
		clear.setIcon(ImageLoader.loadAsIcon(ConfigConstants.ICON_NAME.CLEAR.toString()));
		clear.addActionListener(new ClearAllButtonListener());
		innerPanel.add(add);
		innerPanel.add(delete);
		innerPanel.add(clear);

		buttonPanel = JideSwingUtilities.createRightPanel(innerPanel);
		return buttonPanel;
	}

	/**
	 * Creates a Footer Panel that shows the footer of the table
	 * 
	 * @return This returns the newly created footer panel
	 */
	private JPanel createFooterPanel() {
		JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The footer text is read only here. updateData with new metadata leaves the label
		// unchanged.
		JLabel footer = new JLabel(metadata.getFooter());
		footerPanel.add(footer);
		return footerPanel;
	}

	/**
	 * Used to update the data Panel.
	 * 
	 * @param meta : The new meta-data used to construct the model
	 * @param data : The dataList to populate the model
	 */
	public void updateData(MetaData meta, GridData data) {
		// Cached editors are keyed by row and column position. They must be dropped before the
		// rows or columns change, or stale editors would reappear at those positions.
		table.clearEditorCache();
		metadata = meta;
		gridData = data;
		model.setMetaData(meta);
		model.setData(data);
		// A structure change makes the table rebuild its columns from the new metadata.
		model.fireTableStructureChanged();
		Container parent = getParent();
		if (parent != null) {
			parent.repaint();
		}
	}

	/**
	 * Used to update the data Panel whenever the meta-data is not changed.
	 * This will only change the data that is displayed.
	 * 
	 * @param data : The dataList to populate the model
	 */
	public void updateData(GridData data) {
		table.clearEditorCache();
		gridData = data;
		model.setData(data);
		// Only a data change is fired, so the existing columns and their header values are kept.
		model.fireTableDataChanged();
		Container parent = getParent();
		if (parent != null) {
			parent.repaint();
		}
	}

	/**
	 * Used to update a columns header
	 * 
	 * @param key: Column key
	 * @param newValue: Display Name/Column Header
	 */
	public void updateColumnHeader(String key, String newValue) {
		// The key must name an existing column, or an exception is thrown. The position in the
		// metadata list is the model column index and is converted to the table's view index,
		// so reordered columns are handled.
		MetaData.ColumnData colData = metadata.getColumMetaData(key);
		int index = metadata.getAllColumnsMetadata().indexOf(colData);
		colData.setDisplayName(newValue);// Sets the Column Name
		table.getColumnModel().getColumn(table.convertColumnIndexToView(index)).setHeaderValue(newValue);
		model.setMetaData(metadata);
	}

	protected DataGridModel getModel() {
		return model;
	}

	protected DataGridTable getTable() {
		return table;
	}

	
	public MetaData getMetadata() {
		return metadata;
	}

	public static String DUPLICATES_ERROR = "ERROR : Data Not Saved! Duplicate rows exist. \nPlease resolve the highlighted errors.";
	public static String EMPTY_ERROR = "ERROR : Data Not Saved! Key Column cannot be empty. \nPlease resolve the highlighted errors.";
	
	/**
	 * Checks for duplicate entries or key columns being empty
	 * 
	 * @return the error message, or null if the data is valid
	 */
	public String validateData(){
		boolean duplicatesFound = false;
		boolean emptykeyFound = false;
		Map<Object, GridData.Row> allKeys = new HashMap<Object, GridData.Row>();
		// Errors from an earlier run are cleared first, so rows that were fixed lose their
		// markings.
		gridData.clearErrors();
        // The first column in the metadata is the key column, and only its value is checked. A
        // whitespace-only string does not count as empty.
        String keyColumn = metadata.getColumMetaData(0).getKey();
        for (GridData.Row row : gridData.getAllRows()) {
            Object key = row.getColumnValue(keyColumn);
            if (key == null || ((key instanceof String) && ((String) key).length() == 0)) {
            	row.setError(DataGridPanel.emptyKeyColToolTip);
            	emptykeyFound = true;
            }
            // The first row with a given key stays in the map, so each repeat and that first row
            // are all marked. Null and "" keys are compared too, so two empty keys are also
            // duplicates. Example: keys "A", "B", "A", "" mark rows 0 and 2 as duplicates and row
            // 3 as empty, and DUPLICATES_ERROR is returned.
            if(allKeys.keySet().contains(key)){
            	row.setError(duplicateToolTip);
            	allKeys.get(key).setError(duplicateToolTip);
            	duplicatesFound = true;
            }else{
            	allKeys.put(key, row);
            }
        }
        
        // Duplicates take precedence over empty keys. Only this path sorts the rows and rebuilds
        // the view. The empty-key path just returns the message, with the row errors already set.
        if(duplicatesFound){
        	this.gridData.sort();
        	this.updateData(this.metadata, gridData);
        	return DUPLICATES_ERROR;
        }else if(emptykeyFound){
        	return EMPTY_ERROR;
        }
        
        return null;		
	}

	/**
	 * Sets the status if the component is editable or not
	 * 
	 * @param editable
	 */
	public void setEditable(boolean editable) {
		// Disabling the table blocks both editing and row selection.
		table.setEnabled(editable);
		if (add != null) {
			add.setEnabled(editable);
			delete.setEnabled(editable);
			clear.setEnabled(editable);
		}
		table.repaint();
	}

	class AddListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Appends an empty row and rebuilds the whole view, which also drops the cached
			// editors.
			GridData.Row row = new GridData.Row();
			gridData.addRow(row);
			DataGridPanel.this.updateData(metadata, gridData);
		}
	}

	class RemoveListener implements ActionListener, ListSelectionListener {

		/**
		 * selected holds the row indices from the last completed selection change. The delete
		 * action works from this list.
		 */
		boolean adjusting = true;
		public List<Integer> selected = new ArrayList<Integer>();
		JTable table;

		public RemoveListener(JTable table) {
			this.table = table;
			table.getSelectionModel().addListSelectionListener(this);
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Events fired while the selection is still changing are skipped, so only the final
			// event updates selected.
			if (e.getValueIsAdjusting()) {
				adjusting = true;
				return;
			}
			Object source = e.getSource();
			try{

				if(source instanceof DefaultListSelectionModel){
					selected.clear();
					DefaultListSelectionModel model = (DefaultListSelectionModel)source;
					// The selected indices are read from the model's toString, e.g. "... ={1, 2, 3}"
					String sourceString = model.toString();

					// Everything after the last '=' is the index set. With no selection it is
					// "{}", which leaves an empty token; parseInt then throws and the catch below
					// takes over.
					int lastEquals = sourceString.lastIndexOf("=");
					String arr = sourceString.substring(lastEquals + 1, sourceString.length());
					arr = arr.replace("{", "");
					arr = arr.replace("}", "");
					String[] numbers = arr.split(", ");
					for (String token: numbers) {
						selected.add(Integer.parseInt(token));
					}
				}
			}catch(Exception ex){
				// Fallback: every index from the event's first to its last index that is still
				// selected.
				selected.clear();
				int start = e.getFirstIndex();
				int last = e.getLastIndex();
				for (int i = start; i <= last; i++) {
					if (table.getSelectionModel().isSelectedIndex(i)) {
						selected.add(i);
					}
				}
			}
			adjusting = false;


		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int values[] = table.getSelectedRows();
			if(selected.isEmpty()){
				return;
			}
			// The selection is reset to exactly the stored indices. For example, a selection of
			// rows 1 and 3 stays rows 1 and 3 before deleting.
			List<Integer> rows = new ArrayList<Integer>(selected);
			table.getSelectionModel().clearSelection();
			for (int row : rows) {
				table.getSelectionModel().addSelectionInterval(row, row);
			}
			values = table.getSelectedRows();
			if (values == null || values.length == 0) {
				return;
			}

			List<Integer> intList = new ArrayList<Integer>();
			for (int value : values) {
				intList.add(value);
			}
			String warning = DeleteWarning;
			// This int shadows the selected list field for the rest of the method.
			int selected = JOptionPane.showConfirmDialog(DataGridPanel.this, warning, DELETE_BUTTON, JOptionPane.YES_NO_OPTION);
			if (selected != JOptionPane.YES_OPTION) {
				return;
			}

			// values are the table's row indices, converted to the underlying data indices.
			for (int i = 0; i < values.length; i++) {
				values[i] = TableModelWrapperUtils.getActualRowAt(table.getModel(), values[i], DataGridPanel.this.model);
			}
			Arrays.sort(values);
			gridData.deleteRows(values);
			DataGridPanel.this.updateData(metadata, gridData);
		}
	}

	class ClearAllButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Data is cleared only after YES. Choosing NO or closing the dialog leaves it
			// untouched.
			int selected = JOptionPane.showConfirmDialog(DataGridPanel.this, ClearWarning, CLEAR_ALL_BUTTON, JOptionPane.YES_NO_OPTION);
			if (selected == JOptionPane.YES_OPTION) {
				gridData.clear();
				updateData(metadata, gridData);
			}
		}

	}


	/**
	 * Standalone demo with one String, one Boolean and one List column, and three rows.
	 */
	public static void main(String[] args) {
		MetaData.ColumnData col1 = new MetaData.ColumnData("Col1", "Col 1", String.class);
		MetaData.ColumnData col2 = new MetaData.ColumnData("Col2", "Col 2", Boolean.class);
		MetaData.ColumnData col3 = new MetaData.ColumnData("Col3", "Col 3", List.class);
		List<MetaData.ColumnData> colDataList = new ArrayList<MetaData.ColumnData>();
		colDataList.add(col1);
		colDataList.add(col2);
		colDataList.add(col3);

		MetaData meta = new MetaData(colDataList);

		List<String> listValue = new ArrayList<String>();
		listValue.add("Val 3");

		GridData.Row row1 = new GridData.Row();
		row1.addCell("Col 1", "Val 1");
		row1.addCell("Col 2", true);
		row1.addCell("Col 3", listValue );

		GridData.Row row2 = new GridData.Row();
		row2.addCell("Col 1", "Val 1 R2");
		row2.addCell("Col 2", false );
		row2.addCell("Col 3", listValue );

		GridData.Row row3 = new GridData.Row();
		row3.addCell("Col 1", "Val 1 R3");
		row3.addCell("Col 2", true );
		row3.addCell("Col 3", listValue );

		List<GridData.Row> rowList = new ArrayList<GridData.Row>();
		rowList.add(row1);
		rowList.add(row2);
		rowList.add(row3);

		GridData gridData = new GridData(rowList);
		DataGridPanel gridPanel = new DataGridPanel(meta, gridData);
		final JFrame frame = new JFrame("Data Grid Panel");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(gridPanel, BorderLayout.CENTER);
		frame.setLocationRelativeTo(MainPTSFrame.getInstance());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
