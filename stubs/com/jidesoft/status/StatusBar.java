/* Stand-in for the commercial JIDE class com.jidesoft.status.StatusBar: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.status;

import com.jidesoft.swing.JideBoxLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A horizontal bar of {@link StatusBarItem}s laid out by the jide-oss {@link JideBoxLayout}: add items with
 * {@code add(item, JideBoxLayout.FIX)} (preferred width) or {@code JideBoxLayout.FLEXIBLE} (takes the free space).
 */
public class StatusBar extends JPanel {

    private static final long serialVersionUID = 1L;

    public StatusBar() {
        setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 2));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }
}
