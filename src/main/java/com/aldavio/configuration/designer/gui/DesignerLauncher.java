package com.aldavio.configuration.designer.gui;

import com.indigo.utils.properties.PropertyFile;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Starts the Config Description Designer on its own: editable, over the config descriptions the program loads and
 * the designer metadata of configDesigner.xml (the README gives the command).
 */
public class DesignerLauncher {

    public static void main(String[] args) {
        PropertyFile.getInstance().init(new Properties());
        SwingUtilities.invokeLater(() -> new Designer().showInFrame(new Dimension(1000, 700)));
    }
}
