package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.library.ui.editor.BooleanEditor;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.StringEditor;
import com.aldavio.library.util.JIDEUtil;
import com.aldavio.library.util.Util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * <p>
 * Editor is enable and disable to the dependent editors, based on listening what is selected in the chooserList. <br>
 * Visible is not changed.
 * </p>
 */
public class DependableEditor implements Editor {

	private Map<Object, List<Editor>> enableEditorMap = new HashMap<Object, List<Editor>>();
	private Map<Object, List<Editor>> disableEditorMap = new HashMap<Object, List<Editor>>();
	private Editor editor;
	private ConfigDescription cd;

	/**
	 * Constructor
	 * 
	 * @param enableEditorMap
	 *            Map from the value in the chooser to the dependent editors that get enabled when it is selected.
	 * @param disableEditorMap
	 *            Map from the value in the chooser to the dependent editors that get disabled when it is selected.
	 * @param cd
	 *            config description whose type decides between a check box and a combo box chooser.
	 */
	public DependableEditor(Map<Object, List<Editor>> enableEditorMap, Map<Object, List<Editor>> disableEditorMap, ConfigDescription cd) {
		Util.assertNotNull(enableEditorMap);
		Util.assertNotNull(cd);
		this.enableEditorMap = enableEditorMap;
		this.disableEditorMap = disableEditorMap;
		// Fields are set before the three calls below because setupGUI builds the chooser from
		// enableEditorMap's keys and from cd's type, and setupAction listens on that chooser. The
		// combo-box path also walks disableEditorMap, so it must be non-null there even though
		// only the other two arguments are asserted.
		this.cd = cd;
		// setup GUI
		setupGUI();
		// add an ItemListener on the chooser box
		setupAction();

		// Initialize the editor
		init(enableEditorMap);
	}

	@Override
	public void clear() {
		editor.clear();
	}

	@Override
	public void close() {

	}

	@Override
	public Object get() throws Exception {
		return editor.get();
	}

	@Override
	public JComponent getEditorComponent() {
		return editor.getEditorComponent();
	}

	/**
	 * The state argument is not read; editability follows the chooser's current selection. If
	 * reading the selection throws, the error is logged and nothing changes.
	 */
	@Override
	public void init(Object state) {
		if (!isBooleanEditor()) {
			Editor selectedEditor = editor;
			Object selectedItem = null;
			try {
				selectedItem = selectedEditor.get();
			} catch (Exception exception) {
				Log.logException(5, exception);
				return;
			}

			// enable editor
			for (Map.Entry<Object, List<Editor>> entry : enableEditorMap.entrySet()) {
				List<Editor> editors = entry.getValue();
				if (selectedItem.equals(entry.getKey())) {
					for (Editor editor : editors) {
						editor.setEditable(true);
					}
					// quit loop when we have done the job
					break;
				}
			}

			// disable editor
			for (Map.Entry<Object, List<Editor>> entry : disableEditorMap.entrySet()) {
				List<Editor> editors = entry.getValue();
				if (selectedItem.equals(entry.getKey())) {
					for (Editor editor : editors) {
						editor.setEditable(false);
					}
					// quit loop when we have done the job
					break;
				}
			}
		} else {
			BooleanEditor booleanEditor = (BooleanEditor) editor;
			// In boolean mode only the first key's list is used, and disableEditorMap is ignored.
			// The map must have at least one key. The lookup uses keys[0].toString(), so the key
			// must equal its own string form, as a String key does.
			Object[] keys = enableEditorMap.keySet().toArray();
			List<Editor> dependableEditors = enableEditorMap.get(keys[0].toString());
			for (Editor editor : dependableEditors) {
				// Depending upon the boolean values of the chooser, set its editability
				if (booleanEditor.isSelected()) {
					editor.setEditable(true);
				} else {
					editor.setEditable(false);
				}
			}
		}
	}

	@Override
	public void set(Object value) {
		// A null value leaves the current selection unchanged.
		if (value == null) {
			return;
		}
		editor.set(value);
	}

	/**
	 * This changes the chooser only; the dependent editors are untouched.
	 */
	@Override
	public void setEditable(boolean editable) {
		editor.setEditable(editable);
	}

	@Override
	public boolean isEditable() {
		return editor.isEditable();
	}

	private void setupAction() {
		if (!isBooleanEditor()) {
			JComboBox comboBox = (JComboBox) editor.getEditorComponent();
			// Swing fires an ItemEvent for both the deselected and the selected item. Both events
			// read the current selection, so the second one only repeats the same result.
			comboBox.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent itemEvent) {
					// get the selected item name
					try {
						Object selectedItem = editor.get();

						// enable editor
						for (Map.Entry<Object, List<Editor>> entry : enableEditorMap.entrySet()) {
							List<Editor> editors = entry.getValue();
							if (selectedItem.equals(entry.getKey())) {
								for (Editor editor : editors) {
									editor.setEditable(true);
								}
								// quit loop when we have done the job
								break;
							}
						}

						// disable editor
						for (Map.Entry<Object, List<Editor>> entry : disableEditorMap.entrySet()) {
							List<Editor> editors = entry.getValue();
							if (selectedItem.equals(entry.getKey())) {
								for (Editor editor : editors) {
									editor.setEditable(false);
								}
								// quit loop when we have done the job
								break;
							}
						}
					} catch (Exception exception) {
						Log.logException(5, exception);
						return;
					}
				}
			});
		} else {
			JCheckBox checkBox = (JCheckBox) editor.getEditorComponent();

			// Get the only key/value pair from the Map<String, List<Editor>> which has the pair of the boolean value and list of dependent editors
			Object[] keys = enableEditorMap.keySet().toArray();
			checkBox.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent itemEvent) {
					List<Editor> dependableEditors = enableEditorMap.get(keys[0].toString());
					for (Editor editor : dependableEditors) {
						// Depending upon the boolean values of the chooser, set its editability
						if (checkBox.isSelected()) {
							editor.setEditable(true);
						} else {
							editor.setEditable(false);
						}
					}

				}
			});
		}

	}

	private void setupGUI() {
		// The combo offers only the enableEditorMap keys, so a disableEditorMap key missing from
		// that map can never be selected.
		Object[] keys = enableEditorMap.keySet().toArray();
		if (!isBooleanEditor()) {
			editor = new ComboBoxEditor(keys);
		} else {
			editor = new BooleanEditor();
		}

	}

	private boolean isBooleanEditor() {
		// Both Boolean and primitive boolean types get a check box.
		return Boolean.class.equals(cd.getType()) || boolean.class.equals(cd.getType());
	}

	/**
	 * Test harness
	 */
	public static void main(String[] args) {
		JIDEUtil.verifyLicence();

		final Editor editor1 = new StringEditor();
		editor1.set("Editor 1");
		final Editor editor2 = new ComboBoxEditor(new Object[] { "1", "2" });
		final Editor editor3 = new StringEditor();
		editor3.set("Editor 3");
		final Editor editor4 = new DateEditor();

		Map<Object, List<Editor>> map = new HashMap<Object, List<Editor>>();
		List<Editor> list1 = new ArrayList<Editor>();
		list1.add(editor1);
		list1.add(editor2);
		List<Editor> list2 = new ArrayList<Editor>();
		list2.add(editor3);
		list2.add(editor4);
		map.put("ONE", list1);
		map.put("TWO", list2);
		final DependableEditor de = new DependableEditor(map, new HashMap<Object, List<Editor>>(),
				ConfigDescriptionFactory.createConfigDescription("Chooser", String.class, "ONE"));
		de.set("TWO");

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(editor1.getEditorComponent());
		panel.add(editor2.getEditorComponent());
		panel.add(editor3.getEditorComponent());
		panel.add(editor4.getEditorComponent());
		panel.add(de.getEditorComponent());

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					System.out.println(de.get());
				} catch (Exception exc) {
					Log.logException(5, exc);
				}
			}
		});
		panel.add(okButton);

		JFrame frame = new JFrame();
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		frame.pack();
		frame.setVisible(true);
	}
}
