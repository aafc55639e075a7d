/*
 * Builds the Venues table description with TableCDCreator and lets ConfigEditorFactory create its
 * editor. The editor is shown in a frame held in a field, which show replaces and closeFrame
 * disposes after each test. Values are Config trees: a table config holding one row config per
 * venue, each holding one cell config per column. Editing runs on the event thread, modal dialogs
 * are answered through ModalDialogs, and waitFor polls for changes the buttons make later. Results
 * are read back through get, through preOkHook with its result text, and through ConfigTableData.
 */
package com.aldavio.configuration.ui.table;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.util.table.TableCDCreator;
import com.aldavio.configuration.util.table.TableMetadata;
import com.aldavio.configuration.util.table.data.ConfigTableData;
import com.indigo.utils.properties.PropertyFile;

import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J29: the table property editor (ConfigTableEditorPanel) as the config editor factory builds it for a table made
 * with TableCDCreator: rows, Add Column / Delete Column / Show Data, key checks, and the table as ConfigTableData
 * reads it back.
 */
class ConfigTableEditorPanelTest {

    /**
     * Milliseconds allowed for dialogs and for waitFor; 20000 is 20 seconds.
     */
    private static final long WAIT = 20000;

    private JFrame frame;

    @BeforeAll
    static void properties() {
        // Initialised once with empty properties before any editor is built.
        PropertyFile.getInstance().init(new Properties());
    }

    @AfterEach
    void closeFrame() throws Exception {
        // Each test calls show at least once, so frame is set when this runs.
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    @Test
    void rowsAndAnAddedColumnAreEditedShownAndReadBackByKey() throws Exception {
        ConfigDescription tableCd = venues();
        // Starts with one row: NYSE, 3 lots, DAY.
        ConfigTableEditorPanel editor = show(tableCd, table(row("NYSE", 3, "DAY")));
        JTable table = dataTable(editor);

        click(onEdt(() -> button(editor.getEditorComponent(), "Add Row")));
        // Add Row adds its row later, so the test waits for 2 rows before writing LSE into the new
        // row's Exchange cell.
        waitFor(() -> table.getRowCount() == 2);
        onEdt(() -> {
            table.setValueAt("LSE", 1, 0);
            return null;
        });

        click(onEdt(() -> button(editor.getEditorComponent(), "Add Column")));
        // input types Desk and returns the dialog's message. The table then has 4 columns:
        // Exchange, Lots, Session and Desk.
        assertEquals("Enter a Name for the new Column", ModalDialogs.input("Desk", WAIT));
        waitFor(() -> table.getColumnCount() == 4);
        onEdt(() -> {
            table.setValueAt("Equities", 0, 3);
            return null;
        });

        click(onEdt(() -> button(editor.getEditorComponent(), "Show Data")));
        // Show Data opens a message holding the config text; it is closed with OK, and the text is
        // returned.
        String shown = ModalDialogs.answer("OK", WAIT);
        assertTrue(shown.startsWith("Config Object : ") && shown.contains("Equities"), shown);

        Config value = onEdt(() -> (Config) editor.get());
        // The value is wrapped like the main config's property holder and read back by the
        // Exchange key. LSE was never given Lots or Session, so it holds the metadata defaults 5
        // and DAY.
        ConfigTableData data = new ConfigTableData(holder(value), new java.util.ArrayList<>(List.of("Exchange")));
        assertEquals(3, data.getValue("Lots", "NYSE"));
        assertEquals(5, data.getValue("Lots", "LSE"), "a new row starts with the column defaults");
        assertEquals("DAY", data.getValue("Session", "LSE"));
        assertEquals("Equities", data.getValue("Desk", "NYSE"), "the added column is stored under its name");

        // The same value is set into a new editor in a new frame, and column 3 must be Desk again.
        ConfigTableEditorPanel reopened = show(tableCd, value);
        JTable reopenedTable = dataTable(reopened);
        assertEquals("Desk", onEdt(() -> reopenedTable.getColumnName(3)), "the added column comes back when the value is shown again");
        assertEquals("Equities", onEdt(() -> reopenedTable.getValueAt(0, 3)));

        // Deleting the key column Exchange is refused with a message. Deleting Desk then leaves 3
        // columns and removes Equities from the value.
        click(onEdt(() -> button(reopened.getEditorComponent(), "Delete Column")));
        ModalDialogs.input("Exchange", WAIT);
        assertEquals("Cannot delete default columns", ModalDialogs.answer("OK", WAIT));
        click(onEdt(() -> button(reopened.getEditorComponent(), "Delete Column")));
        ModalDialogs.input("Desk", WAIT);
        waitFor(() -> reopenedTable.getColumnCount() == 3);
        assertFalse(onEdt(() -> ((Config) reopened.get()).toString(true)).contains("Equities"));
    }

    @Test
    void aTableWithARepeatedOrMissingKeyIsNotAccepted() throws Exception {
        ConfigTableEditorPanel editor = show(venues(), table(row("NYSE", 3, "DAY"), row("LSE", 4, "NIGHT")));
        JTable table = dataTable(editor);
        // preOkHook returns whether the table is accepted and writes its reasons into result.
        assertTrue(onEdt(editor::preOkHook), "distinct keys are accepted");

        onEdt(() -> {
            // Keys are compared without regard to case: nyse repeats NYSE, so it is rejected as
            // not unique.
            table.setValueAt("nyse", 1, 0);
            return null;
        });
        assertFalse(onEdt(editor::preOkHook));
        assertTrue(onEdt(() -> editor.result.toString()).contains("Key must be unique"), onEdt(() -> editor.result.toString()));

        onEdt(() -> {
            // An empty key counts as a missing required value.
            table.setValueAt("", 1, 0);
            return null;
        });
        assertFalse(onEdt(editor::preOkHook));
        assertTrue(onEdt(() -> editor.result.toString()).contains("No value is provided for the required field"));

        // A row stored with a null key from the start gives a different message than a key emptied
        // by editing.
        ConfigTableEditorPanel stored = show(venues(), table(row(null, 3, "DAY"), row("LSE", 4, "NIGHT")));
        assertFalse(onEdt(stored::preOkHook));
        assertTrue(onEdt(() -> stored.result.toString()).contains("Value for key column should be a non-null"),
                onEdt(() -> stored.result.toString()));
    }

    @Test
    void keysSwappedBetweenRowsAreAccepted() throws Exception {
        ConfigTableEditorPanel editor = show(venues(), table(row("NYSE", 3, "DAY"), row("LSE", 4, "NIGHT")));
        JTable table = dataTable(editor);
        onEdt(() -> {
            // After the first edit both rows briefly hold LSE; preOkHook runs only after both
            // edits and must accept the swapped keys.
            edit(table, 0, "LSE");
            edit(table, 1, "NYSE");
            return null;
        });
        assertTrue(onEdt(editor::preOkHook), onEdt(() -> editor.result.toString()));
    }

    /** Types the text into the first column's cell editor and ends the edit, as a user does. */
    private static void edit(JTable table, int row, String text) {
        // The editor component is a text component only while editCellAt has started an edit;
        // stopCellEditing commits the typed text to the model.
        table.editCellAt(row, 0);
        ((JTextComponent) table.getEditorComponent()).setText(text);
        table.getCellEditor().stopCellEditing();
    }

    /** A table "Venues" keyed by its required Exchange column, built the way a descriptor builds one. */
    private static ConfigDescription venues() {
        // Each entry gives name, type, label, an empty string, default value and two flags;
        // Session also lists its allowed values. Exchange has no default, and Lots defaults to 5.
        TableMetadata metadata = new TableMetadata("Venues", new Object[][] {
                { "Exchange", String.class, "Exchange", "", null, true, true },
                { "Lots", Integer.class, "Lot size", "", 5, false, true },
                { "Session", String.class, "Session", "", "DAY", false, true, new String[] { "DAY", "NIGHT" } } });
        metadata.addKeyColumn("Exchange");
        // createMainConfig builds the main config /Venues, whose child Venues is the table. The
        // three properties give the labels of the extra buttons the tests click.
        ConfigDescription tableCd = TableCDCreator.createMainConfig("/Venues", metadata).getChild("Venues");
        tableCd.getEditorProperty().addProperty("addColumnButton", "Add Column");
        tableCd.getEditorProperty().addProperty("deleteColumnButton", "Delete Column");
        tableCd.getEditorProperty().addProperty("showDataButton", "Show Data");
        return tableCd;
    }

    /**
     * Creates the editor for the description, sets the value, and shows it in a fresh frame,
     * disposing the previous frame; all of this runs on the event thread.
     */
    private ConfigTableEditorPanel show(ConfigDescription tableCd, Config value) throws Exception {
        return onEdt(() -> {
            ConfigTableEditorPanel editor = (ConfigTableEditorPanel) ConfigEditorFactory.getEditor(tableCd);
            editor.set(value);
            if (frame != null) {
                frame.dispose();
            }
            frame = new JFrame("Venues");
            frame.getContentPane().add(editor.getEditorComponent());
            frame.pack();
            frame.setVisible(true);
            return editor;
        });
    }

    private static JTable dataTable(ConfigTableEditorPanel editor) throws Exception {
        // The data table is taken as the first JTable with more than one column.
        return onEdt(() -> find(editor.getEditorComponent(), JTable.class, t -> t.getColumnCount() > 1));
    }

    private static Config table(Config... rows) {
        // The table config's key is "0", and its children are the rows.
        Config table = new Config();
        table.setKey("0");
        for (Config row : rows) {
            table.addChild(row);
        }
        return table;
    }

    private static Config row(String exchange, int lots, String session) {
        Config row = new Config();
        // A row's key is the table name and its id the exchange; a null exchange gives a row with
        // no id and a null Exchange cell.
        row.setKey("Venues");
        row.setId(exchange);
        row.addChild(cell("Exchange", exchange));
        row.addChild(cell("Lots", lots));
        row.addChild(cell("Session", session));
        return row;
    }

    private static Config cell(String key, Object value) {
        Config cell = new Config();
        cell.setKey(key);
        cell.setValue(value);
        return cell;
    }

    /** The table value as the property config of its main config holds it. */
    private static Config holder(Config value) {
        Config holder = new Config();
        holder.setKey("Venues");
        holder.setValue(value);
        return holder;
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Evaluates check on the event thread every 50 ms; throws AssertionError once WAIT has passed
     * without it holding.
     */
    private static void waitFor(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT;
        while (!onEdt(check::holds)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within " + WAIT + " ms");
            }
            Thread.sleep(50);
        }
    }
}
