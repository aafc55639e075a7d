/*
 * Adapts a JIDE CheckBoxListComboBox into a property editor whose value is a list of checked
 * items. init builds a fresh combo from the given list, and setItems can sort that list first.
 * After either call, a component fetched earlier from getEditorComponent is no longer the live
 * one. set checks a list of items or selects a single one, and get returns a new ArrayList of the
 * checked objects. setSort must be called before setItems to take effect.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.combobox.CheckBoxListComboBox;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;
import com.aldavio.library.ui.editor.Editor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CheckBoxListComboBoxEditor extends AbstractPropertyEditor implements ICustomEditorValueProvider
{
	private CheckBoxListComboBox combo;
	private List<Object> inputList = new ArrayList<Object>();
	private boolean sort;
	/**
	 * Constructor
	 */
	public CheckBoxListComboBoxEditor() {
		this(new ArrayList());
	}

	public CheckBoxListComboBoxEditor(List<?> inputItems) {
		init(inputItems);
	}

	/**
	 * Non-List state is ignored and the previous combo is kept; a null list passed to the
	 * constructor leaves the combo null.
	 */
	public void init(Object state) {
		if (!(state instanceof List)) {
			return;
		}
		inputList = (List<Object>) state;
		combo = new CheckBoxListComboBox(inputList.toArray());
	}

	public void setEditable(boolean editable) {
		combo.setEditable(editable);
	}

	public void clear() {
		combo.setSelectedItem(null);
	}

	public Object get() throws Exception // Return selected value
	{	 
		return new ArrayList(Arrays.asList(combo.getSelectedObjects()));
	}

	public JComponent getEditorComponent() {
		if (combo != null) {
			return combo;
		}

		return JideSwingUtilities.createTopPanel(combo);
	}

	public void set(Object value) // Set Up
	{
		if (!(value instanceof List)) {
			combo.setSelectedItem(value);
			return;
		}
		List values = (List) value;
		combo.setSelectedObjects(values.toArray());
	}

	// Test for main
	public static void main(String[] args) {
		// Demo with ten items "0" to "9" and 7, 2 and 4 preselected; OK prints the checked list.
		List l = new ArrayList();

		for (int i = 0; i < 10; i++) {
			l.add("" + i);
		}

		Editor comboEditor = new CheckBoxListComboBoxEditor();
		comboEditor.init(l);
		comboEditor.set(Arrays.asList(new String[] { "7", "2", "4" }));

		JPanel p = new JPanel(new BorderLayout());
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@SuppressWarnings("unused")
			public void actionPerformed(ActionEvent e) {
				try {
					System.out.println(comboEditor.get());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		p.add(comboEditor.getEditorComponent(), BorderLayout.CENTER);
		p.add(okButton, BorderLayout.SOUTH);
		UIUtils.showInDialog("CheckBoxListCombobox Test", p, null);
	}

	public void setItems(Collection<?> items) {
		if (!(items instanceof List)) {
			return;
		}
		if (this.isSort()) {
			// Sorts the caller's list in place, so its elements must be mutually Comparable.
			Collections.sort((List) items);
		}
		init(items);

	}

	public void setSort(boolean isSort) {
		this.sort = isSort;
	}

	private boolean isSort() {
		return this.sort;
	}
	/**
	 * Passing true makes the combo non-editable, so no free text can be typed in.
	 */
	public void allowOnlyValueProviderValues(boolean allowOnlyValueProviderValues) {
		combo.setEditable(!allowOnlyValueProviderValues);
	}
}
