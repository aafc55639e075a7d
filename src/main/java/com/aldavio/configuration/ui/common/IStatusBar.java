package com.aldavio.configuration.ui.common;

import java.awt.Color;

/**
 * An interface describing messages used with the UI.
 * 
 */
public interface IStatusBar {

    /**
     * the type of the messages displayed by this status bar.
     * 
     */
    static enum StatusBarType {
        /**
         * SINGLE_LINE is reported by the combo box bar, MULTI_LINE by the text area bar.
         */
        SINGLE_LINE, MULTI_LINE
    }

    /**
     * Returns the current message type.
     * 
     * @return the StatusMessageType representing the message type
     */
    public StatusMessageType getMessageType();

    /**
     * Assigns an error message to the status bar.
     * 
     * @param exception the Exception whose message should be displayed
     */
    public void setMessage(Exception exception);

    /**
     * Assigns an informational message to the status bar.
     * 
     * @param message the message to display
     */
    public void setMessage(String message);

    /**
     * Assigns a message to the status bar.
     * 
     * @param message the message to display
     * @param type the type of the message to display. The type implies values typically interpreted by the UI (for example-- an error message might be rendered in red)
     */
    public void setMessage(String message, StatusMessageType type);

    /**
     * Returns what type of status bar this is (single line or multiple line).
     * 
     * @return the StatusBarType constant
     */
    public StatusBarType getStatusBarType();

    /**
     * Shared helpers for status bar implementations.
     */
    public static class Util {

        public static String makeHTML(String text, Color color) {

            // getRGB returns ARGB, and the first two hex digits, the alpha, are dropped. For
            // example, opaque red 0xFFFF0000 gives "ffff0000" and then "ff0000". This needs an
            // alpha of at least 0x10 so that the string has eight digits.
            String rgb = Integer.toHexString(color.getRGB());
            rgb = rgb.substring(2, rgb.length());

            // The text is wrapped in bold with that colour; the caller decides which types get
            // this treatment.
            return new StringBuilder().append("<html><body><font color=\"").append(rgb).append("\"><b>").append(text).append("</b></font></body></html>").toString();
        }
    }
}
