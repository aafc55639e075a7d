package com.aldavio.utils.role;

/**
 * Constants of the property show/hide editor.
 */
public class PluginAccessConstants {

    /**
     * Labels of the show/hide choice: [0] for shown (true), [1] for hidden (false).
     */
    public static final String[] BUTTON_NAMES = { "Show", "Hide" };

    /**
     * Short codes written into the ids of stored show/hide configs: [0] overridden, [1] not
     * overridden (the role follows the default), [2] property shown, [3] property hidden. They
     * must not contain "|" or ",".
     */
    public static final String[] ID_CONSTS = { "O", "D", "S", "H" };

    private PluginAccessConstants() {
    }
}
