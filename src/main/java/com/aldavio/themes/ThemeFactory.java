package com.aldavio.themes;

import java.awt.Color;

/**
 * The look of the GUI: whether the current look and feel is dark, and the theme colours and icon
 * names. Safe to call from static initialisers: it never fails and never returns null.
 */
public class ThemeFactory {

    private static final ThemeManager THEME_MANAGER = new ThemeManager();

    private ThemeFactory() {
    }

    public static ThemeManager getThemeManager() {
        return THEME_MANAGER;
    }

    /**
     * True when the look and feel's panel background is dark.
     */
    public static boolean isDark() {
        Color background = THEME_MANAGER.getBackgroundColor();
        int brightness = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000;
        return brightness < 128;
    }
}
