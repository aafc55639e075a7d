/* Stand-in for the host trading client's main window, com.indigo.neuron.gui.MainPTSFrame.
 * No trading client runs alongside this program, so there is no main window: getInstance() returns null,
 * which the callers use as "no owner" (windows are then placed on the screen). */
package com.indigo.neuron.gui;

import javax.swing.JFrame;

public class MainPTSFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /** Set only inside the trading client; it never starts here. */
    private static MainPTSFrame instance;

    private MainPTSFrame() {
    }

    /**
     * @return the trading client's main window, or null when no trading client is running
     */
    public static MainPTSFrame getInstance() {
        return instance;
    }
}
