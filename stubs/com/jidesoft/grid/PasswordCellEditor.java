/*
 * Stand-in for the commercial JIDE class com.jidesoft.grid.PasswordCellEditor: a small working replacement built on
 * Swing. Edits a cell in a JPasswordField and gives back the password's characters (char[]).
 */
package com.jidesoft.grid;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;

public class PasswordCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 1L;

    public PasswordCellEditor() {
        super(new JPasswordField());
        ((JPasswordField) getComponent()).setBorder(BorderFactory.createLineBorder(Color.BLACK));
    }

    @Override
    public Object getCellEditorValue() {
        return ((JPasswordField) getComponent()).getPassword();
    }
}
