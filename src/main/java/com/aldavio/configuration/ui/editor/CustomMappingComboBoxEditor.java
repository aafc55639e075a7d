/*
 * Combo box editor that also carries an IMapping which callers set and read; the value-provider
 * override only delegates to the parent.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.ui.editor.mapping.gui.IMapping;

public class CustomMappingComboBoxEditor extends ComboBoxEditor {

    private static final long serialVersionUID = 1L;

    /**
     * Package-visible, so classes in this package can read it directly as well as through the
     * accessors.
     */
    IMapping                  mapping;

    public CustomMappingComboBoxEditor() {
        super();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValueProvider(ValueProvider valueProvider) {
        super.setValueProvider(valueProvider);
    }

    public IMapping getMapping() {
        return mapping;
    }

    public void setMapping(IMapping mapping) {
        this.mapping = mapping;
    }
}
