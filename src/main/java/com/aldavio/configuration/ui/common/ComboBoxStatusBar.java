package com.aldavio.configuration.ui.common;

import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;
import com.jidesoft.icons.JideIconsFactory;
import com.jidesoft.status.ButtonStatusBarItem;
import com.jidesoft.status.ComboBoxStatusBarItem;
import com.jidesoft.status.StatusBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * A status bar implementation that utilitize a JComboBox to display a stack of error, informational, and status messages from the server and from processes running within the application. This status
 * bar is designed to display the most recent messages via the containeds combo box.
 * 
 */
public class ComboBoxStatusBar extends StatusBar implements IStatusBar {

    private static final long serialVersionUID = 1L;

    /**
     * The same instance is handed to the status bar item, so clearing, deselecting and the tooltip
     * all act on the visible combo.
     */
    private JComboBox comboBox;

    private ComboBoxStatusBarItem comboBoxStatusBarItem;

    private boolean addTimeStamp;

    private StatusMessageType messageType = StatusMessageType.INFO_MESSAGE;

    /**
     * Every call builds a new status bar; nothing is shared between callers.
     */
    public static ComboBoxStatusBar getInstance() {
        return getInstance(true);
    }

    public static ComboBoxStatusBar getInstance(boolean addTimeStamp) {
        return new ComboBoxStatusBar(addTimeStamp);
    }

    private ComboBoxStatusBar(boolean addTimeStamp) {
        setupGUI();
        this.setAddTimeStamp(addTimeStamp);
    }

    public void setAddTimeStamp(boolean addTimeStamp) {
        this.addTimeStamp = addTimeStamp;
    }

    public boolean isAddTimeStamp() {
        return this.addTimeStamp;
    }

    private void setupGUI() {

        comboBox = new JComboBox();

        // Overriding createComboBox makes the item use the comboBox field rather than a box of its
        // own.
        this.comboBoxStatusBarItem = new ComboBoxStatusBarItem() {

            private static final long serialVersionUID = 1L;

            protected JComboBox createComboBox() {
                return comboBox;
            }
        };

        // add the combo box to the status bar
        this.add(comboBoxStatusBarItem, "flexible");

        // static label that can be clicked to clear the status bar
        ButtonStatusBarItem button = new ButtonStatusBarItem("READ-ONLY");
        button.setToolTip("Clear Status");
        // Clearing removes every queued message but leaves messageType as it was.
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                comboBox.removeAllItems();
            }
        });

        button.setIcon(JideIconsFactory.getImageIcon("jide/dockableframe_blank.gif"));

        // bound button icon to constant size
        button.setPreferredWidth(20);

        this.add(button, "fix");
    }

    @Override
    public StatusMessageType getMessageType() {
        return messageType;
    }

    /**
     * Enqueues an error message on this status bar. See the class description about message queues.
     * 
     * @param ex the message to set and add to the queue. ({@link Exception#getMessage()} is used for the message)
     */
    public void setMessage(Exception ex) {
        String msg = ex.getMessage();

        // A null or blank exception message would show nothing, so a generic text is used instead.
        if (StringUtils.isNullOrWhitespace(msg)) {
            msg = "Internal error, see logs";
        }

        Log.logException(5, ex);

        setMessage(msg, StatusMessageType.ERROR_MESSAGE);
    }

    /**
     * Enqueues an informational message on this status bar. See the class description about message queues.
     * 
     * @param message the message to set and add to the queue
     */
    public void setMessage(String message) {
        setMessage(message, StatusMessageType.INFO_MESSAGE);
    }

    /**
     * Enqueues a message on this status bar. See the class description about message queues.
     * 
     * @param message the message to set and add to the queue or null for default message
     * @param type the type of message to display (error, informational or warn)
     */
    public void setMessage(final String message, final StatusMessageType type) {
        // All component changes happen inside this Runnable. It runs at once on the event dispatch
        // thread and is queued from any other thread.
        Runnable r = new Runnable() {

            public void run() {
                // A blank message only deselects; the earlier messages stay in the list.
                if (StringUtils.isNullOrWhitespace(message)) {
                    comboBox.setSelectedIndex(-1);
                    messageType = StatusMessageType.INFO_MESSAGE;
                } else {
                    // handle the time stamp
                    String formattedMessage = (isAddTimeStamp()) ? new SimpleDateFormat("h:mm:ss a")
                            .format(new Date())
                            + " : " + message : message;

                    messageType = type;

                    // Only errors and warnings are coloured HTML; any other type, null included,
                    // is recorded as INFO_MESSAGE.
                    if (StatusMessageType.ERROR_MESSAGE == type
                            || StatusMessageType.WARN_MESSAGE == type) {

                        formattedMessage = IStatusBar.Util.makeHTML(formattedMessage, type
                                .getColor());
                    } else {

                        messageType = StatusMessageType.INFO_MESSAGE;
                    }

                    // add item to the combo
                    comboBoxStatusBarItem.addItem(formattedMessage);
                    comboBoxStatusBarItem.setSelectedItem(formattedMessage);

                    // set tool tip
                    comboBox.setToolTipText(com.aldavio.library.util.StringUtils.createMultilineText(message, 80));
                }
                repaint();
            }
        };

        // is event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {

            try {
                SwingUtilities.invokeLater(r);
            } catch (Exception e) {
                // log with debug
                Log.debug(this.getClass().getName(), "setMessage",
                        "Message could not be set to the status bar: " + message, e);

            }
        }
    }

    public StatusBarType getStatusBarType() {
        return StatusBarType.SINGLE_LINE;
    }
}
