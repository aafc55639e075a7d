package com.aldavio.configuration;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Abstract action which carries all the required information to perform on the
 * configuration. This class or interface does not implement any specific
 * configuration specific feature to be implemented
 * 
 * 
 */
@SuppressWarnings("serial")
public abstract class IConfigAction extends AbstractAction {

    /**
     * Empty by default. Subclasses override whichever overload they are invoked through.
     */
    public void actionPerformed(final ActionEvent actionEvent, final Config parentConfig, final Config currentConfig) {

    };

    @Override
    public void actionPerformed(final ActionEvent e) {

    }

}
