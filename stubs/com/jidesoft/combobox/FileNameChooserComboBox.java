/* Stand-in for the commercial JIDE class com.jidesoft.combobox.FileNameChooserComboBox: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

/**
 * A combo box for a file path (a String): the path can be typed, or chosen in the {@link FileNameChooserPanel}
 * that opens in a dialog.
 */
public class FileNameChooserComboBox extends AbstractComboBox {

    private static final long serialVersionUID = 1L;

    public FileNameChooserComboBox() {
        setType(String.class);
        setPopupType(DIALOG);
        initComponent();
    }

    @Override
    public PopupPanel createPopupComponent() {
        return new FileNameChooserPanel();
    }
}
