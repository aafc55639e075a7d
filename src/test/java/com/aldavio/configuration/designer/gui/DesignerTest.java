/*
 * Drives the designer window end to end with a java.awt.Robot. The launcher starts it without a
 * database; setup finds the frame by its title, then the Designer panel, its node tree and its
 * tree table, and the tests click, right-click and drag at real screen positions. Reads and
 * changes of Swing state go through onEdt, while the robot moves the mouse from the test thread
 * and waitFor polls for the effect, which shows up only after the event thread has handled the
 * input. All tests share the one window, so a name one test leaves behind, such as the Role Sets
 * node, stays for the next. A display the robot can reach is needed.
 */
package com.aldavio.configuration.designer.gui;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.findAll;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static com.aldavio.configuration.testsupport.SwingTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.designer.data.Field;
import com.jidesoft.grid.TreeTable;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J6: the Config Description Designer, opened by its start (DesignerLauncher) as the README runs it, over the config
 * descriptions the program loads, driven with the mouse where the user uses it (context menu, drag and drop).
 */
class DesignerTest {

    /**
     * Shared by the tests; export writes into it and import reads back from it.
     */
    @TempDir
    static Path dir;

    private static Designer designer;
    private static JFrame frame;
    private static JTree tree;
    private static TreeTable table;
    private static Robot robot;

    @BeforeAll
    static void openDesigner() throws Exception {
        System.setProperty("NON_DB_CONFIGMANAGER", "true"); // started as the README starts it: no database
        DesignerLauncher.main(new String[0]);
        // Waits up to 60 s for the frame, matched by its title; the other dialogs get 20 s.
        frame = (JFrame) window("Configuration Manager Designer", 60000);
        // The first Designer inside the frame; the tree and the table are then the first of their
        // kinds inside that panel.
        designer = onEdt(() -> find(frame, Designer.class, d -> true));
        tree = find(designer, JTree.class, t -> true);
        table = find(designer, TreeTable.class, t -> true);
        robot = new Robot();
        // A 40 ms pause after each robot event gives the event thread time to react between a
        // move, a press and a release.
        robot.setAutoDelay(40);
        // Robot clicks need screen positions, so nothing runs until the frame is showing.
        waitFor(frame::isShowing);
    }

    @Test
    void renameAddCategoryMoveFieldApplyExportRestoreAndImport() throws Exception {
        select("Roles");
        // The table lists each category followed by its fields, so Required holds Roles and Plugin
        // Access Configuration.
        assertEquals(List.of("Required", "Roles", "Plugin Access Configuration"), rows());

        rename("Roles", "Role Sets");

        // A left click selects the Roles row first, so the menu that the right click opens acts on
        // that row.
        mouse(rowIndex("Roles"), InputEvent.BUTTON1_DOWN_MASK);
        mouse(rowIndex("Roles"), InputEvent.BUTTON3_DOWN_MASK); // the table's context menu
        mouse(menuItem("Add Category"));
        // The new category opens an editor in the table; the first showing text field is taken to
        // be it.
        JTextField categoryName = waitFor(() -> findAll(table, JTextField.class, JTextField::isShowing).stream().findFirst().orElse(null));
        onEdt(() -> {
            categoryName.setText("Extra");
            return table.getCellEditor().stopCellEditing();
        });
        // Drags the Roles field onto the new Extra category.
        drag(rowIndex("Roles"), rowIndex("Extra"));
        // After the move, Required keeps only Plugin Access Configuration, and Extra comes last
        // with Roles under it.
        waitFor(() -> rows().equals(List.of("Required", "Plugin Access Configuration", "Extra", "Roles")), () -> "moved: " + rows());

        // Apply stores the edits in the controller, and a Message dialog confirms it.
        click(button(designer, "Apply"));
        answer("Message", "OK");
        ConfigNode roles = DesignController.getInstance().getConfigNode("/Roles");
        // Renaming the top node to Role Sets gives the alias /Role Sets.
        assertEquals("/Role Sets", roles.getAliasName());
        // The same order as the rows: Required with Plugin Access Configuration, then Extra with
        // Roles.
        assertEquals("[Required: [Plugin Access Configuration], Extra: [Roles]]", describe(roles));

        // The chooser is given "design" with no extension, and the file is expected as design.xml,
        // so the export adds the extension.
        File exported = new File(dir.toFile(), "design.xml");
        click(menuItem(0, "Export Data"));
        choose(new File(dir.toFile(), "design"));
        answer("Export Data Status", "OK");
        String xml = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<aliasName>/Role Sets</aliasName>") && xml.contains("<alias>Extra</alias>"), xml);

        // Restore asks for confirmation, then reports; afterwards the node is back under its code
        // name.
        click(menuItem(1, "Restore To Original"));
        answer("Confirm Restore To Original?", "Yes");
        answer("Message", "OK");
        assertTrue(topNodes().contains("Roles") && !topNodes().contains("Role Sets"), "restored: " + topNodes());

        // Importing the exported file brings back the rename and the moved field.
        click(menuItem(0, "Import Data"));
        choose(exported);
        answer("Message", "OK");
        assertTrue(topNodes().contains("Role Sets"), "imported: " + topNodes());
        select("Role Sets");
        assertEquals(List.of("Required", "Plugin Access Configuration", "Extra", "Roles"), rows());
    }

    @Test
    void aNodeCannotTakeAnEmptyNameOrTheNameOfASibling() throws Exception {
        TreePath path = path("Destination");
        JTextField editor = startEditing(path);
        // Two refused names are tried in turn: blanks only, and " users ", which is expected to
        // clash with an existing sibling.
        for (String[] refused : new String[][] {{"  ", "can't be empty"}, {" users ", "same name"}}) {
            onEdt(() -> {
                editor.setText(refused[0]);
                return null;
            });
            // Queued rather than run through onEdt, because the warning it opens is modal and
            // would block a call that waits for it.
            SwingUtilities.invokeLater(tree::stopEditing);
            Window warning = window("Warning!", 20000);
            // The warning is matched by a fragment of its label text.
            assertTrue(findAll(warning, javax.swing.JLabel.class, l -> String.valueOf(l.getText()).contains(refused[1])).size() > 0, refused[1]);
            answer("Warning!", "OK");
        }
        // After both refusals the editor is still open; cancelling it leaves the node's name
        // unchanged.
        assertTrue(onEdt(tree::isEditing), "the refused name stays in the editor");
        onEdt(() -> {
            tree.cancelEditing();
            return null;
        });
        assertTrue(topNodes().contains("Destination"));
    }

    @Test
    void onlyEmptyFoldersAndCategoriesCanBeDeleted() throws Exception {
        // Administration holds config nodes, so its Delete item must be disabled.
        rightClick(path("Administration"));
        JMenuItem delete = menuItem("Delete");
        assertFalse(onEdt(delete::isEnabled), "a folder holding config nodes");
        // Closes the open context menu before the next right click opens another.
        closeMenus();

        // Right-clicking the root offers Add, which creates a top-level node and opens its editor.
        rightClick(new TreePath(tree.getModel().getRoot()));
        mouse(menuItem("Add"));
        JTextField name = waitFor(() -> findAll(tree, JTextField.class, JTextField::isShowing).stream().findFirst().orElse(null));
        onEdt(() -> {
            name.setText("Spare");
            return tree.stopEditing();
        });
        rightClick(path("Spare"));
        mouse(menuItem("Delete"));
        // The new folder is empty, so it can be deleted.
        waitFor(() -> !topNodes().contains("Spare"), () -> "deleted: " + topNodes());

        select("Destination");
        // Required already holds fields, so an empty category Spare is added and deleted instead.
        mouse(rowIndex("Required"), InputEvent.BUTTON1_DOWN_MASK);
        mouse(rowIndex("Required"), InputEvent.BUTTON3_DOWN_MASK);
        JMenuItem deleteCategory = menuItem("Delete Category");
        assertFalse(onEdt(deleteCategory::isEnabled), "a category holding fields");
        mouse(menuItem("Add Category"));
        JTextField category = waitFor(() -> findAll(table, JTextField.class, JTextField::isShowing).stream().findFirst().orElse(null));
        onEdt(() -> {
            category.setText("Spare");
            return table.getCellEditor().stopCellEditing();
        });
        mouse(rowIndex("Spare"), InputEvent.BUTTON1_DOWN_MASK);
        mouse(rowIndex("Spare"), InputEvent.BUTTON3_DOWN_MASK);
        mouse(menuItem("Delete Category"));
        waitFor(() -> !rows().contains("Spare"), () -> "deleted: " + rows());
    }

    // ---- the designer as the user sees it

    private static void select(String node) throws Exception {
        // The path is looked up on the event thread and then selected there.
        TreePath path = path(node);
        onEdt(() -> {
            tree.setSelectionPath(path);
            return null;
        });
    }

    private static void rename(String node, String newName) throws Exception {
        JTextField editor = startEditing(path(node));
        onEdt(() -> {
            editor.setText(newName);
            tree.stopEditing();
            return null;
        });
        assertTrue(topNodes().contains(newName), "renamed: " + topNodes());
    }

    private static JTextField startEditing(TreePath path) throws Exception {
        onEdt(() -> {
            tree.setSelectionPath(path);
            tree.startEditingAtPath(path);
            return null;
        });
        // The editor is taken to be the first showing text field in the tree, polled for until it
        // appears.
        return waitFor(() -> findAll(tree, JTextField.class, JTextField::isShowing).stream().findFirst().orElse(null));
    }

    /**
     * Only the root's direct children are searched, compared by their toString.
     */
    private static TreePath path(String topNode) throws Exception {
        return onEdt(() -> {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
                if (topNode.equals(child.toString())) {
                    return new TreePath(child.getPath());
                }
            }
            throw new AssertionError("no node " + topNode + " in " + topNodes());
        });
    }

    /**
     * Names of the root's direct children in model order; nested nodes are not listed.
     */
    private static List<String> topNodes() {
        List<String> names = new ArrayList<>();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            names.add(root.getChildAt(i).toString());
        }
        return names;
    }

    private static List<String> rows() {
        try {
            return onEdt(() -> {
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < table.getRowCount(); i++) {
                    // Column 0 of each row, the category or field name as the table shows it.
                    rows.add(String.valueOf(((DataRow) table.getRowAt(i)).getValueAt(0)));
                }
                return rows;
            });
        } catch (Exception e) {
            // Wrapped so that rows() can be used in asserts and lambdas that declare no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static int rowIndex(String alias) {
        int index = rows().indexOf(alias);
        // Fails with the current rows when the alias is missing, instead of returning -1.
        assertTrue(index >= 0, alias + " not in " + rows());
        return index;
    }

    private static Point rowCentre(int row) throws Exception {
        return onEdt(() -> {
            Point origin = table.getLocationOnScreen();
            Rectangle cell = table.getCellRect(row, 0, true);
            // Aims 30 px right of the cell's left edge at half its height: a row at y=40 that is
            // 20 px high is clicked at y=50 from the table's top.
            return new Point(origin.x + cell.x + 30, origin.y + cell.y + cell.height / 2);
        });
    }

    private static void mouse(int row, int button) throws Exception {
        Point at = rowCentre(row);
        robot.mouseMove(at.x, at.y);
        robot.mousePress(button);
        robot.mouseRelease(button);
        // Lets the event queue drain before the next step reads Swing state.
        robot.waitForIdle();
    }

    private static void rightClick(TreePath path) throws Exception {
        Point at = onEdt(() -> {
            Rectangle bounds = tree.getPathBounds(path);
            Point origin = tree.getLocationOnScreen();
            // The centre of the node's label bounds, in screen coordinates.
            return new Point(origin.x + bounds.x + bounds.width / 2, origin.y + bounds.y + bounds.height / 2);
        });
        robot.mouseMove(at.x, at.y);
        robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
        robot.waitForIdle();
    }

    private static void closeMenus() throws Exception {
        onEdt(() -> {
            // Clears the menu selection, which hides any open popup menu.
            javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }

    private static void mouse(JMenuItem item) throws Exception {
        Point at = onEdt(() -> {
            Point origin = item.getLocationOnScreen();
            return new Point(origin.x + item.getWidth() / 2, origin.y + item.getHeight() / 2);
        });
        robot.mouseMove(at.x, at.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    private static void drag(int fromRow, int toRow) throws Exception {
        // Selects the source row first, so the drag starts from a selected row.
        mouse(fromRow, InputEvent.BUTTON1_DOWN_MASK);
        Point from = rowCentre(fromRow);
        Point to = rowCentre(toRow);
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(200);
        for (int step = 1; step <= 20; step++) {
            // Moves in 20 steps from the source row to the target row, with x alternating by 1 px
            // so that every step is a real move: from y=100 to y=160, step 5 lands at y=115.
            robot.mouseMove(from.x + step % 2, from.y + (to.y - from.y) * step / 20);
        }
        // Pauses after pressing and before releasing, with the moves in between.
        robot.delay(500);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /** An item of the context menu that is showing. */
    private static JMenuItem menuItem(String text) throws Exception {
        return waitFor(() -> {
            // Every window is searched, since a popup can be a window of its own, until an item
            // with the text is showing.
            for (Window window : Window.getWindows()) {
                for (JMenuItem item : findAll(window, JMenuItem.class, i -> text.equals(i.getText()) && i.isShowing())) {
                    return item;
                }
            }
            return null;
        });
    }

    /** An item of the frame's menu bar. */
    private static JMenuItem menuItem(int menu, String text) {
        // menu is the index in the menu bar: the test finds Export Data and Import Data in menu 0
        // and Restore To Original in menu 1.
        JMenu jMenu = frame.getJMenuBar().getMenu(menu);
        for (int i = 0; i < jMenu.getItemCount(); i++) {
            // getItem returns null for separators, hence the null check.
            if (jMenu.getItem(i) != null && text.equals(jMenu.getItem(i).getText())) {
                return jMenu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static void choose(File file) throws Exception {
        // The first chooser in any window that is showing.
        JFileChooser chooser = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    for (JFileChooser c : findAll(window, JFileChooser.class, c -> true)) {
                        return c;
                    }
                }
            }
            return null;
        });
        // Queued rather than waited for, because approving leads to a modal dialog that the next
        // answer call closes.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private static void answer(String title, String buttonText) throws Exception {
        // Waits for the titled window, clicks its button and waits until it is gone, so the next
        // step sees the state after the dialog.
        Window dialog = window(title, 20000);
        click(button((Container) dialog, buttonText));
        waitFor(() -> !dialog.isShowing());
    }

    private static String describe(ConfigNode node) {
        List<String> categories = new ArrayList<>();
        for (Category category : node.getCategories()) {
            List<String> fields = new ArrayList<>();
            for (Field field : category.getFieldsList()) {
                // Keys only, without aliases, since the assertions here compare field keys.
                fields.add(field.getKey());
            }
            categories.add(category.getAlias() + ": " + fields);
        }
        return categories.toString();
    }

    private static <T> T waitFor(Callable<T> condition) throws Exception {
        return waitFor(condition, () -> "condition not met");
    }

    private static <T> T waitFor(Callable<T> condition, java.util.function.Supplier<String> message) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            T value = condition.call();
            // A null or FALSE result means keep waiting; any other value, TRUE included, is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Polls every 100 ms for up to 20 s, then fails with the supplied message.
            Thread.sleep(100);
        }
        throw new AssertionError(message.get() + " (20 s)");
    }
}
