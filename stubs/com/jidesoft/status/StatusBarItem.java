/* Stand-in for the commercial JIDE class com.jidesoft.status.StatusBarItem: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.status;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * One item of a {@link StatusBar}; a preferred width, when set, overrides the width of its content.
 */
public class StatusBarItem extends JPanel {

    private static final long serialVersionUID = 1L;

    private int preferredWidth = -1;

    public StatusBarItem() {
        super(new BorderLayout());
    }

    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (preferredWidth >= 0 && !isPreferredSizeSet()) {
            size.width = preferredWidth;
        }
        return size;
    }
}
