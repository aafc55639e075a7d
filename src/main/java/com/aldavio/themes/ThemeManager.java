package com.aldavio.themes;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Theme colours, taken from the current look and feel where it defines them, and theme icon
 * names. Every getter returns a colour, never null.
 */
public class ThemeManager {

    private static final Color MANDATORY_LIGHT = new Color(255, 255, 204);
    private static final Color MANDATORY_DARK = new Color(92, 84, 40);
    private static final Color WARNING_LIGHT = new Color(204, 102, 0);
    private static final Color WARNING_DARK = new Color(255, 170, 60);
    private static final Color ERROR_LIGHT = new Color(204, 0, 0);
    private static final Color ERROR_DARK = new Color(255, 90, 90);

    ThemeManager() {
    }

    public Color getForegroundColor() {
        return uiColor("Label.foreground", Color.BLACK);
    }

    public Color getBackgroundColor() {
        return uiColor("Panel.background", new Color(238, 238, 238));
    }

    public Color getOptionalConfigdescriptionBackgroundColor() {
        return uiColor("Table.background", Color.WHITE);
    }

    public Color getMandatoryConfigdescriptionBackgroundColor() {
        return ThemeFactory.isDark() ? MANDATORY_DARK : MANDATORY_LIGHT;
    }

    public Color getConfigTooltipBackgroundColor() {
        return uiColor("ToolTip.background", new Color(255, 255, 225));
    }

    public Color getConfigTableSelectedRowForegroundColor() {
        return uiColor("Table.selectionForeground", Color.WHITE);
    }

    public Color getWarningMessageForegroundColor() {
        return ThemeFactory.isDark() ? WARNING_DARK : WARNING_LIGHT;
    }

    public Color getErrorMessageBackgroundColor() {
        return ThemeFactory.isDark() ? ERROR_DARK : ERROR_LIGHT;
    }

    /**
     * The file name of a theme icon, for example ("ticket_new", "gif") gives "ticket_new.gif".
     * All themes share the same icon files.
     */
    public String getIconKey(String baseName, String extension) {
        return baseName + "." + extension;
    }

    private static Color uiColor(String key, Color fallback) {
        try {
            Color color = UIManager.getColor(key);
            if (color != null) {
                // A plain Color, so look-and-feel changes do not replace it as a UI resource.
                return new Color(color.getRGB(), true);
            }
        } catch (RuntimeException e) {
            // The look and feel could not be asked; the fallback serves.
        }
        return fallback;
    }
}
