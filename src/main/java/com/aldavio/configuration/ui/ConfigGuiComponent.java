package com.aldavio.configuration.ui;

import javax.swing.JFrame;

public class ConfigGuiComponent {
    private static ConfigGuiComponent instance = null;
    private JFrame configFrame;
    private AbstractConfigGUI configGUI;

    private ConfigGuiComponent() {

    }

    /**
     * Created on the first call and reused afterwards. No locking is done.
     */
    public static ConfigGuiComponent getInstance() {
        if (instance == null) {
            instance = new ConfigGuiComponent();
        }
        return instance;
    }

    /**
     * Method sets configGUI Frame from another module
     * 
     * @param configFrame
     */
    public void setConfigGUIFrame(JFrame configFrame) {
        // Holds the frame supplied by another module; the getter returns null until this is
        // called.
        this.configFrame = configFrame;
    }

    /**
     * 
     * @return configGUI frame
     */
    public JFrame getConfigGUIFrame() {
        return configFrame;
    }

    /**
     * Method sets the configGUI instance from another module
     * 
     * @param configGUI
     */
    public void setConfigGUIInstance(AbstractConfigGUI configGUI) {
        // Holds the GUI supplied by another module; the getter returns null until set.
        this.configGUI = configGUI;
    }

    /**
     * 
     * @return AbstractConfigGUI
     */
    public AbstractConfigGUI getConfigGUIInstance() {
        return configGUI;
    }
}
