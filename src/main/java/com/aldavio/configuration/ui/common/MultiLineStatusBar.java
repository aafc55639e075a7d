/*
 * Read-only, word-wrapped text area in a scroll pane that shows one message at a time, each call
 * replacing the previous text. Both convenience setMessage forms funnel into the two-argument
 * form. That form builds a Runnable that runs at once on the event dispatch thread or is queued
 * with invokeLater otherwise. The Runnable updates the shared messageType field before changeColor
 * reads it, so the text colour always matches the latest message.
 */
package com.aldavio.configuration.ui.common;

import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A multi-line status display (JTextArea).
 * 
 */
public class MultiLineStatusBar extends StandardPanel implements IStatusBar {

    private static final long serialVersionUID = 1L;

    public static final String NO_ERROR_MESSAGE = "No messages to display.";

    private JTextArea textArea;

    private StatusMessageType messageType = StatusMessageType.INFO_MESSAGE;

    /**
     * Creates a new MultiLineStatusBar. Each call returns a new instance.
     * 
     * @return a MultiLineStatusBar instance
     */
    public static MultiLineStatusBar getInstance() {
        return new MultiLineStatusBar();
    }

    /**
     * Construct a status bar.
     */
    private MultiLineStatusBar() {
        // A one-by-one grid: the single add in setupGUI uses all the space, so any later add
        // throws IllegalArgumentException.
        super(1, 1);
        setupGUI();
    }

    private void setupGUI() {
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        // Weights of 1.0 in both directions let the scroll pane take all extra room.
        this.add(new JScrollPane(textArea), 1.0, 1.0);
    }

    public StatusMessageType getMessageType() {
        return messageType;
    }

    public void setMessage(Exception ex) {
        String msg = ex.getMessage();

        // A blank exception message is replaced with a fallback, so the error still shows after
        // the exception is logged.
        if (StringUtils.isNullOrWhitespace(msg)) {
            msg = "Internal error, see logs";
        }

        Log.logException(5, ex);

        setMessage(msg, StatusMessageType.ERROR_MESSAGE);
    }

    public void setMessage(String message) {
        setMessage(message, StatusMessageType.INFO_MESSAGE);
    }

    public void setMessage(final String message, final StatusMessageType type) {
        Runnable r = new Runnable() {

            public void run() {
                // Null or whitespace text shows the placeholder, clears the tooltip and resets the
                // colour to the info type.
                if (StringUtils.isNullOrWhitespace(message)) {
                    textArea.setText(NO_ERROR_MESSAGE);
                    textArea.setToolTipText(null);
                    messageType = StatusMessageType.INFO_MESSAGE;
                } else {
                    messageType = type;
                    textArea.setText(message);
                    textArea.setToolTipText(message);
                }
                changeColor();
                repaint();
            }
        };

        // Off the event dispatch thread the update is only queued, so the caller returns before
        // the text changes.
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

    private void changeColor() {
        // A null type, which the two-argument setMessage accepts, falls back to the info colour.
        Color fg = (messageType == null) ? StatusMessageType.INFO_MESSAGE.getColor() : messageType
                .getColor();
        textArea.setForeground(fg);
    }

    public StatusBarType getStatusBarType() {
        return StatusBarType.MULTI_LINE;
    }
}
