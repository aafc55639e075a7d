package com.aldavio.library.ui.editor;

import com.aldavio.library.object.property.Property;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel with one row per property: the property name and its editor. set(bean) shows the
 * bean's property values; get() writes the edited values back into that same bean.
 */
public class Form extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Insets ROW_INSETS = new Insets(2, 2, 2, 2);

    /** A property together with the editor that edits it. */
    public static class PropertyEditorInfo {

        private final Property property;

        private final Editor editor;

        public PropertyEditorInfo(Property property, Editor editor) {
            this.property = property;
            this.editor = editor;
        }
    }

    private final List<PropertyEditorInfo> rows;

    private Object bean;

    public Form(List<PropertyEditorInfo> rows) {
        super(new GridBagLayout());
        this.rows = new ArrayList<PropertyEditorInfo>(rows);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = ROW_INSETS;
        c.gridy = 0;
        for (PropertyEditorInfo row : this.rows) {
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.LINE_START;
            add(new JLabel(row.property.getPropertyName()), c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(row.editor.getEditorComponent(), c);
            c.gridy++;
        }
    }

    /** Shows the values of the bean's properties in their editors. */
    public void set(Object bean) {
        this.bean = bean;
        for (PropertyEditorInfo row : rows) {
            row.editor.set(row.property.getValue(bean));
        }
    }

    /**
     * Writes each editor's value into the bean given to set, and returns that bean; its other
     * properties are left as they were.
     * @throws IllegalStateException if set was never called
     */
    public Object get() throws Exception {
        if (bean == null) {
            throw new IllegalStateException("No bean set on the form");
        }
        for (PropertyEditorInfo row : rows) {
            row.property.setValue(bean, row.editor.get());
        }
        return bean;
    }
}
