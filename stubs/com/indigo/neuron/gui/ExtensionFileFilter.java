/* Stand-in for the host trading client's file filter, com.indigo.neuron.gui.ExtensionFileFilter:
 * a working javax.swing file filter that accepts directories and files with one of the given extensions. */
package com.indigo.neuron.gui;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

    private final String description;

    /** Lower-case, each with its leading dot. */
    private final String[] suffixes;

    /**
     * @param description text shown in the file chooser
     * @param extensions extensions with or without the leading dot, e.g. ".xml" or "xml"
     */
    public ExtensionFileFilter(String description, String[] extensions) {
        this.description = description;
        this.suffixes = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            String ext = extensions[i].trim().toLowerCase(Locale.ROOT);
            suffixes[i] = ext.startsWith(".") ? ext : "." + ext;
        }
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
