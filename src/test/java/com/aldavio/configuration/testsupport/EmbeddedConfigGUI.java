package com.aldavio.configuration.testsupport;

import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;

import com.aldavio.admin.data.UserBean;
import com.aldavio.configuration.ConfigManagerImpl;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.ConfigGUI;
import com.aldavio.configuration.util.ConfigHelper;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * The Configuration Management window as a host application embeds it (J5: new ConfigGUI(configManager, user, false)
 * .showInFrame(...)) over a ConfigManagerImpl on the test database, with config events on a broker inside this JVM,
 * and the ways a user drives its tree (select, right-click menu).
 */
public final class EmbeddedConfigGUI {

    public final ConfigGUI gui;
    public final JFrame frame;
    public final IConfigManager configManager;

    private EmbeddedConfigGUI(ConfigGUI gui, JFrame frame, IConfigManager configManager) {
        this.gui = gui;
        this.frame = frame;
        this.configManager = configManager;
    }

    /** A login the way the user pages create one: user id = login id = password, with these roles. */
    public static void addUser(String id, String... roles) throws Exception {
        UserBean user = new UserBean();
        user.setUserID(id);
        user.setLoginID(id);
        user.setSubID(id);
        user.setPassword(id);
        user.setRoles(roles);
        ConfigUtil.getInstance(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD).createReplaceUser(user);
    }

    /**
     * The config manager the window will use, over the test database; the global configs are created first, as the
     * server does at its start (ConfigManagementService).
     */
    public static IConfigManager configManager() throws Exception {
        TestDatabase.useAsConfigStore();
        File classes = new File(ConfigGUI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        System.setProperty("config.class.path", classes.getPath());
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://embedded?broker.persistent=false&broker.useJmx=false");
        IConfigManager configManager = new ConfigManagerImpl(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);
        GlobalPropertiesManager.verifyGlobalConfigs(configManager);
        return configManager;
    }

    /** Opens the window for the user with these roles and waits until its tree shows. */
    public static EmbeddedConfigGUI open(IConfigManager configManager, String user, String... roles) throws Exception {
        ConfigHelper.setUserRoles(Arrays.asList(roles));
        ConfigHelper.setCurrentUser(user);
        ConfigGUI gui = new ConfigGUI(configManager, user, false);
        String title = "Configuration Management - " + user;
        gui.showInFrame(title, new Dimension(1200, 900));
        JFrame frame = (JFrame) SwingTestSupport.window(title, 120000);
        return new EmbeddedConfigGUI(gui, frame, configManager);
    }

    public JTree tree() throws Exception {
        return onEdt(() -> gui.getConfigNavigationTree().getTree());
    }

    /** The path of the tree node reached through the given node names from the root, once the tree shows it. */
    public TreePath path(String... names) throws Exception {
        return poll(() -> onEdt(() -> {
            return SwingTestSupport.treePath(gui.getConfigNavigationTree().getTree().getModel(), names);
        }), "tree node " + Arrays.toString(names));
    }

    /** Whether the tree shows a node at these names now. */
    public boolean shows(String... names) throws Exception {
        return onEdt(() -> SwingTestSupport.treePath(gui.getConfigNavigationTree().getTree().getModel(), names) != null);
    }

    /** Left-click on the node: it becomes the only selection. */
    public void select(String... names) throws Exception {
        TreePath path = path(names);
        onEdt(() -> {
            JTree tree = gui.getConfigNavigationTree().getTree();
            tree.scrollPathToVisible(path);
            tree.setSelectionPath(path);
            return null;
        });
    }

    /**
     * Right-click on the node as X11 reports it (the popup trigger on the press, not on the release) and picks the
     * menu item; the item runs queued, so a dialog it opens does not block the caller.
     */
    public void popup(String item, String... names) throws Exception {
        TreePath path = path(names);
        onEdt(() -> {
            JTree tree = gui.getConfigNavigationTree().getTree();
            tree.scrollPathToVisible(path);
            Rectangle bounds = tree.getPathBounds(path);
            int x = bounds.x + bounds.width / 2;
            int y = bounds.y + bounds.height / 2;
            long now = System.currentTimeMillis();
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true,
                    MouseEvent.BUTTON3));
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON3));
            return null;
        });
        JMenuItem menuItem = poll(() -> onEdt(() -> {
            for (Window window : Window.getWindows()) {
                for (JPopupMenu menu : findAll(window, JPopupMenu.class, Component::isShowing)) {
                    for (Component child : menu.getComponents()) {
                        if (child instanceof JMenuItem && item.equals(((JMenuItem) child).getText())) {
                            return (JMenuItem) child;
                        }
                    }
                }
            }
            return null;
        }), "menu item " + item + " on " + Arrays.toString(names));
        SwingUtilities.invokeLater(() -> {
            JPopupMenu menu = (JPopupMenu) menuItem.getParent();
            menu.setVisible(false);
            menuItem.doClick();
        });
    }

    /** The showing button with this text in the window. */
    public static AbstractButton showingButton(Window window, String text) throws Exception {
        return poll(() -> onEdt(() -> {
            List<AbstractButton> buttons = findAll(window, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
            return buttons.isEmpty() ? null : buttons.get(0);
        }), "button " + text);
    }

    /** Polls until the call gives a non-null value (30 s at most). */
    public static <T> T poll(Callable<T> call, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            T value = call.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not found within 30 s: " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Commits a value into the property's cell of the showing property sheet, as the cell editor does. */
    public void edit(String property, Object value) throws Exception {
        onEdt(() -> {
            PropertyTable table = SwingTestSupport.find(frame, PropertyTable.class, Component::isShowing);
            table.setValueAt(value, row(table, property), 1);
            return null;
        });
    }

    /** The value of the property in the showing property sheet. */
    public Object value(String property) throws Exception {
        return onEdt(() -> {
            PropertyTable table = SwingTestSupport.find(frame, PropertyTable.class, Component::isShowing);
            return table.getPropertyTableModel().getPropertyAt(row(table, property)).getValue();
        });
    }

    private static int row(PropertyTable table, String property) {
        for (int row = 0; row < table.getRowCount(); row++) {
            Property candidate = table.getPropertyTableModel().getPropertyAt(row);
            if (candidate != null && property.equals(candidate.getDisplayName())) {
                return row;
            }
        }
        throw new AssertionError("no property " + property);
    }
}
