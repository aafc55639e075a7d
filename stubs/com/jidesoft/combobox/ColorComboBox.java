/* Stand-in for the commercial JIDE class com.jidesoft.combobox.ColorComboBox: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A combo box for a {@link Color}: the editor shows a swatch and the colour's text, the popup a
 * {@link JColorChooser} with OK and Cancel.
 */
public class ColorComboBox extends AbstractComboBox {

    private static final long serialVersionUID = 1L;

    public ColorComboBox() {
        setType(Color.class);
        setEditable(false);
        initComponent();
    }

    @Override
    public EditorComponent createEditorComponent() {
        return new ColorEditorComponent();
    }

    @Override
    public PopupPanel createPopupComponent() {
        Object value = getSelectedItem();
        // The popup here is a full Swing JColorChooser showing the current colour, or white when
        // none is set, whereas JIDE's ColorComboBox drops down a ColorChooserPanel palette of
        // colour cells.
        final JColorChooser chooser = new JColorChooser(value instanceof Color ? (Color) value : Color.WHITE);
        final PopupPanel panel = new PopupPanel(new BorderLayout());
        panel.add(chooser, BorderLayout.CENTER);
        panel.setTitle(UIManager.getString("ColorChooser.title"));
        chooser.getSelectionModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                panel.setSelectedObject(chooser.getColor());
            }
        });
        return panel;
    }

    /** A swatch of the colour followed by its text; clicking it opens the popup. */
    private class ColorEditorComponent extends EditorComponent {

        private static final long serialVersionUID = 1L;

        private final JLabel label = new JLabel();
        private Color color;

        ColorEditorComponent() {
            label.setIcon(new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    if (color != null) {
                        g.setColor(color);
                        g.fillRect(x, y, getIconWidth(), getIconHeight());
                    }
                    g.setColor(Color.GRAY);
                    g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
                }

                @Override
                public int getIconWidth() {
                    return 24;
                }

                @Override
                public int getIconHeight() {
                    return 12;
                }
            });
            add(label, BorderLayout.CENTER);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    editorPressed(e);
                }
            });
        }

        @Override
        public void setItem(Object item) {
            color = item instanceof Color ? (Color) item : null;
            label.setText(color == null ? "" : convertToString(color, Color.class));
            label.repaint();
        }

        @Override
        public Object getItem() {
            return color;
        }
    }
}
