package com.aldavio.configuration.ui.common;

import com.aldavio.themes.ThemeFactory;

import java.awt.Color;

/**
 * Named constant values describing the type of status message. These will often map to UI-controlled renderings (such as setting an error message in red).
 * 
 */
public enum StatusMessageType {

    /**
     * Colours are read from the theme manager once, when the enum is first used; later theme
     * changes are not picked up.
     */
    INFO_MESSAGE(ThemeFactory.getThemeManager().getForegroundColor()), 
    WARN_MESSAGE(ThemeFactory.getThemeManager().getWarningMessageForegroundColor()), 
    /**
     * Both status bars use this as the text colour for errors.
     */
    ERROR_MESSAGE(ThemeFactory.getThemeManager().getErrorMessageBackgroundColor());

    private Color color;

    /**
     * Creates a new instance of this message type.
     * 
     */
    StatusMessageType(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
