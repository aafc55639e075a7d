/* Stand-in for the commercial JIDE class com.jidesoft.grid.CellStyle: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.awt.Color;

/**
 * Colours for one cell; null leaves the renderer's own colour.
 */
public class CellStyle {
    private Color _foreground;
    private Color _background;

    public CellStyle() {
    }

    public Color getForeground() {
        return _foreground;
    }

    public void setForeground(Color foreground) {
        _foreground = foreground;
    }

    public Color getBackground() {
        return _background;
    }

    public void setBackground(Color background) {
        _background = background;
    }
}
