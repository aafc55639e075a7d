/* Stand-in for the commercial JIDE class com.jidesoft.pane.CollapsiblePanes: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.pane;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A vertical stack of {@link CollapsiblePane}s; {@link #addExpansion()} adds the glue that takes up the space the
 * panes leave.
 */
public class CollapsiblePanes extends JPanel {

    private static final long serialVersionUID = 1L;

    public CollapsiblePanes() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /** Adds vertical glue below the panes added so far. */
    public void addExpansion() {
        add(Box.createVerticalGlue());
    }
}
