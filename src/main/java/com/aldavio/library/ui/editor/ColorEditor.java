package com.aldavio.library.ui.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A colour editor: a swatch showing the colour and a button that opens a colour chooser. The
 * value is a java.awt.Color, or null when no colour is set.
 */
public class ColorEditor extends AbstractPropertyEditor {

    private static final Dimension SWATCH_SIZE = new Dimension(40, 18);

    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

    private final JLabel swatch = new JLabel();

    private final JButton button;

    private Color color;

    /**
     * @param buttonText the text of the button that opens the chooser
     * @param editable whether the colour can be changed at first
     */
    public ColorEditor(String buttonText, boolean editable) {
        swatch.setOpaque(true);
        swatch.setPreferredSize(SWATCH_SIZE);
        swatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        button = new JButton(buttonText);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color chosen = JColorChooser.showDialog(panel, button.getText(), color);
                // Cancel returns null and keeps the current colour.
                if (chosen != null) {
                    set(chosen);
                }
            }
        });
        panel.add(swatch);
        panel.add(button);
        clear();
        setEditable(editable);
    }

    /** Shows the colour; a value that is not a Color clears the editor. */
    public void set(Object value) {
        color = value instanceof Color ? (Color) value : null;
        swatch.setBackground(color == null ? panel.getBackground() : color);
    }

    /** @return the Color, or null */
    public Object get() throws Exception {
        return color;
    }

    public void clear() {
        set(null);
    }

    public JComponent getEditorComponent() {
        return panel;
    }

    public boolean isEditable() {
        return button.isEnabled();
    }

    public void setEditable(boolean editable) {
        button.setEnabled(editable);
    }
}
