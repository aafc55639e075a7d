package com.indigo.utils.gui;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Factory and styling helpers for the standard buttons.
 */
public final class ButtonUtil {

    private static final Insets THIN_MARGIN = new Insets(1, 4, 1, 4);

    private ButtonUtil() {
    }

    /** Shrinks the margin around the button's text and icon. */
    public static void makeThin(AbstractButton button) {
        button.setMargin(THIN_MARGIN);
    }

    /** @return a new "OK" button; the caller adds its own action */
    public static JButton createConfirmButton() {
        return new JButton("OK");
    }

    /** @return a new "Cancel" button; the caller adds its own action */
    public static JButton createCancelButton() {
        return new JButton("Cancel");
    }
}
