package com.aldavio.configuration.ui.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

/**
 * JPanel with a GridBagLayout. Convenience methods are provided in this class for easily creating a grid layout for forms and visualizations.
 * 
 */

public class StandardPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The number of rows. */
    protected int rows;

    /** The number of columns. */
    protected int columns;

    /** The current row position. */
    private int currentRowPos;

    /** The current column position. */
    private int currentColPos;

    /** Is space available? */
    private boolean isSpaceAvailable;

    /**
     * Standard constructor for a Panel simply adds a layout manager.
     * 
     * @param rows the number of rows requested
     * @param columns the number of columns requested
     */
    public StandardPanel(int rows, int columns) {
        // A null title means no titled border is added.
        this(null, rows, columns);
    }

    /**
     * Standard constructor for a Panel simply adds a layout manager.
     * 
     * @param title an optional title
     * @param rows the number of rows requested
     * @param columns the number of columns requested
     */
    public StandardPanel(String title, int rows, int columns) {
        super(new GridBagLayout());

        if (StringUtils.isNotBlank(title)) {
            this.setBorder(BorderFactory.createTitledBorder(title));
        }

        this.rows = rows;
        this.columns = columns;
        this.currentRowPos = 0;
        this.currentColPos = 0;
        this.isSpaceAvailable = true;
    }

    @Override
    public Component add(Component component) throws IllegalArgumentException {
        // Goes to the int overload: a span of 1 with weightx 1/columns.
        return add(component, 1);
    }

    @Override
    public Component add(Component component, int columnSpan) throws IllegalArgumentException {
        // The cast avoids integer division; for example, a span of 2 in 4 columns gives weightx
        // 0.5.
        return add(component, columnSpan, (double) columnSpan / columns);
    }

    /**
     * Beware of overload choice: add(c, 1) means a span of 1, while add(c, 1.0) means weightx 1.0
     * with weighty 0.
     */
    public Component add(Component component, double weightx) throws IllegalArgumentException {
        return add(component, weightx, 0.0);
    }

    public Component add(Component component, double weightx, double weighty) throws IllegalArgumentException {
        // Always spans a single column.
        return add(component, 1, weightx, weighty);
    }

    /**
     * Adds an item to the next available spot in the grid.
     * 
     * @param component the JComponent to add
     * @param columnSpan the columns to span
     * @param weightx the amount of empty space on the left and right of the component
     * @param weighty the amount of empty space above and below of the component
     * 
     * @return the added component
     * 
     * @throws IllegalArgumentException if space is not available
     */
    public Component add(Component component, int columnSpan, double weightx, double weighty) throws IllegalArgumentException {
        return add(component, columnSpan, weightx, weighty, null);
    }

    /**
     * Adds an item to the next available spot in the grid.
     * 
     * @param component the JComponent to add
     * @param columnSpan the columns to span
     * @param weightx the amount of empty space on the left and right of the component
     * @param weighty the amount of empty space above and below of the component
     * @param insets a specified insets for the component
     * 
     * @return the added component
     * 
     * @throws IllegalArgumentException if space is not available
     */
    public Component add(Component component, int columnSpan, double weightx, double weighty, Insets insets) throws IllegalArgumentException {
        // Check space availability
        if (isSpaceAvailable()) {

            // Setup the GridBagConstraints
            GridBagConstraints gbc = new GridBagConstraints();
            // Components stretch to fill their cells in both directions.
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = currentColPos;
            gbc.gridy = currentRowPos;
            gbc.weightx = weightx;
            gbc.weighty = weighty;

            // clamp the column span to the space left in the current row
            columnSpan = findBestColumnSpan(columnSpan);

            gbc.gridwidth = columnSpan;

            // Uses 2-pixel margins on every side unless insets are supplied.
            gbc.insets = new Insets(2, 2, 2, 2);

            if (insets != null) {
                gbc.insets = insets;
            }

            // Calling add(Component, Object) directly from outside would skip the grid position
            // tracking done here.
            super.add(component, gbc);

            // Modify positions
            modifyPositions(columnSpan);

            return component;
        } else {
            // Once the last row has been passed, every further add fails; no method makes space
            // available again.
            throw new IllegalArgumentException("Not enough space available.");
        }
    }

    /**
     * true if space is available.
     * 
     * @return the boolean value
     */

    private boolean isSpaceAvailable() {
        return isSpaceAvailable;
    }

    /**
     * Set the space available.
     * 
     * @param isSpaceAvailable the spaceAvailable to set
     */

    private void setSpaceAvailable(boolean isSpaceAvailable) {
        this.isSpaceAvailable = isSpaceAvailable;
    }

    /**
     * Best column span.
     * 
     * @param columnSpan the column span
     * @return the best column span
     */
    private int findBestColumnSpan(int columnSpan) {
        // A span of zero or less becomes 1, and a span wider than the rest of the row is cut. For
        // example, with 3 columns, column position 2 and span 5, the span becomes 1.
        if (columnSpan <= 0)
            columnSpan = 1;
        else {
            if (columnSpan > (columns - currentColPos)) {
                columnSpan = columns - currentColPos;
            }
        }
        return columnSpan;
    }

    /**
     * Modify positions.
     * 
     * @param columnSpan the column span
     */
    private void modifyPositions(int columnSpan) {
        // The position moves within the row or wraps to the next row. For example, with 3 columns,
        // a span of 2 at column 0 moves to column 2; a span of 1 there reaches 3, which is not
        // less than 3, so it wraps to the next row at column 0.
        if ((currentColPos + columnSpan) < this.columns) {
            currentColPos = currentColPos + columnSpan;
        } else {
            // Reset the column position and increment the row position
            currentRowPos++;
            // If reach max rows
            if (currentRowPos >= rows) {
                // No more available space
                setSpaceAvailable(false);
            }
            // Reset col position to zero
            currentColPos = 0;
        }
    }

}
