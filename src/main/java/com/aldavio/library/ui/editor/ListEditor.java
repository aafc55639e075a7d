package com.aldavio.library.ui.editor;

import com.indigo.utils.Log;
import com.aldavio.library.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * An editor of a list of values. New items are typed into a text field, or, when value provider
 * values are given, chosen from a combo box that offers the provider values not yet in the list.
 * Buttons add and remove items, move the selected items (when orderable) and import or export the
 * list as a text file of one item per line (when exportable). The value is a List.
 */
public class ListEditor extends AbstractPropertyEditor {

    private static final int INPUT_TEXTFIELD_COLUMNS = 18;

    private static final Insets BUTTON_MARGIN = new Insets(2, 4, 2, 4);

    /**
     * The options of a list editor. Unset collections stay null and are treated as empty. A spec
     * can be a constructor parameter of an editor property, which travels with its config
     * description, so it is serializable (the text validator stays behind).
     */
    public static class ListEditorSpec implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private Collection<?> items;

        private boolean selectMultiple;

        private boolean editable;

        private Collection<?> defaultSelection;

        private boolean exportable;

        private Collection<?> valueproviderValues;

        private boolean isValueProviderValuesEditable;

        private boolean isListOrderable;

        private transient InputVerifier textValidator;

        public Collection<?> getItems() {
            return items;
        }

        /** The items the list starts with. */
        public void setItems(Collection<?> items) {
            this.items = items;
        }

        public boolean isSelectMultiple() {
            return selectMultiple;
        }

        public void setSelectMultiple(boolean selectMultiple) {
            this.selectMultiple = selectMultiple;
        }

        public boolean isEditable() {
            return editable;
        }

        /** Whether items can be added, removed, imported and exported. */
        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public Collection<?> getDefaultSelection() {
            return defaultSelection;
        }

        /** The items selected at first. */
        public void setDefaultSelection(Collection<?> defaultSelection) {
            this.defaultSelection = defaultSelection;
        }

        public boolean isExportable() {
            return exportable;
        }

        /** Whether the import and export buttons are shown. */
        public void setExportable(boolean exportable) {
            this.exportable = exportable;
        }

        public Collection<?> getValueproviderValues() {
            return valueproviderValues;
        }

        /** The values offered in the combo box; none means items are typed in a text field. */
        public void setValueproviderValues(Collection<?> valueproviderValues) {
            this.valueproviderValues = valueproviderValues;
        }

        public boolean isValueProviderValuesEditable() {
            return isValueProviderValuesEditable;
        }

        /** Whether values other than the provider values may be typed in or imported. */
        public void setValueProviderValuesEditable(boolean isValueProviderValuesEditable) {
            this.isValueProviderValuesEditable = isValueProviderValuesEditable;
        }

        public boolean isListOrderable() {
            return isListOrderable;
        }

        /** Whether the top, up, down and bottom buttons are shown. */
        public void setListOrderable(boolean isListOrderable) {
            this.isListOrderable = isListOrderable;
        }

        public InputVerifier getTextValidator() {
            return textValidator;
        }

        /**
         * Checks the text field before its text is added; when verify returns false nothing is
         * added (the verifier tells the user why). Null accepts any text.
         */
        public void setTextValidator(InputVerifier textValidator) {
            this.textValidator = textValidator;
        }
    }

    private final JPanel mainPanel = new JPanel(new BorderLayout());

    private final JFileChooser fileChooser = new JFileChooser();

    private DefaultListModel listModel;

    private JList list;

    private JTextField inputTextField;

    private ComboBoxEditor valueProviderCombo;

    private JButton addButton;

    private JButton removeButton;

    private JButton importButton;

    private JButton exportButton;

    private JButton topButton;

    private JButton upButton;

    private JButton downButton;

    private JButton bottomButton;

    private boolean editable;

    private boolean exportable;

    private boolean orderable;

    private Collection<?> valueproviderValues;

    private boolean isValueProviderValuesEditable;

    private InputVerifier textValidator;

    /** An empty, editable, exportable and orderable list with single selection. */
    public ListEditor() {
        this(null, false, true);
    }

    public ListEditor(ListEditorSpec spec) {
        initializeListEditor(spec);
    }

    /**
     * An exportable list, orderable when editable.
     * @param items the items the list starts with; may be null
     */
    public ListEditor(Collection<?> items, boolean selectMultiple, boolean editable) {
        this(items, selectMultiple, editable, null, true);
    }

    public ListEditor(Collection<?> items, boolean selectMultiple, boolean editable, Collection<?> defaultSelection,
        boolean exportable) {
        this(items, selectMultiple, editable, defaultSelection, exportable, null, true);
    }

    public ListEditor(Collection<?> items, boolean selectMultiple, boolean editable, Collection<?> defaultSelection,
        boolean exportable, Collection<?> valueproviderValues, boolean valueProviderValuesEditable) {
        this(items, selectMultiple, editable, defaultSelection, exportable, valueproviderValues,
            valueProviderValuesEditable, editable);
    }

    public ListEditor(Collection<?> items, boolean selectMultiple, boolean editable, Collection<?> defaultSelection,
        boolean exportable, Collection<?> valueproviderValues, boolean valueProviderValuesEditable,
        boolean listOrderable) {
        ListEditorSpec spec = new ListEditorSpec();
        spec.setItems(items);
        spec.setSelectMultiple(selectMultiple);
        spec.setEditable(editable);
        spec.setDefaultSelection(defaultSelection);
        spec.setExportable(exportable);
        spec.setValueproviderValues(valueproviderValues);
        spec.setValueProviderValuesEditable(valueProviderValuesEditable);
        spec.setListOrderable(listOrderable);
        initializeListEditor(spec);
    }

    /**
     * Rebuilds the editor from the spec: the editor component stays the same panel, its content is
     * replaced.
     */
    protected void initializeListEditor(ListEditorSpec spec) {
        editable = spec.isEditable();
        exportable = spec.isExportable();
        orderable = spec.isListOrderable();
        valueproviderValues = spec.getValueproviderValues() == null ? Collections.emptyList()
            : spec.getValueproviderValues();
        isValueProviderValuesEditable = spec.isValueProviderValuesEditable();
        textValidator = spec.getTextValidator();

        valueProviderCombo = null;
        inputTextField = null;
        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setSelectionMode(spec.isSelectMultiple() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
            : ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        mainPanel.removeAll();
        if (editable) {
            mainPanel.add(createEditPanel(spec.getItems()), BorderLayout.NORTH);
        }
        if (orderable) {
            mainPanel.add(createOrderPanel(), BorderLayout.EAST);
        }
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.revalidate();
        mainPanel.repaint();

        if (spec.getItems() != null) {
            // The combo built above already leaves these items out.
            init(spec.getItems());
        }
        if (spec.getDefaultSelection() != null) {
            setSelections(spec.getDefaultSelection());
        }
    }

    /** Appends the items of a Collection to the list; any other state is ignored. */
    @Override
    public void init(Object state) {
        if (state instanceof Collection) {
            for (Object item : (Collection<?>) state) {
                listModel.addElement(item);
            }
        }
    }

    /** Replaces the items with those of a Collection; any other value empties the list. */
    public void set(Object value) {
        listModel.clear();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                listModel.addElement(item);
                if (hasValueProviderCombo() && valueproviderValues.contains(item)) {
                    valueProviderCombo.getEditorModel().removeElement(item);
                }
            }
        }
        // The combo offers every provider value the new list does not hold, also those taken out
        // for an earlier value (or for the items the editor was built with).
        if (hasValueProviderCombo()) {
            for (Object providerValue : valueproviderValues) {
                if (!listModel.contains(providerValue)
                    && valueProviderCombo.getEditorModel().getIndexOf(providerValue) == -1) {
                    valueProviderCombo.getEditorModel().addElement(providerValue);
                }
            }
        }
    }

    /** @return the items as a List, leaving out nulls and empty strings */
    public Object get() throws Exception {
        List<Object> items = new LinkedList<Object>();
        for (int i = 0; i < listModel.size(); i++) {
            Object item = listModel.get(i);
            if (item != null && !"".equals(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Empties an editable list (a read-only one only loses its selection) and gives the provider
     * values back to the combo box.
     */
    public void clear() {
        clearInput();
        if (editable) {
            listModel.clear();
        } else {
            list.clearSelection();
        }
        if (hasValueProviderCombo()) {
            for (Object value : valueproviderValues) {
                if (valueProviderCombo.getEditorModel().getIndexOf(value) == -1) {
                    valueProviderCombo.getEditorModel().addElement(value);
                }
            }
        }
    }

    /** @return the panel holding the list and its controls */
    public JComponent getEditorComponent() {
        return mainPanel;
    }

    @Override
    public boolean isEditable() {
        return list.isEnabled();
    }

    @Override
    public void setEditable(boolean isEditable) {
        // The input controls exist only when the editor was built editable, the order buttons only
        // when orderable.
        if (editable) {
            if (hasValueProviderCombo()) {
                valueProviderCombo.setEditable(isEditable && isValueProviderValuesEditable);
                valueProviderCombo.getEditorComponent().setEnabled(isEditable
                    && valueProviderCombo.getEditorModel().getSize() > 0);
            } else {
                inputTextField.setEditable(isEditable);
            }
            addButton.setEnabled(isEditable);
            removeButton.setEnabled(isEditable);
            importButton.setEnabled(isEditable);
            exportButton.setEnabled(isEditable);
        }
        if (orderable) {
            topButton.setEnabled(isEditable);
            upButton.setEnabled(isEditable);
            downButton.setEnabled(isEditable);
            bottomButton.setEnabled(isEditable);
        }
        list.setEnabled(isEditable);
    }

    private boolean isValueproviderValuesAvailable() {
        return !valueproviderValues.isEmpty();
    }

    /** The combo exists only in an editable list with value provider values. */
    private boolean hasValueProviderCombo() {
        return valueProviderCombo != null;
    }

    private JPanel createEditPanel(Collection<?> items) {
        JPanel editPanel = new JPanel();
        editPanel.setLayout(new BoxLayout(editPanel, BoxLayout.LINE_AXIS));
        editPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        if (isValueproviderValuesAvailable()) {
            createValueProviderCombo(items);
            editPanel.add(valueProviderCombo.getEditorComponent());
        } else {
            inputTextField = new JTextField(INPUT_TEXTFIELD_COLUMNS);
            inputTextField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    if (e.getKeyChar() == '\n') {
                        addItem();
                    }
                }
            });
            editPanel.add(inputTextField);
        }

        addButton = createButton("Add", "Add the item to the list", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addItem();
            }
        });
        removeButton = createButton("Remove", "Remove the selected items from the list", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeItems();
            }
        });
        importButton = createButton("Import", "Import list items from a file", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importItems();
            }
        });
        exportButton = createButton("Export", "Export list items to a file", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportItems();
            }
        });

        editPanel.add(Box.createHorizontalStrut(3));
        editPanel.add(addButton);
        editPanel.add(Box.createHorizontalStrut(2));
        editPanel.add(removeButton);
        if (exportable) {
            editPanel.add(Box.createHorizontalStrut(4));
            editPanel.add(importButton);
            editPanel.add(Box.createHorizontalStrut(2));
            editPanel.add(exportButton);
        }
        return editPanel;
    }

    private void createValueProviderCombo(Collection<?> items) {
        // Items already in the list are not offered again; valueproviderValues stays whole for
        // clear() to restore from.
        Collection<?> comboItems = valueproviderValues;
        if (items != null && !items.isEmpty()) {
            comboItems = CollectionUtils.subtract(valueproviderValues, items);
        }
        valueProviderCombo = new ComboBoxEditor(comboItems, isValueProviderValuesEditable, false, true);
        final JComponent combo = valueProviderCombo.getEditorComponent();
        combo.setEnabled(valueProviderCombo.getEditorModel().getSize() > 0);
        // The combo is enabled only while it has values to offer.
        valueProviderCombo.getEditorModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                combo.setEnabled(valueProviderCombo.getEditorModel().getSize() > 0);
            }

            public void intervalRemoved(ListDataEvent e) {
                combo.setEnabled(valueProviderCombo.getEditorModel().getSize() > 0);
            }

            public void contentsChanged(ListDataEvent e) {
                combo.setEnabled(valueProviderCombo.getEditorModel().getSize() > 0);
            }
        });
    }

    private JPanel createOrderPanel() {
        topButton = createButton("Top", "Move the selected items to the top", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveTop();
            }
        });
        upButton = createButton("Up", "Move the selected items up", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        });
        downButton = createButton("Down", "Move the selected items down", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        });
        bottomButton = createButton("Bottom", "Move the selected items to the bottom", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveBottom();
            }
        });
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    updateOrderButtons();
                }
            }
        });
        listModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                updateOrderButtons();
            }

            public void intervalRemoved(ListDataEvent e) {
                updateOrderButtons();
            }

            public void contentsChanged(ListDataEvent e) {
                updateOrderButtons();
            }
        });

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        for (JButton button : new JButton[] { topButton, upButton, downButton, bottomButton }) {
            button.setAlignmentX(0.5f);
            buttons.add(button);
            buttons.add(Box.createVerticalStrut(2));
        }
        JPanel orderPanel = new JPanel(new BorderLayout());
        orderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        orderPanel.add(buttons, BorderLayout.NORTH);
        return orderPanel;
    }

    private JButton createButton(String text, String toolTipText, ActionListener action) {
        JButton button = new JButton(text);
        button.setMargin(BUTTON_MARGIN);
        button.setToolTipText(toolTipText);
        button.addActionListener(action);
        return button;
    }

    /**
     * Disables the buttons that cannot move a contiguous selection any further: up and top at the
     * head of the list, down and bottom at its end.
     */
    private void updateOrderButtons() {
        int[] selected = list.getSelectedIndices();
        boolean atTop = false;
        boolean atBottom = false;
        if (selected.length > 0 && isContiguous(selected)) {
            atTop = selected[0] == 0;
            atBottom = selected[selected.length - 1] == listModel.getSize() - 1;
        }
        boolean enabled = list.isEnabled();
        topButton.setEnabled(enabled && !atTop);
        upButton.setEnabled(enabled && !atTop);
        downButton.setEnabled(enabled && !atBottom);
        bottomButton.setEnabled(enabled && !atBottom);
    }

    private static boolean isContiguous(int[] indices) {
        for (int i = 0; i < indices.length - 1; i++) {
            if (indices[i + 1] != indices[i] + 1) {
                return false;
            }
        }
        return true;
    }

    private void setSelections(Collection<?> selections) {
        List<Integer> indices = new ArrayList<Integer>();
        for (Object item : selections) {
            int index = listModel.indexOf(item);
            if (index >= 0) {
                indices.add(Integer.valueOf(index));
            }
        }
        int[] selected = new int[indices.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = indices.get(i).intValue();
        }
        list.setSelectedIndices(selected);
    }

    /** Moves the selected items, in their order, to the head of the list. */
    private void moveTop() {
        int[] selected = list.getSelectedIndices();
        for (int i = 0; i < selected.length; i++) {
            listModel.add(i, listModel.remove(selected[i]));
        }
        selectRange(0, selected.length);
    }

    /** Moves the selected items, in their order, to the end of the list. */
    private void moveBottom() {
        int[] selected = list.getSelectedIndices();
        for (int i = selected.length - 1, end = listModel.getSize() - 1; i >= 0; i--, end--) {
            listModel.add(end, listModel.remove(selected[i]));
        }
        selectRange(listModel.getSize() - selected.length, selected.length);
    }

    /** Moves each selected item one row up, except those already packed at the top. */
    private void moveUp() {
        int[] selected = list.getSelectedIndices();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] != i) {
                swap(selected[i], selected[i] - 1);
                selected[i]--;
            }
        }
        list.setSelectedIndices(selected);
        ensureVisible(selected, 0);
    }

    /** Moves each selected item one row down, except those already packed at the bottom. */
    private void moveDown() {
        int[] selected = list.getSelectedIndices();
        for (int i = selected.length - 1, last = listModel.getSize() - 1; i >= 0; i--, last--) {
            if (selected[i] != last) {
                swap(selected[i], selected[i] + 1);
                selected[i]++;
            }
        }
        list.setSelectedIndices(selected);
        ensureVisible(selected, selected.length - 1);
    }

    private void selectRange(int first, int count) {
        if (count > 0) {
            list.setSelectionInterval(first, first + count - 1);
            list.ensureIndexIsVisible(first);
        }
    }

    private void ensureVisible(int[] indices, int which) {
        if (indices.length > 0) {
            list.ensureIndexIsVisible(indices[which]);
        }
    }

    private void swap(int a, int b) {
        Object item = listModel.get(a);
        listModel.set(a, listModel.get(b));
        listModel.set(b, item);
    }

    private void addItem() {
        if (hasValueProviderCombo()) {
            Object[] values;
            try {
                values = (Object[]) valueProviderCombo.get();
            } catch (Exception e) {
                Log.logException(5, e);
                UIUtils.showError(e.getMessage(), mainPanel);
                return;
            }
            List<String> present = new ArrayList<String>();
            for (Object value : values) {
                String text = value == null ? "" : value.toString().trim();
                if (text.length() == 0) {
                    continue;
                }
                if (listModel.contains(text)) {
                    present.add(text);
                    continue;
                }
                listModel.addElement(text);
                valueProviderCombo.getEditorModel().removeElement(value);
            }
            if (!present.isEmpty()) {
                UIUtils.showError("Item(s) " + present + " already present!", mainPanel);
            }
        } else {
            if (textValidator != null && !textValidator.verify(inputTextField)) {
                return;
            }
            String text = inputTextField.getText().trim();
            if (text.length() == 0) {
                UIUtils.showError("Item cannot be empty.", mainPanel);
                return;
            }
            if (listModel.contains(text)) {
                UIUtils.showError("Item " + text + " already present!", mainPanel);
                return;
            }
            listModel.addElement(text);
        }
        clearInput();
    }

    private void removeItems() {
        for (Object item : list.getSelectedValues()) {
            listModel.removeElement(item);
            // Provider values go back into the combo so they can be chosen again.
            if (hasValueProviderCombo() && valueproviderValues.contains(item)) {
                valueProviderCombo.getEditorModel().addElement(item);
            }
        }
        clearInput();
    }

    private void clearInput() {
        if (hasValueProviderCombo()) {
            valueProviderCombo.set("");
        } else if (inputTextField != null) {
            inputTextField.setText("");
        }
    }

    /** Writes the selected items, or all items when none is selected, one per line. */
    private void exportItems() {
        if (fileChooser.showSaveDialog(mainPanel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fileChooser.getSelectedFile();
        FileWriter writer = null;
        try {
            Object[] selected = list.getSelectedValues();
            Collection<?> items = selected.length == 0 ? (Collection<?>) get() : Arrays.asList(selected);
            writer = new FileWriter(file);
            IOUtils.writeLines(items, "\n", writer);
            writer.flush();
            Log.info(ListEditor.class.getName(), "exportItems", "List exported to " + file.getAbsolutePath());
            UIUtils.showMessage("File Exported to : " + file.getAbsolutePath(), mainPanel);
        } catch (Exception e) {
            Log.error(ListEditor.class.getName(), "exportItems", "Export failed", e);
            UIUtils.showError(e.getMessage(), mainPanel);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Reads one item per line, dropping repeated lines and, unless other values are allowed, lines
     * that are not provider values. The user chooses whether the existing items are kept (after
     * the imported ones).
     */
    private void importItems() {
        fileChooser.setSelectedFile(null);
        if (fileChooser.showOpenDialog(mainPanel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fileChooser.getSelectedFile();
        int answer = JOptionPane.showConfirmDialog(mainPanel, "Do you want to clear existing items from the List?",
            "Clear Items?", JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.CLOSED_OPTION) {
            return;
        }
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            Collection<Object> imported = new LinkedHashSet<Object>();
            for (Object line : IOUtils.readLines(reader)) {
                String text = line.toString().trim();
                if (text.length() > 0) {
                    imported.add(text);
                }
            }
            Collection<?> excluded = Collections.emptyList();
            if (isValueproviderValuesAvailable() && !isValueProviderValuesEditable) {
                excluded = CollectionUtils.subtract(imported, valueproviderValues);
                imported.removeAll(excluded);
            }
            if (answer == JOptionPane.NO_OPTION) {
                imported.addAll((Collection<?>) get());
            }
            if (imported.isEmpty()) {
                throw new Exception("No Items to import");
            }
            set(imported);
            if (!excluded.isEmpty()) {
                UIUtils.showError("Only the values provided in list are allowed.\nBelow Items are Excluded:\n"
                    + excluded, mainPanel);
            }
        } catch (Exception e) {
            Log.error(ListEditor.class.getName(), "importItems", "Import failed", e);
            UIUtils.showError(e.getMessage(), mainPanel);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }
}
