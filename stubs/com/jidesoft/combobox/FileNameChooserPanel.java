/* Stand-in for the commercial JIDE class com.jidesoft.combobox.FileNameChooserPanel: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A popup panel holding a {@link JFileChooser}: approving a file gives its absolute path to the combo box,
 * cancelling closes the popup.
 */
public class FileNameChooserPanel extends PopupPanel {

    private static final long serialVersionUID = 1L;

    private JFileChooser fileChooser;

    public FileNameChooserPanel() {
        super(new BorderLayout());
        setNeedButtons(false);
        setResizable(true);
    }

    /** The chooser shown in the panel; subclasses may return a configured one. */
    protected JFileChooser createFileChooser() {
        return new JFileChooser();
    }

    @Override
    protected void setSelectedObject(Object selectedObject) {
        super.setSelectedObject(selectedObject);
        JFileChooser chooser = getFileChooser();
        if (selectedObject != null && !selectedObject.toString().isEmpty()) {
            chooser.setSelectedFile(new File(selectedObject.toString()));
        }
    }

    @Override
    public void addNotify() {
        getFileChooser();
        super.addNotify();
    }

    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = createFileChooser();
            add(fileChooser, BorderLayout.CENTER);
            fileChooser.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
                        File file = fileChooser.getSelectedFile();
                        commit(file == null ? null : file.getAbsolutePath());
                    } else if (JFileChooser.CANCEL_SELECTION.equals(e.getActionCommand())) {
                        cancel();
                    }
                }
            });
        }
        return fileChooser;
    }
}
