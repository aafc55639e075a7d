package com.indigo.utils.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message dialogs whose long texts are wrapped to a width in characters.
 */
public class AldavioJOptionPane extends JOptionPane {

    private static final long serialVersionUID = 1L;

    /** Same as JOptionPane.showMessageDialog. */
    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    /**
     * Shows the message wrapped at <code>width</code> characters. Note the order: the title
     * comes before the message.
     */
    public static void showMessageDialog(Component parent, String title, String message, int messageType, int width) {
        JOptionPane.showMessageDialog(parent, wrap(message, width), title, messageType);
    }

    /** Breaks the text into lines of at most <code>width</code> characters, at spaces where possible. */
    static String wrap(String text, int width) {
        if (text == null || width <= 0) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) {
                out.append('\n');
            }
            while (line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0) {
                    cut = width;
                }
                out.append(line, 0, cut).append('\n');
                line = line.substring(cut).trim();
            }
            out.append(line);
        }
        return out.toString();
    }
}
