package com.aldavio.configuration.testsupport;

import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;

import com.aldavio.configuration.ui.ConfigGuiComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * What a user does in the running config window (ConfigGUI or the preferences window, whichever is open), however
 * it was opened: the navigation tree, the tool bar buttons (known by their tool tips, the icons being blank), the
 * texts a dialog shows, and a real mouse click where the window only takes an edit on a focus change.
 */
public final class GuiActions {

    private static final long WAIT = 30000;

    private GuiActions() {
    }

    /** The navigation tree of the open window. */
    public static JTree tree() throws Exception {
        return SwingUtilities.isEventDispatchThread() ? navigationTree() : onEdt(GuiActions::navigationTree);
    }

    private static JTree navigationTree() {
        return ConfigGuiComponent.getInstance().getConfigGUIInstance().getConfigNavigationTree().getTree();
    }

    /** The path of the node reached through these names from the root, once the tree shows it. */
    public static TreePath path(String... names) throws Exception {
        return poll("tree node " + Arrays.toString(names), () -> onEdt(() -> find(names)));
    }

    /** Whether the tree shows a node at these names now. */
    public static boolean shows(String... names) throws Exception {
        return onEdt(() -> find(names) != null);
    }

    /** Selects the nodes (each given by its names from the root) as a click and ctrl-clicks do. */
    public static void select(String[]... nodes) throws Exception {
        TreePath[] paths = new TreePath[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            paths[i] = path(nodes[i]);
        }
        onEdt(() -> {
            JTree tree = navigationTree();
            tree.scrollPathToVisible(paths[paths.length - 1]);
            tree.setSelectionPaths(paths);
            return null;
        });
    }

    /**
     * Right-clicks the node (the popup trigger on the press, as X11 reports it) and picks the menu item, queued so that
     * a dialog it opens does not block the caller.
     */
    public static void popup(String item, String... names) throws Exception {
        TreePath path = path(names);
        onEdt(() -> {
            JTree tree = navigationTree();
            tree.scrollPathToVisible(path);
            Rectangle bounds = tree.getPathBounds(path);
            int x = bounds.x + bounds.width / 2;
            int y = bounds.y + bounds.height / 2;
            long now = System.currentTimeMillis();
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON3));
            return null;
        });
        JMenuItem menuItem = poll("menu item " + item + " on " + Arrays.toString(names), () -> onEdt(() -> {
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
        }));
        SwingUtilities.invokeLater(() -> {
            menuItem.getParent().setVisible(false);
            menuItem.doClick();
        });
    }

    /** The showing tool bar button with this tool tip in the window. */
    public static AbstractButton tool(Window window, String toolTip) throws Exception {
        return poll("tool bar button " + toolTip, () -> onEdt(() -> {
            for (JToolBar bar : findAll(window, JToolBar.class, Component::isShowing)) {
                for (AbstractButton button : findAll(bar, AbstractButton.class, Component::isShowing)) {
                    if (toolTip.equals(button.getToolTipText())) {
                        return button;
                    }
                }
            }
            return null;
        }));
    }

    /** The tool tips of the tool bar buttons the window shows now. */
    public static List<String> tools(Window window) throws Exception {
        return onEdt(() -> {
            List<String> tips = new java.util.ArrayList<>();
            for (JToolBar bar : findAll(window, JToolBar.class, Component::isShowing)) {
                for (AbstractButton button : findAll(bar, AbstractButton.class, Component::isShowing)) {
                    tips.add(button.getText() != null && !button.getText().isEmpty() ? button.getText() : button.getToolTipText());
                }
            }
            return tips;
        });
    }

    /** Everything a window says: its labels, text fields and areas, and table cells, one a line. */
    public static String text(Container window) throws Exception {
        return onEdt(() -> {
            StringBuilder text = new StringBuilder();
            for (Component component : findAll(window, Component.class, Component::isShowing)) {
                if (component instanceof JLabel && ((JLabel) component).getText() != null) {
                    text.append(((JLabel) component).getText()).append('\n');
                } else if (component instanceof JTextComponent) {
                    text.append(((JTextComponent) component).getText()).append('\n');
                } else if (component instanceof JTable) {
                    JTable table = (JTable) component;
                    for (int row = 0; row < table.getRowCount(); row++) {
                        for (int column = 0; column < table.getColumnCount(); column++) {
                            text.append(table.getValueAt(row, column)).append(column + 1 < table.getColumnCount() ? " | " : "\n");
                        }
                    }
                }
            }
            return text.toString();
        });
    }

    /** Presses the dialog's button (queued, so a dialog it opens does not block the caller). */
    public static void press(Window dialog, String buttonText) throws Exception {
        AbstractButton button = onEdt(() -> SwingTestSupport.button(dialog, buttonText));
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Clicks the button as a mouse does: the focus moves to it first, then it fires (queued). Editors that write their
     * value back when the focus moves to a button (the batch update editor) take an edit only this way, not from a
     * bare doClick.
     */
    public static void focusAndClick(AbstractButton button) throws Exception {
        onEdt(() -> {
            button.requestFocus();
            return null;
        });
        poll("the focus on " + button.getText(),
                () -> onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == button));
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Polls until the call gives a non-null, non-false value (30 s at most). */
    public static <T> T poll(String what, Callable<T> call) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT;
        while (true) {
            T value = call.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not within 30 s: " + what);
            }
            Thread.sleep(100);
        }
    }

    private static TreePath find(String... names) throws Exception {
        return SwingTestSupport.treePath(navigationTree().getModel(), names);
    }
}
