package com.aldavio.configuration.ui.tree;

import javax.swing.JComponent;

/**
 * A named page for the config tree. getPageName identifies it and getComponent supplies what it
 * shows.
 */
public interface IConfigTreePage {

    /**
     * Returns the JComponent to be displayed on the page.
     */
    public javax.swing.JComponent getComponent();

    public String getPageName();

}
