/* Stand-in for the host sign-in UI's session idle timeout, com.aldavio.utils.gui.SessionTimeoutManager.
 * After SESSION_MAX_IDLE_MINUTES (system property, default 30) without keyboard or mouse input, it hides the
 * application's windows and asks for the user's password in the product's re-login panel,
 * WebStartLoginCredentialsPanel, which checks it with the server. A correct password shows the windows again;
 * "Exit" ends the program. */
package com.aldavio.utils.gui;

import com.aldavio.configuration.webstart.WebStartLoginCredentialsPanel;
import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;

import java.awt.AWTEvent;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

public class SessionTimeoutManager {

    private static final String CLASS_NAME = SessionTimeoutManager.class.getName();

    static final String MAX_IDLE_PROPERTY = "SESSION_MAX_IDLE_MINUTES";
    static final int DEFAULT_MAX_IDLE_MINUTES = 30;
    private static final int CHECK_INTERVAL_MILLIS = 15 * 1000;

    private static SessionTimeoutManager instance;

    private final String userName;
    private final int maxIdleMinutes;
    private volatile long lastActivity = System.currentTimeMillis();

    /** Touched on the event dispatch thread only. */
    private boolean locked;
    private final List<Window> hiddenWindows = new ArrayList<Window>();

    private SessionTimeoutManager(String userName, int maxIdleMinutes) {
        this.userName = userName;
        this.maxIdleMinutes = maxIdleMinutes;
    }

    /** Starts watching the session of the given user (once per process) and returns the watcher. */
    public static synchronized SessionTimeoutManager getInstance(String userName) {
        if (instance == null) {
            int minutes = Integer.getInteger(MAX_IDLE_PROPERTY, DEFAULT_MAX_IDLE_MINUTES).intValue();
            instance = new SessionTimeoutManager(userName, minutes > 0 ? minutes : DEFAULT_MAX_IDLE_MINUTES);
            instance.start();
        }
        return instance;
    }

    private void start() {
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event) {
                lastActivity = System.currentTimeMillis();
            }
        }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        Timer timer = new Timer(CHECK_INTERVAL_MILLIS, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!locked && System.currentTimeMillis() - lastActivity >= maxIdleMinutes * 60000L) {
                    lock();
                }
            }
        });
        timer.start();
        Log.notice(CLASS_NAME, "start", "Session of " + userName + " locks after " + maxIdleMinutes + " idle minutes");
    }

    /** Hides the application's windows and waits (modal dialog) until the user signs in again or exits. */
    private void lock() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        locked = true;
        Log.notice(CLASS_NAME, "lock", "Session of " + userName + " locked after " + maxIdleMinutes + " idle minutes");
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                hiddenWindows.add(window);
                window.setVisible(false);
            }
        }
        LoginCredentialsPanel panel = new WebStartLoginCredentialsPanel(maxIdleMinutes);
        panel.userTextField.setText(userName);
        panel.userTextField.setEditable(false);
        MultiMonitorUtilities.centerComponent(panel.dialog);
        panel.dialog.setVisible(true); // modal: returns once the panel has let the user in ("Exit" ends the program)
        unlock();
    }

    private void unlock() {
        for (Window window : hiddenWindows) {
            window.setVisible(true);
        }
        hiddenWindows.clear();
        lastActivity = System.currentTimeMillis();
        locked = false;
        Log.notice(CLASS_NAME, "unlock", "Session of " + userName + " unlocked");
    }
}
