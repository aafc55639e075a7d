package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.ComboBoxEditor;
import com.aldavio.configuration.ui.editor.CustomMappingComboBoxEditor;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.ListEditor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * This cell editor can pop up the associated editor so that the value is
 * easier to edit. An example of this is a Collection attribute of an object
 * shown in an edit grid, which does not fit well into a single cell.
 * 
 * <pre>
 * The cell 'editing' interface is as follows:
 * ---------------------------------------	 ---------
 * | DEFAULT EDITOR COMPONENT (single line)       |...|
 * ---------------------------------------	 ---------
 * 
 * When button ^^^ is clicked, a popup displays the original editor used
 * for editing the cell object. The popup gives a larger space to edit the
 * content.
 * On Ok the content is flushed into the editing cell display.
 * </pre>
 * 
 * When used as a renderer, the table row height is raised to the preferred
 * height of the inline editor component.
 */
public class TablePopupEditor extends DefaultCellEditor implements
		IEditorCumRenderer {

	private static final long serialVersionUID = 1L;

	private PopupComponent popup;
	private EditorInlineComponent editorComponent;
	private EditorInlineComponent rendererComponent;
	Object content;
	Editor libraryEditor;
	boolean isListEditor;

	public static java.awt.Dimension FAVORTIE_CELL_SIZE = new java.awt.Dimension(
			200, 20);

	/**
	 * Constructor for an editor that is not a list editor
	 * 
	 * @param editor
	 *            - the editor to provide the editing interface in the popup
	 * @param row
	 *            - grid row
	 * @param col
	 *            - grid col
	 * @param model
	 *            - data model for the grid
	 */
	public TablePopupEditor(Editor editor, int row, int col,
			AbstractTableModel model) {
		this(editor, row, col, model, false);
	}

	/**
	 * Constructor
	 * 
	 * @param editor
	 *            - Editor - the editor to provide the editing interface in the
	 *            popup
	 * @param row
	 *            - int - grid row
	 * @param col
	 *            - int - grid col
	 * @param model
	 *            - AbstractTableModel - data model for the grid
	 * @param isListEditor
	 *            - boolean indicating whether the popup editor edits a list
	 */
	public TablePopupEditor(Editor editor, int row, int col,
			AbstractTableModel model, boolean isListEditor) {
		// Unfortunately have to pass something to super
		super(new JTextField());
		// A click count of 0 lets any mouse event start editing, so the inline text field and
		// "..." button respond on the first click.
		setClickCountToStart(0);
		editorComponent = new EditorInlineComponent();
		rendererComponent = new EditorInlineComponent();
		this.libraryEditor = editor;
		this.isListEditor = isListEditor;

		// The popup is built once and bound to this row and column. Ok and setValue always write
		// to that cell, so each cell needs its own instance.
		popup = new PopupComponent(editor, row, col, model);
	}

	public Object getCellEditorValue() {
		// The inline text takes precedence. The popup's last value is used only when the inline
		// value is null.
		Object value = editorComponent.getValue();
		if (value == null) {
			value = popup.getValue();
		}
		return value;
	}

	/**
	 * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object,
	 *      boolean, boolean, int, int)
	 */
	public java.awt.Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// The renderer uses its own inline component, so rendering leaves content and the
		// editor's text field untouched.
		rendererComponent.setValue(value);
		java.awt.Component editorComponent = rendererComponent;
		Double editorHieght = editorComponent.getPreferredSize().getHeight();
		// Row height only grows, and it applies to every row. With the 20-pixel preferred height
		// and JTable's default of 16, all rows become 20.
		if (editorHieght > table.getRowHeight()) {
			table.setRowHeight(editorHieght.intValue());
		}
		return editorComponent;
	}

	public java.awt.Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column) {
		// content is shared with the popup, which overwrites it on Ok, Cancel and setValue.
		this.content = value;
		this.editorComponent.setValue(content);
		return this.editorComponent;
	}

	/**
	 * Always allows the cell to be selected.
	 */
	public boolean shouldSelectCell(java.util.EventObject anEvent) {
		return true;
	}

	public boolean stopCellEditing() {
		// Both paths return true, so editing is never refused here. A list is written by the
		// popup's Ok, not from the inline text, so a list editor ends editing without a commit.
		if (isListEditor) {
			cancelCellEditing();
			return true;
		} else if (editorComponent.getValue() != null
				&& editorComponent.getValue().length() > 0) {
		}

		return super.stopCellEditing();
	}

	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {

			// setLocation below overrides this, placing the popup's left edge under the inline
			// component. getLocationOnScreen needs the component to be showing.
			popup.setLocationRelativeTo(editorComponent);

			java.awt.Point p = editorComponent.getLocationOnScreen();
			popup.setLocation(p.x, p.y + editorComponent.getSize().height);
			// The dialog is modal, so show() returns only once it is hidden.
			popup.show();
		}
	}

	/**
	 * Meant to provide the real inline editor. The default one is text field.
	 */
	class EditorInlineComponent extends JPanel {
		JButton button;
		JTextField textField;

		public EditorInlineComponent() {
			setLayout(new BorderLayout());

			textField = new JTextField();
			button = new JButton("...");

			button.addActionListener(new ButtonListener());

			add(textField, BorderLayout.CENTER);
			add(button, BorderLayout.EAST);

			// Every inline component shares this mutable static Dimension. Its height drives the
			// renderer's row height.
			setPreferredSize(FAVORTIE_CELL_SIZE);
		}

		public void setValue(Object value) {
			String valueString = "";
			if (value != null) {
				valueString = value.toString();
			}
			textField.setText(valueString);
		}

		public String getValue() {
			return textField.getText();
		}

		public JButton getButton() {
			return button;
		}
	}

	/**
	 * Modal dialog that hosts the editor, giving more room to edit the value.
	 */
	class PopupComponent extends JDialog implements ActionListener {
		Object currentValue;
		Object previousValue;
		Editor editor;
		AbstractTableModel model;
		int row;
		int col;

		private PopupComponent(Editor editor, int row, int col,
				AbstractTableModel model) {
			// Why must I put something for the title for this to hide the
			// title frame?
			super((Frame) null, " ", true);

			this.editor = editor;
			this.row = row;
			this.col = col;
			this.model = model;

			try {
				// A failing get() is ignored and leaves previousValue null, so Cancel would
				// restore null.
				previousValue = editor.get();
			} catch (Exception e) {
			}
			JPanel panel = new JPanel();
			panel.add(editor.getEditorComponent());
			this.setIconImage(IconsFactory.getImageIcon(
					AlternateMappingPanel.class,
					ConfigConstants.ICON_NAME.FRAME_IMAGE.toString())
					.getImage());
			this.getContentPane().add(panel);

			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(this);

			JButton ok = new JButton("Ok");
			// Sizes Ok to match Cancel.
			ok.setPreferredSize(cancel.getPreferredSize());
			ok.addActionListener(this);

			JPanel buttons = new JPanel();
			buttons.add(ok);
			buttons.add(cancel);
			getContentPane().add(buttons, BorderLayout.SOUTH);

			pack();
			// Here's the trick.
			// Set the default button so it's colored
			this.getRootPane().setDefaultButton(ok);
		}

		public void setValue(Object value) {
			// Updating previousValue makes a later Cancel revert to this value. The model is
			// updated and both table events fire.
			previousValue = content = value;
			currentValue = value;
			editor.set(currentValue);
			model.setValueAt(currentValue, row, col);
			model.fireTableCellUpdated(row, col);
			model.fireTableDataChanged();
		}

		public Object getValue() {
			return currentValue;
		}

		public void actionPerformed(ActionEvent e) {
			// Action commands default to the button labels, so renaming a button breaks this
			// dispatch. Ok is matched case-sensitively, Cancel case-insensitively.
			if ("Ok".equals(e.getActionCommand())) {
				try {
					currentValue = editor.get();
					content = currentValue;
					editorComponent.setValue(content);
					previousValue = content;
					model.setValueAt(currentValue, row, col);
					model.fireTableCellUpdated(row, col);
					model.fireTableDataChanged();
					// Notify the mapping callbacks when the alternate
					// mapping type has been selected
					if (CustomMappingConsatnts.MAPPING_TYPES.ALTERNATE_MAPPING.getValue().equals
							(currentValue)) {
						setVisible(false);
						notifyCallBack();
					}
				} catch (Exception e1) {
					// Changes made before the failure stay in place, and the dialog still closes
					// below.
					Log.error(this.getClass().getName(), "actionPerformed",
							e1.getMessage());
				}
			} else if ("Cancel".equalsIgnoreCase(e.getActionCommand())) {

				content = previousValue;
				editorComponent.setValue(content);
				editor.set(content);

				// A list editor is cleared and rebuilt from the restored collection.
				if (editor instanceof ListEditor
						&& content instanceof Collection) {
					ListEditor listEd = (ListEditor) editor;
					listEd.clear();
					listEd.init(content);

				}

				// A combo editor restores from the grid row's stored value rather than
				// previousValue. This requires the model to be a DataGridModel.
				if (editor instanceof ComboBoxEditor) {
					ComboBoxEditor comboEd = (ComboBoxEditor) editor;
					DataGridModel model = (DataGridModel) this.model;
					GridData gridData = model.getData();
					GridData.Row row = gridData.getRow(this.row);
					MetaData.ColumnData colData = model
							.getColumnMetaData(this.col);
					previousValue = row.getColumnValue(colData.getKey());
					if (previousValue != null) {
						content = previousValue;
						editorComponent.setValue(content);
						editor.set(content);
						comboEd.init(content);
					} else {
						editorComponent.setValue("");
						editor.set("");
						// With no stored value, the text becomes empty and the combo is
						// initialised with a single space.
						comboEd.init(" ");
					}
				}

			}
			// This runs after Ok, after Cancel and after a caught error.
			editor.getEditorComponent().requestFocusInWindow();
			setVisible(false);
		}

		/**
		 * Notify the registered Callbacks based on the current selection of
		 * mapping type
		 * 
		 * @throws Exception
		 */
		public void notifyCallBack() throws Exception {
			GridData gridData = ((DataGridModel) this.model).getData();
			GridData.Row row = gridData.getRow(this.row);
			((CustomMappingComboBoxEditor) libraryEditor).getMapping()
					.notifyMappingChange((String) row.getKeyColumnValue(),
							this.model);

		}
	}

	/**
	 * Test function.
	 */
	public static void main(String[] args) {
		String[] columnNames = { "Item", "Description" };
		Object[][] data = {
				{ "Item 1", "Description of Item 1" },
				{ "Item 2", "Description of Item 2" },
				{ "Item 3", "Description of Item 3" }, };
		JTable table = new JTable(data, columnNames);
		table.getColumnModel().getColumn(1).setPreferredWidth(300);

		table.setPreferredScrollableViewportSize(table.getPreferredSize());

		JScrollPane scrollPane = new JScrollPane(table);

		JFrame frame = new JFrame("Popup Editor Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(scrollPane);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
