package com.aldavio.configuration.testsupport;

import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;

import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.ui.ConfigGUI;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.configuration.ui.tree.ConfigTreeUtils;
import com.aldavio.configuration.ui.tree.IConfigTreePage;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * The Configuration Management window as the login window opens it for an authenticated user (ConfigLoginGUI
 * sets the user's roles, then shows ConfigGUI), and the pages of its tree.
 */
public final class MainWindow {

    private MainWindow() {
    }

    /** Opens the window for the user of the client set up by {@link WebstartClient#login}. */
    public static Window open(IConfigManager configManager, String user, String... roles) throws Exception {
        ConfigHelper.setUserRoles(new ArrayList<>(Arrays.asList(roles)));
        ConfigHelper.setCurrentUser(user);
        ConfigGUI gui = new ConfigGUI(configManager, user, true);
        onEdt(() -> {
            gui.showInFrame("Configuration Management - " + user + Arrays.asList(roles), new Dimension(1200, 800));
            return null;
        });
        return SwingTestSupport.window("Configuration Management - " + user, 60000);
    }

    /** Waits for the message in the status bar (its history holds every message, newest first). */
    public static void awaitStatus(String message, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!onEdt(() -> {
            JComboBox<?> messages = SwingTestSupport.find(ConfigStatusBar.getInstance().getStatusBar(), JComboBox.class, box -> true);
            for (int i = 0; i < messages.getItemCount(); i++) {
                if (String.valueOf(messages.getItemAt(i)).endsWith(message)) {
                    return true;
                }
            }
            return false;
        })) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the status bar does not show '" + message + "' within " + timeoutMillis + " ms");
            }
            Thread.sleep(100);
        }
    }

    /** Selects the page's node in the tree, as a click on it does, and returns the page once it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends IConfigTreePage> T page(String key, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            IConfigTreePage page = onEdt(() -> {
                ConfigTreeUtils.navigateToConfigDescriptionNode(key);
                IConfigTreePage found = ConfigTreeUtils.getUserObjectPage(
                        ConfigTreeUtils.findTreeNode(key, ConfigHelper.getConfigDescriptionLastPath(key)));
                JComponent component = found == null ? null : found.getComponent();
                return component != null && component.isShowing() ? found : null;
            });
            if (page != null) {
                return (T) page;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the page " + key + " does not show");
            }
            Thread.sleep(200);
        }
    }
}
