package com.aldavio.library.ui;

import java.awt.GridBagConstraints;

/**
 * Grid bag constraints that place components one row after another in the first column,
 * stretched to fill their cell. Call nextRow() before adding each component.
 */
public class GBHelper extends GridBagConstraints {

    private static final long serialVersionUID = 1L;

    public GBHelper() {
        gridx = 0;
        gridy = -1;
        fill = BOTH;
    }

    /** Moves to the first column of the next row (the first call gives row 0). */
    public GBHelper nextRow() {
        gridx = 0;
        gridy++;
        return this;
    }
}
