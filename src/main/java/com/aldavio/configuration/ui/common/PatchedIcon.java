package com.aldavio.configuration.ui.common;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that wraps another icon so that subclasses can paint a small coloured patch over it,
 * for example to mark a changed value. The size is that of the wrapped icon (0 x 0 without one);
 * subclasses decide in paintIcon where the patch goes.
 */
public abstract class PatchedIcon implements Icon {

    private static final Color PATCH_COLOR = new Color(255, 140, 0);

    protected Icon icon;

    public PatchedIcon() {
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public int getIconWidth() {
        return icon == null ? 0 : icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon == null ? 0 : icon.getIconHeight();
    }

    /**
     * Fills the given rectangle with the patch colour and leaves the graphics colour as it was.
     */
    protected void fillColor(Graphics g, int x, int y, int w, int h) {
        Color old = g.getColor();
        g.setColor(PATCH_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(old);
    }
}
