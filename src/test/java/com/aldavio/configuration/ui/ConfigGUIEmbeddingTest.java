/*
 * Opens the configuration window and the preferences window the way a host application would,
 * through their constructors and showInFrame, and records what each reports through a
 * StatusListener. The first test shows the config window and checks that the ConfigGuiComponent
 * singleton holds it. It then sees a preferences launch refused while that window is open, closes
 * the window with a window-closing event, and opens preferences. The second test limits the window
 * to two config descriptions. Events queues each callback as a string, so a test reads the reports
 * in the order they arrived.
 */
package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.EmbeddedConfigGUI.poll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.exception.UserReportableException;
import com.aldavio.configuration.preferences.UserPreferencesConfigGUI;
import com.aldavio.configuration.testsupport.EmbeddedConfigGUI;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.util.StatusListener;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/**
 * J5: a host application embeds the Configuration Management window and the user's Preferences window through their
 * constructors, over its own config manager (a ConfigManagerImpl on the test database).
 */
class ConfigGUIEmbeddingTest {

    /**
     * One Events instance is both the status listener and the showInFrame listener, so its queue
     * gets the launch result first and the close status later.
     */
    @Test
    void theHostOpensTheConfigWindowThenThePreferencesWindowButNotBothAtOnce() throws Exception {
        TestDatabase.reset();
        EmbeddedConfigGUI.addUser("bob", "ADMIN");
        ConfigHelper.setUserRoles(Arrays.asList("ADMIN"));
        ConfigHelper.setCurrentUser("bob");

        Events configEvents = new Events();
        ConfigGUI config = new ConfigGUI(EmbeddedConfigGUI.configManager(), "bob", true);
        config.setStatusListener(configEvents);
        config.showInFrame("Host - Configuration", new Dimension(1000, 700), configEvents);
        assertEquals("succeeded", configEvents.next());
        JFrame configFrame = (JFrame) window("Host - Configuration", 30000);
        assertSame(configFrame, ConfigGuiComponent.getInstance().getConfigGUIFrame());
        assertSame(config, ConfigGuiComponent.getInstance().getConfigGUIInstance());
        // The supplier yields true once the root has an Administration child and null otherwise,
        // which is what the poll waits on.
        assertTrue(poll(() -> topNodes(config.getConfigNavigationTree().getTree()).contains("Administration") ? true : null, "tree"));

        Events refused = new Events();
        new UserPreferencesConfigGUI(EmbeddedConfigGUI.configManager(), "bob", true)
                .showInFrame("Host - Preferences", new Dimension(800, 600), refused);
        // The refusal is shown as a modal message. It is answered here, and the listener then
        // receives the failure.
        assertTrue(ModalDialogs.answer("OK", 60000).contains("Cannot launch Config GUI & Preferences GUI at the same time"));
        assertEquals("failed: " + UserReportableException.class.getName(), refused.next());

        // The closing event is dispatched on the event thread, as a user closing the frame would
        // produce it, and the exit confirmation is answered Yes.
        SwingUtilities.invokeLater(() -> configFrame.dispatchEvent(new WindowEvent(configFrame, WindowEvent.WINDOW_CLOSING)));
        assertEquals("Exit Configuration Management", ModalDialogs.answer("Yes", 30000));
        assertEquals("status: " + ConfigConstants.GUI_CLOSED, configEvents.next());
        assertFalse(onEdt(configFrame::isDisplayable), "a GUI embedded with disposeGUIOnExit is disposed on exit");

        Events preferencesEvents = new Events();
        IConfigManager preferencesManager = EmbeddedConfigGUI.configManager(); // closing the config window closed its manager
        UserPreferencesConfigGUI preferences = new UserPreferencesConfigGUI(preferencesManager, "bob", true);
        preferences.showInFrame("Host - Preferences", new Dimension(800, 600), preferencesEvents);
        assertEquals("succeeded", preferencesEvents.next());
        Window preferencesFrame = window("Host - Preferences", 30000);
        // Yields true once the preferences tree has any top-level node.
        assertTrue(poll(() -> topNodes(preferences.getConfigNavigationTree().getTree()).isEmpty() ? null : true, "preferences tree"));
        onEdt(() -> {
            preferences.close();
            preferencesFrame.dispose();
            return null;
        });
    }

    /**
     * Given a set of description paths, the window shows only those as top-level tree nodes. The
     * poll returns the node list once it is not empty, in the tree's own order.
     */
    @Test
    void theHostOpensTheConfigWindowForChosenDescriptionsOnly() throws Exception {
        TestDatabase.reset();
        ConfigHelper.setUserRoles(Arrays.asList("SUPER ADMIN"));
        ConfigHelper.setCurrentUser("admin");

        ConfigGUI config = new ConfigGUI(EmbeddedConfigGUI.configManager(), "admin", new HashSet<>(Arrays.asList("/Destination", "/Roles")), true);
        config.showInFrame("Host - Chosen", new Dimension(1000, 700));
        JFrame frame = (JFrame) window("Host - Chosen", 30000);
        assertEquals(Arrays.asList("Destination", "Roles"),
                poll(() -> topNodes(config.getConfigNavigationTree().getTree()).isEmpty() ? null : topNodes(config.getConfigNavigationTree().getTree()), "tree"));
        onEdt(() -> {
            config.close();
            frame.dispose();
            return null;
        });
    }

    /**
     * Names of the root's direct children, read through the model on the event thread, in model
     * order; the list is empty while the tree has no nodes.
     */
    private static List<String> topNodes(JTree tree) throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            TreeModel model = tree.getModel();
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                names.add(String.valueOf(model.getChild(model.getRoot(), i)));
            }
            return names;
        });
    }

    /** What the GUI reports to its host, in order. */
    private static final class Events implements StatusListener {
        /**
         * A blocking queue lets next wait for callbacks that arrive from other threads.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void succeeded(Object result) {
            events.add("succeeded");
        }

        /**
         * Reports the cause's class when there is one, so an exception wrapped once is named by
         * what it wraps, as the refused launch's UserReportableException shows.
         */
        @Override
        public void failed(Object message, Throwable e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            events.add("failed: " + cause.getClass().getName());
        }

        @Override
        public void status(Object msg) {
            events.add("status: " + msg);
        }

        /**
         * Waits up to 120 seconds for the next report and fails the test with an AssertionError if
         * none arrives.
         */
        String next() throws InterruptedException {
            String event = events.poll(120, TimeUnit.SECONDS);
            if (event == null) {
                throw new AssertionError("the GUI reported nothing");
            }
            return event;
        }
    }
}
