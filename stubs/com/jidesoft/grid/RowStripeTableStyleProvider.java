/* Stand-in for the commercial JIDE class com.jidesoft.grid.RowStripeTableStyleProvider: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.grid;

import java.awt.Color;

import javax.swing.JTable;

/**
 * Colours rows in turn with the given backgrounds and foregrounds (row i takes entry i modulo the array length).
 */
public class RowStripeTableStyleProvider implements TableStyleProvider {
    private final Color[] _backgrounds;
    private final Color[] _foregrounds;

    public RowStripeTableStyleProvider(Color[] backgrounds, Color[] foregrounds) {
        _backgrounds = backgrounds;
        _foregrounds = foregrounds;
    }

    public CellStyle getCellStyleAt(JTable table, int row, int column) {
        CellStyle style = new CellStyle();
        if (_backgrounds != null && _backgrounds.length > 0) {
            style.setBackground(_backgrounds[row % _backgrounds.length]);
        }
        if (_foregrounds != null && _foregrounds.length > 0) {
            style.setForeground(_foregrounds[row % _foregrounds.length]);
        }
        return style;
    }
}
