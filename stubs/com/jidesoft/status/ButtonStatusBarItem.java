/* Stand-in for the commercial JIDE class com.jidesoft.status.ButtonStatusBarItem: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.status;

import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;

/**
 * A status bar item holding a flat button.
 */
public class ButtonStatusBarItem extends StatusBarItem {

    private static final long serialVersionUID = 1L;

    private final JideButton button = new JideButton();

    /** @param name the item's name (not shown) */
    public ButtonStatusBarItem(String name) {
        setName(name);
        button.setFocusable(false);
        add(button, BorderLayout.CENTER);
    }

    public void setToolTip(String toolTip) {
        button.setToolTipText(toolTip);
    }

    public void setIcon(Icon icon) {
        button.setIcon(icon);
    }

    public void addActionListener(ActionListener listener) {
        button.addActionListener(listener);
    }
}
