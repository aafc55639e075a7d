/*
 * Edits free text in a JTextArea wrapped in a scroll pane, and the scroll pane is the component to
 * place in a form. set() shows a value's toString() and get() returns the trimmed text. The row,
 * column, wrapping and tab setters pass straight through to the text area.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextAreaEditor extends AbstractPropertyEditor
{
    public JTextArea editor;

    private JScrollPane scrollPane;

    public TextAreaEditor()
    {
        this ( 6, 6 );
    }
    
    /**
     * Rows and columns set the preferred size in lines and characters; the no-argument constructor
     * uses 6 by 6.
     */
    public TextAreaEditor(int rows, int columns)
    {
        editor = new JTextArea(rows, columns);
        editor.setCaretPosition(0);
        scrollPane = new JScrollPane(editor);
    }

    /**
     * A null value clears the text. Moving the caret back to 0 after setText keeps the view at the
     * start of a long value instead of at its end.
     */
    public void set(Object value)
    {
        if (value == null)
        {
            clear();
            return;
        }

        editor.setText(value.toString());
        editor.setCaretPosition(0);
    }

    public Object get() throws Exception
    {
        return getString();
    }

    public JComponent getEditorComponent()
    {
        return scrollPane;
    }
    
    public JTextArea getEditor() {
        return editor;
    }

    public void clear()
    {
        editor.setText("");
    }

    /**
     * Drops leading and trailing whitespace, so "  a b \n" comes back as "a b" and text made only
     * of spaces as an empty string.
     */
    public String getString()
    {
        return editor.getText().trim();
    }
    
    public void setRows(int rows)
    {
        editor.setRows(rows);
    }
    
    public int getRows()
    {
        return editor.getRows();
    }
    
    public void setColumns(int columns)
    {
        editor.setColumns(columns);
    }
    
    public int getColumns()
    {
        return editor.getColumns();
    }
    
    public void setLineWrap(boolean wrap)
    {
        editor.setLineWrap(wrap);
    }

    public void setWrapStyleWord(boolean wrapStyleWord)
    {
        editor.setWrapStyleWord(wrapStyleWord);
    }
    
    public void setTabSize(int tabSize)
    {
        editor.setTabSize(tabSize);
    }
    
    /**
     * Demo of a word-wrapping editor with a button that clears it.
     */
    public static void main(String[] args)
    {
        final TextAreaEditor textAreaEditor = new TextAreaEditor(5, 5);
        textAreaEditor.setLineWrap(true);
        textAreaEditor.setWrapStyleWord(true);
        textAreaEditor.set("Text Area Editor");
        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                textAreaEditor.clear();
            }
        });

        JPanel testPanel = new JPanel(new BorderLayout());
        testPanel.add(new JScrollPane(textAreaEditor.getEditorComponent()), BorderLayout.CENTER);
        testPanel.add(clearButton, BorderLayout.SOUTH);
        
        UIUtils.showInFrame("Text Area Editor", testPanel);
    }
}
