/*
 * Edits a multi-choice value as a JIDE CheckBoxList with an "ALL" check box above it, read and
 * written as a CheckBoxListWithAllOptionConfigBean. The editor listens to both controls. Ticking
 * ALL checks every row and unticking it clears them. Any later change to the rows unticks ALL, so
 * ALL stays on only until the rows are edited by hand. isAllSelected tracks this ALL state for the
 * two listeners.
 */
package com.aldavio.configuration.ui.editor;

import com.jidesoft.swing.CheckBoxList;
import com.aldavio.configuration.data.CheckBoxListWithAllOptionConfigBean;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;
import com.aldavio.library.ui.editor.Editor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CheckBoxListWithAllOptionEditor extends AbstractPropertyEditor implements
		ItemListener, ListSelectionListener {
	private CheckBoxList combo;
	private JCheckBox allCombo;
	private ArrayList<String> inputList = new ArrayList<String>();
	private boolean isAllSelected = false;

	/**
	 * Constructor
	 */
	public CheckBoxListWithAllOptionEditor() {
		this(new ArrayList<String>());
	}

	public CheckBoxListWithAllOptionEditor(ArrayList<String> inputItems) {
		init(inputItems);
	}

	public void init(Object state) {
		if (!(state instanceof List)) {
			return;
		}
		// The state must be an ArrayList, otherwise this cast throws ClassCastException.
		inputList = (ArrayList<String>) state;
		combo = new CheckBoxList(inputList.toArray());
		combo.getCheckBoxListSelectionModel().addListSelectionListener(this);

		allCombo = new JCheckBox();
		allCombo.setText("ALL");
		allCombo.addItemListener(this);
	}

	public void itemStateChanged(ItemEvent e) {
		// The list listener is detached while selecting all or none; otherwise the events from
		// selectAll would reach valueChanged and untick ALL again at once.
		combo.getCheckBoxListSelectionModel().removeListSelectionListener(this);

		if (allCombo.isSelected()) {
			combo.selectAll();
			isAllSelected = true;
		} else {
			combo.selectNone();
			isAllSelected = false;
		}

		combo.getCheckBoxListSelectionModel().addListSelectionListener(this);
	}

	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			if (isAllSelected) {
				// The item listener is detached so that unticking ALL does not run
				// itemStateChanged, which would clear the rows the user just left checked.
				allCombo.removeItemListener(this);
				allCombo.setSelected(false);
				isAllSelected = false;
				allCombo.addItemListener(this);
			}
		}
	}

	public void setEditable(boolean editable) {
		combo.setEnabled(editable);
		allCombo.setEnabled(editable);
	}

	public void clear() {
		// If ALL was ticked, unticking it already clears the rows through itemStateChanged;
		// selectNone covers the case where it was not ticked.
		allCombo.setSelected(false);
		combo.selectNone();
	}

	public Object get() throws Exception {
		// Returns null only when neither ALL nor any row is checked.
		if ((!allCombo.isSelected())
				&& (combo.getCheckBoxListSelectedValues().length == 0))
			return null;

		return new CheckBoxListWithAllOptionConfigBean(
				allCombo.isSelected(), new ArrayList(Arrays
						.asList(combo.getCheckBoxListSelectedValues())));
	}

	public JComponent getEditorComponent() {
		// Builds a new panel on each call; since a Swing component has only one parent, the same
		// list and check box move into the newest panel.
		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.add(allCombo, BorderLayout.NORTH);
		panel1.add(new JScrollPane(combo), BorderLayout.CENTER);
		return panel1;
	}

	public void set(Object value) {
		// Anything that is not a CheckBoxListWithAllOptionConfigBean, such as a plain List, is
		// ignored.
		if (value instanceof CheckBoxListWithAllOptionConfigBean) {
			CheckBoxListWithAllOptionConfigBean obj = (CheckBoxListWithAllOptionConfigBean) value;
			if (obj.isAllSelected()) {
				isAllSelected = true;
				// When ALL was unticked, ticking it fires itemStateChanged, which checks every
				// row.
				allCombo.setSelected(true);
			} else {
				// If ALL was on, this row change unticks it through valueChanged.
				combo.setSelectedObjects(obj.getValues().toArray());
			}
		}
	}

	// Test for main
	public static void main(String[] args) {
		List l = new ArrayList();

		for (int i = 0; i < 10; i++) {
			l.add("" + i);
		}

		final Editor comboEditor = new CheckBoxListWithAllOptionEditor();
		comboEditor.init(l);
		comboEditor.set(Arrays.asList(new String[] { "7", "2", "4" }));

		JPanel p = new JPanel(new BorderLayout());
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					CheckBoxListWithAllOptionConfigBean obj = (CheckBoxListWithAllOptionConfigBean) comboEditor
							.get();
					System.out.println(obj.getValues());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		JButton disableButton = new JButton("Disable");
		disableButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				comboEditor.setEditable(false);
			}
		});

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton);
		buttonsPanel.add(disableButton);

		p.add(comboEditor.getEditorComponent(), BorderLayout.CENTER);
		p.add(buttonsPanel, BorderLayout.SOUTH);
		UIUtils.showInDialog("CheckBoxListCombobox Test", p, null);
	}
}
