/*
 * Opens a modal alternate-code mapping dialog for one key value of a parent grid, and the dialog
 * writes the result back into that grid's child map. notifyMappingChange looks up any existing
 * child mapping for the key, builds an editor on the shared static column description, and passes
 * it to createMappingPanel. That method blocks on the dialog, then refreshes the editor table from
 * the parent grid and tells the table model that its data changed.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.aldavio.configuration.ui.editor.mapping.AlternateMappingEditor;
import com.aldavio.configuration.ui.editor.mapping.MappingEditor;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.library.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class AlternateMapping implements IMapping,Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once when the class loads and shared by every editor this class creates.
	 */
	static MetaData metaData=createMetaData();

	@Override
	@SuppressWarnings("rawtypes")
	public void notifyMappingChange(String keyColumn, AbstractTableModel model) {

		// The model must be a DataGridModel; any other model type throws ClassCastException here.
		// With no child entry for the key, the editor starts empty, otherwise it is seeded with
		// the existing child grid.
		GridData gridData=((DataGridModel) model).getData();
		MappingData mappingData = gridData.getChildMap().get(keyColumn);
		MappingEditor editor = null;
		if (mappingData == null){
			editor=new AlternateMappingEditor(metaData);
		}else{
			editor=new AlternateMappingEditor(metaData,mappingData.getGridData());
		}

		createMappingPanel(editor, model, keyColumn);

	}


	private void createMappingPanel( MappingEditor editor, AbstractTableModel model, String keyColumn){

		try {

			AlternateMappingPanel panel=null;
			panel = new AlternateMappingPanel(editor, "AlternateMapping", model, keyColumn);

			MappingEditorPanel mappingEditorPanel = (MappingEditorPanel) editor.getEditorComponent();

			MultiMonitorUtilities.centerComponent(panel);

			// setVisible blocks until the modal dialog is hidden by Ok, Cancel or closing, so the
			// refresh and dispose below run only once the user is done. The editor component must
			// be a MappingEditorPanel for the cast above.
			panel.setVisible(true);

			mappingEditorPanel.updateTableData(panel.getGridData());

			panel.dispose();

			model.fireTableDataChanged();

		} catch (Exception e) {
			// Failures are logged by message only, and the model is not notified.
			Log.error(this.getClass().getName(), "createMappingPanel", e.getMessage());
		}

	}


	public static MetaData createMetaData(){

		// Two String columns; only the source value column is flagged as key, so the MetaData
		// built below takes its keyColumn from col1.
		MetaData.ColumnData  col1 = new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.From_Column.getValue(), "SourceValue", String.class,null,null);
		MetaData.ColumnData  col2 = new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.To_Column1.getValue(), "Target Value", String.class,null,null);
		col1.getAdditionalOptions().put(MetaData.COLUMN_HEADER_TOOL_TIP, StringUtils.createMultilineText("Value from Alternate FIX Tag",CustomMappingConsatnts.LINE_LIMIT));
		col1.setIsKeyColumn(true);
		col2.getAdditionalOptions().put(MetaData.COLUMN_HEADER_TOOL_TIP, StringUtils.createMultilineText("External System Broker Code",CustomMappingConsatnts.LINE_LIMIT));
		List<MetaData.ColumnData> colDataList = new ArrayList<MetaData.ColumnData>();
		colDataList.add(col1);
		colDataList.add(col2);
		MetaData metaData = new MetaData(colDataList);

		metaData.setHeader("<html><b><h3>Alternate Code Mapping </h3></b></html>");


		return metaData;
	}


}
