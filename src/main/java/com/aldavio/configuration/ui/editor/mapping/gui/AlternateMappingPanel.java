/*
 * Modal dialog that hosts a mapping editor and commits or rolls back its value in the parent
 * grid's child map. The editor's value when the dialog opens is kept as previousValue. Ok stores
 * the editor's current value under every matching row key and makes it the new previousValue.
 * Cancel or closing the window puts previousValue back into the same rows and into the editor. A
 * row matches when its key cell equals keyColumn, or for any key when keyColumn is null, and only
 * if its To_Column2 cell holds the alternate mapping type.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

public class AlternateMappingPanel extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	Object currentValue;
	Editor editor;
	GridData parentGridData;
	AbstractTableModel model;
	String keyColumn;
	Object previousValue;
	@SuppressWarnings("rawtypes")
	public AlternateMappingPanel(Editor editor,String title,AbstractTableModel model,String keyColumn){
		// A null owner frame and modal set to true, so setVisible(true) blocks its caller until
		// the dialog is hidden.
		super((Frame)null, title, true);

		this.editor=editor;
		this.model=model;
		this.keyColumn=keyColumn;

		// If reading the editor fails, previousValue stays null, and a later cancel leaves the
		// child map untouched.
		try {
			previousValue = editor.get();
		} catch (Exception e1) {
		}
		parentGridData = ((DataGridModel) model).getData();
		JPanel panel = new JPanel();
		panel.add(editor.getEditorComponent());
		this.setIconImage(IconsFactory.getImageIcon(AlternateMappingPanel.class,ConfigConstants.ICON_NAME.FRAME_IMAGE.toString()).getImage());
		getContentPane().add(panel);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {

				handleCancelOperation();
			}
		});
	    JButton cancel=new JButton("Cancel");
		cancel.addActionListener(this);
		JButton ok=new JButton("Ok");
		ok.setPreferredSize(cancel.getPreferredSize());
		ok.addActionListener(this);
		JPanel buttons = new JPanel();

		buttons.add(ok);
		buttons.add(cancel);



		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();


		// Pressing Enter in the dialog fires Ok.
		getRootPane().setDefaultButton(ok);


	}
	public void setValue(Object value){
		currentValue=value;
		editor.set(currentValue);
	}
	public Object getValue(){
		return currentValue;
	}
	public GridData getGridData(){
		return parentGridData;
	}
	public void actionPerformed(ActionEvent e) {

		// A JButton's action command defaults to its label, which is how Ok and Cancel are told
		// apart here.
		if ("Ok".equals(e.getActionCommand())){

			try{

				currentValue=	editor.get();
				Map<String, MappingData> childMap= parentGridData.getChildMap();
				// Recording the accepted value means a later cancel restores this value rather
				// than the one the dialog opened with. The editor value must be a MappingData for
				// the cast below.
				previousValue=currentValue;
				for (GridData.Row row : parentGridData.getAllRows()){
					String keyColumnValue = (String) row.getColumnValue(row.getKeyColumn());
					if ( (keyColumn == null || ( keyColumn!=null && keyColumn.equals(keyColumnValue))) && (CustomMappingConsatnts.MAPPING_TYPES.ALTERNATE_MAPPING.getValue().equals(row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column2.getValue())))) {
						childMap.put(keyColumnValue,(MappingData) currentValue);
					}
				}
			}catch(Exception e1){
				Log.error(getClass().getName(), "actionPerformed", e1.getMessage());
				UIUtils.showError(e1.getMessage(), editor.getEditorComponent());
				// Returning here skips hiding, so the dialog stays open and the user can correct
				// the input.
				return;
			}

		} else if ("Cancel".equalsIgnoreCase(e.getActionCommand())) {
			handleCancelOperation();

		}
		editor.getEditorComponent().requestFocusInWindow();
		setVisible(false);
	}
	private void handleCancelOperation() {
		// With no captured value the child map is left as it is, but the editor is still reset to
		// null below.
		if (previousValue != null) {

			Map<String, MappingData> childMap = parentGridData
					.getChildMap();
			for (GridData.Row row : parentGridData.getAllRows()) {
				String keyColumnValue = (String) row
						.getColumnValue(row.getKeyColumn());
				if ((keyColumn == null || (keyColumn != null && keyColumn
						.equals(keyColumnValue)))
						&& (CustomMappingConsatnts.MAPPING_TYPES.ALTERNATE_MAPPING
								.getValue()
								.equals(row
										.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column2
												.getValue())))) {
					childMap.put(keyColumnValue,
							(MappingData) previousValue);

				}
			}
		}

		setValue(previousValue);
		editor.set(previousValue);

	}
}
