/* Stand-in for the host trading client's option pane, com.indigo.neuron.gui.multimonitor.MultiMonitorOptionPane:
 * the usual JOptionPane dialogs; one without a parent is centred on the monitor under the mouse pointer. */
package com.indigo.neuron.gui.multimonitor;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class MultiMonitorOptionPane {

    private MultiMonitorOptionPane() {
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        show(new JOptionPane(message, messageType), parent, title);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
        return showConfirmDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * @return the option the user chose (JOptionPane.YES_OPTION ...), or JOptionPane.CLOSED_OPTION
     */
    public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
        Object value = show(new JOptionPane(message, messageType, optionType), parent, title);
        return value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
    }

    private static Object show(JOptionPane pane, Component parent, String title) {
        JDialog dialog = pane.createDialog(parent, title);
        if (parent == null) {
            MultiMonitorUtilities.centerComponent(dialog);
        }
        dialog.setVisible(true);
        dialog.dispose();
        return pane.getValue();
    }
}
