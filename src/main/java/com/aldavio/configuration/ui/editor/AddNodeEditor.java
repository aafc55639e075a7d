/*
 * Builds a small Swing form for adding a node. When the value provider supplies values, the user
 * picks one from a combo box, or several when allowMultipleAdditions is set; otherwise a text
 * field shows the provider's default name. The constructor reads the provider once, builds the
 * panel and then wires a listener that copies each single-mode combo item into the name field.
 * get() turns the form into an EditorInfo: either the chosen value with the name, or the list of
 * multi-selected items. It throws when the name or the multi-selection is blank.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.combobox.CheckBoxListComboBox;
import com.jidesoft.combobox.MultiSelectListComboBox;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.IAddNodeValueProvider;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.StringEditor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class AddNodeEditor implements Editor {

	/**
	 * Never null after construction, because a null from the provider becomes the empty list. An
	 * empty list selects the text-field layout in setupGUI.
	 */
	private List<?> listOfValues = Collections.EMPTY_LIST;

	private JPanel editor;

	private ComboBoxEditor comboBoxEditor;

	/**
	 * Created only when values exist and allowMultipleAdditions is true, and null otherwise, which
	 * is why get() and setEditable() test it.
	 */
	private MultiSelectListComboBox multiSelectComboBox;

	private StringEditor nodeNameEditor;

	private IAddNodeValueProvider valueProvider;

	private boolean allowMultipleAdditions;

	private boolean allowMultiSelectWithOutCheckBox;

	/**
	 * The default provider has no values and an empty name, so this form shows an empty name
	 * field.
	 */
	public AddNodeEditor() {
		this(new DefaultAddNodeProvider());
	}

	public AddNodeEditor(IAddNodeValueProvider valueProvider) {
		this(valueProvider, false);
	}

	public AddNodeEditor(IAddNodeValueProvider valueProvider, boolean allowMultipleAdditions) {
		this(valueProvider, allowMultipleAdditions, Boolean.FALSE);
	}

	/**
	 * 
	 * @param valueProvider
	 *            supplies the selectable values and the default node name
	 * @param allowMultipleAdditions
	 *            if this is set to {@code false} the third argument has no impact
	 * @param allowMultiSelectWithOutCheckBox
	 *            if this is set to {@code true} a multi-select list without check boxes is used
	 */
	public AddNodeEditor(IAddNodeValueProvider valueProvider, boolean allowMultipleAdditions,
			boolean allowMultiSelectWithOutCheckBox) {
		assert (valueProvider != null);
		this.valueProvider = valueProvider;
		this.allowMultipleAdditions = allowMultipleAdditions;
		this.allowMultiSelectWithOutCheckBox = allowMultiSelectWithOutCheckBox;
		// listOfValues must be set before setupGUI, which reads it to choose the layout.
		this.listOfValues = valueProvider.getValues() == null ? Collections.EMPTY_LIST : valueProvider.getValues();
		setupGUI();
		// setupActions uses comboBoxEditor, which setupGUI creates, so this call must come second.
		setupActions();
	}

	/**
	 * In multi-add mode only the name is cleared and the multi-select choices stay.
	 */
	public void clear() {
		nodeNameEditor.clear();
		if (!this.allowMultipleAdditions) {
			comboBoxEditor.clear();
		}
	}

	public void close() {
		// noop
	}

	public Object get() throws Exception {
		// The name field holds the typed name or the last item copied from the combo box, so it is
		// filled even in the list layout where the field is not shown. A name of only spaces trims
		// to empty and is rejected.
		String value = nodeNameEditor.getString().trim();
		if (StringUtils.isEmpty(value)) {
			throw new Exception("Fields cannot be blank, Please enter name");
		}
		// In multi mode only the selected items are returned; the name is checked above but not
		// passed on.
		if (this.allowMultipleAdditions && multiSelectComboBox != null) {
			Object[] selectedItems = multiSelectComboBox.getSelectedObjects();
			if (selectedItems == null || selectedItems.length < 1) {
				throw new Exception("Fields cannot be blank, Please select and proceed");
			}
			return new EditorInfo(Arrays.asList(selectedItems));
		} else {
			String selectedValue;
			// With no values the combo box was never shown, so selectedValue is null and only the
			// name counts. With values [1, 2] and 2 picked, the result is EditorInfo("2", "2"),
			// since the listener copied the item into the name.
			if (listOfValues.isEmpty()) {
				selectedValue = null;
			} else {
				selectedValue = this.comboBoxEditor.get().toString();
			}
			return new EditorInfo(selectedValue, value);
		}
	}

	public JComponent getEditorComponent() {
		return editor;
	}

	public void init(Object state) {
		// noop
	}

	public boolean isEditable() {
		return true;
	}

	/**
	 * The text is selected after setting it, so typing replaces the preset name; the cast depends
	 * on StringEditor's component being a JTextField.
	 */
	public void set(Object value) {
		nodeNameEditor.set(value);
		((JTextField) nodeNameEditor.getEditorComponent()).selectAll();
	}

	public void setEditable(boolean editable) {
		nodeNameEditor.setEditable(editable);
		if (allowMultipleAdditions && multiSelectComboBox != null) {
			multiSelectComboBox.setEditable(false);
		} else {
			comboBoxEditor.setEditable(editable);
		}
	}

	private void setupGUI() {
		editor = new JPanel();
		editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
		nodeNameEditor = new StringEditor();
		// The single-select combo box is always built, even when not shown, because clear(),
		// setEditable() and setupActions() call it.
		comboBoxEditor = new ComboBoxEditor(listOfValues.toArray(), true);
		if (listOfValues != null && !listOfValues.isEmpty()) {
			editor.add(Box.createVerticalStrut(5));
			if (allowMultipleAdditions) {
				// The check-box list is editable, while the plain multi-select list is not.
				if (allowMultiSelectWithOutCheckBox) {
					multiSelectComboBox = new MultiSelectListComboBox(listOfValues.toArray());
					multiSelectComboBox.setEditable(false);
				} else {
					multiSelectComboBox = new CheckBoxListComboBox(listOfValues.toArray());
					multiSelectComboBox.setEditable(true);
				}
				editor.add(multiSelectComboBox);
			} else {
				editor.add(comboBoxEditor.getEditor());
			}
			set(listOfValues.get(0));
		} else if (valueProvider.getName() != null) {
			// A null name leaves the form without any field, while an empty name still shows the
			// field.
			nodeNameEditor.set(valueProvider.getName());
			editor.add(nodeNameEditor.getEditorComponent());
			// The field asks for focus once it is added to a shown window, so the user can type at
			// once.
			nodeNameEditor.getEditorComponent().addAncestorListener(ConfigHelper.getRequestFocusListener());
		}
		// getEditorComponent returns this wrapper, not the inner panel.
		editor = JideSwingUtilities.createTopPanel(editor);
	}

	private void setupActions() {
		if (!allowMultipleAdditions) {
			comboBoxEditor.getEditor().addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					AddNodeEditor.this.set(e.getItem());
				}
			});
		}
	}

	/**
	 * True only when the provider gave at least one value, that is, when the combo layout is in
	 * use.
	 */
	public boolean isValueProviderSet() {
		if (listOfValues != null && !listOfValues.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Single mode fills selectedValue and value, multi mode fills only selectedValues, and the
	 * other fields stay null.
	 */
	public static class EditorInfo {

		private String selectedValue;

		private String value;

		private List<Object> selectedValues;

		public EditorInfo(String selectedValue, String value) {
			this.selectedValue = selectedValue;
			this.value = value;

		}

		public EditorInfo(List<Object> selectedValues) {
			this.selectedValues = selectedValues;
		}

		public String getSelectedValue() {
			return selectedValue;
		}

		public String getValue() {
			return value;
		}

		public List<Object> getSelectedValues() {
			return selectedValues;
		}
	}

	public static class DefaultAddNodeProvider implements IAddNodeValueProvider {

		public List<?> getValues() {
			return Collections.emptyList();
		}

		public String getName() {
			return "";
		}
	}

	/**
	 * Manual check: shows the form with values 1 and 2 and prints the EditorInfo fields unless the
	 * dialog is cancelled.
	 */
	public static void main(String[] args) throws Exception {
		IAddNodeValueProvider valueProvider = new IAddNodeValueProvider() {

			public List<?> getValues() {
				return Arrays.asList(new String[] { "1", "2" });
			}

			public String getName() {
				return null;
			}
		};
		AddNodeEditor addNodeEditor = new AddNodeEditor(valueProvider);

		int retVal = JOptionPane.showConfirmDialog(null, addNodeEditor.getEditorComponent(), "Test",
				JOptionPane.OK_CANCEL_OPTION);
		if (retVal == JOptionPane.CANCEL_OPTION) {
			return;
		}
		System.out.println(ToStringBuilder.reflectionToString(addNodeEditor.get(), ToStringStyle.SIMPLE_STYLE));
	}
}
