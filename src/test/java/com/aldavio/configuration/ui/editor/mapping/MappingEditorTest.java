/*
 * Drives the mapping editor against a test server. The server is started once with a reset
 * database and logged into as admin with the SUPER ADMIN role, so all tests share one config
 * manager. Swing work runs on the event thread through onEdt. Modal dialogs the editor opens are
 * answered from the test thread through ModalDialogs. Work the editor finishes later is polled in
 * loops bounded by WAIT. The static helpers build broker-code MappingData, save destinations, and
 * flatten a MappingData into a sorted map from key to first mapped value, which most assertions
 * compare.
 */
package com.aldavio.configuration.ui.editor.mapping;

import static com.aldavio.configuration.testsupport.SwingTestSupport.button;
import static com.aldavio.configuration.testsupport.SwingTestSupport.click;
import static com.aldavio.configuration.testsupport.SwingTestSupport.find;
import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.testsupport.ModalDialogs;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.configuration.ui.editor.mapping.gui.DestinationsValueprovider;
import com.aldavio.configuration.ui.editor.mapping.gui.FileLoaderPanel;
import com.aldavio.configuration.ui.editor.mapping.gui.TablePopupEditor;
import com.aldavio.configuration.ui.editor.mapping.gui.mirror.ComboMirror;
import com.aldavio.configuration.ui.editor.mapping.gui.mirror.IMirror;
import com.aldavio.configuration.ui.editor.mapping.gui.mirror.TextMirror;
import com.aldavio.configuration.ui.editor.mapping.validator.DestinationValidator;
import com.aldavio.configuration.util.ConfigHelper;
import com.indigo.server.Destination;

import configdescriptor.BrokerCodeMapping;
import configdescriptor.CustomMapping;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J30: the mapping editor of the custom mappings and of the broker code mappings (load from a file, export as CSV,
 * destination checks), and the broker code rows following the destinations they name.
 */
class MappingEditorTest {

    /**
     * Upper bound in milliseconds for every polling loop and dialog wait in this class; 30000 is
     * 30 seconds.
     */
    private static final long WAIT = 30000;
    /**
     * Name of the key column; rows are built, keyed and flattened by this column throughout the
     * class.
     */
    private static final String FROM = CustomMappingConsatnts.COLUMN_KEYS.From_Column.getValue();

    private static TestServer server;
    private static IConfigManager configManager;

    @BeforeAll
    static void startServer() throws Exception {
        // The database is reset before the server starts, so the configs this class saves
        // (BROKERS, Inbound codes, destinations) start from a known state.
        TestDatabase.reset();
        server = TestServer.start();
        configManager = WebstartClient.login(server, "admin", "admin");
        // The helper's current user and roles are set on the client side as well, matching the
        // admin login above.
        ConfigHelper.setCurrentUser("admin");
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Closes the shared server once after all tests in the class.
        server.close();
    }

    @Test
    void aCustomMappingIsLoadedFromAPipeFileExportedAsCsvAndSaved(@TempDir Path dir) throws Exception {
        ConfigDescription cd = configManager.getConfigDescription(CustomMapping.cdKey);
        ConfigDescription tableCd = cd.getChild(CustomMapping.tableName);
        // The factory chooses the editor from the table's description; the cast checks that a
        // custom mapping table gets a MappingEditor.
        MappingEditor editor = onEdt(() -> (MappingEditor) ConfigEditorFactory.getEditor(tableCd));
        JFrame frame = onEdt(() -> {
            // The editor starts from the description's default value and is shown in a visible
            // frame, so its buttons can be clicked and its dialogs open.
            editor.set(tableCd.getDefaultValue());
            JFrame f = new JFrame("Custom Mappings");
            f.getContentPane().add(editor.getEditorComponent());
            f.pack();
            f.setVisible(true);
            return f;
        });

        File brokers = dir.resolve("brokers.txt").toFile();
        // Four lines: the empty line is skipped, and spaces around the pipe are trimmed ("GSCO |
        // GOLDMAN" gives key GSCO and value GOLDMAN). The two AES lines merge, so 2 rows are
        // expected.
        Files.write(brokers.toPath(), Arrays.asList("AES|CS", "", "GSCO | GOLDMAN", "AES|CSFB"));
        onEdt(() -> {
            // The separator combo is found by its second item; selecting index 1 picks the pipe
            // separator before the file is loaded.
            find(editor.getEditorComponent(), JComboBox.class, c -> "Pipe { | }".equals(c.getItemAt(1))).setSelectedIndex(1);
            return null;
        });
        // The file chooser button is found by its tool tip rather than a text label; clicking it
        // opens a modal chooser that ModalDialogs fills with the file.
        click(onEdt(() -> find(editor.getEditorComponent(), AbstractButton.class,
                b -> CustomMappingConsatnts.FILE_CHOOSER_BUTTION_TOOL_TIP.equals(b.getToolTipText()))));
        ModalDialogs.chooseFile(brokers, WAIT);
        click(onEdt(() -> button(editor.getEditorComponent(), "Load")));

        // Loading can finish after the click returns, so rows are polled until there are 2. With
        // the AES lines merged, the first mapped value of AES is the list [CS, CSFB].
        Map<Object, Object> loaded = waitForRows(editor, 2);
        assertEquals(List.of("CS", "CSFB"), loaded.get("AES"), "lines of one key are merged into one row");
        assertEquals(List.of("GOLDMAN"), loaded.get("GSCO"));

        // The grid is found by its row count of 2, and all its rows are selected before exporting.
        JTable grid = onEdt(() -> find(editor.getEditorComponent(), JTable.class, t -> t.getRowCount() == 2));
        onEdt(() -> {
            grid.selectAll();
            return null;
        });
        File csv = dir.resolve("brokers.csv").toFile();
        click(onEdt(() -> button(editor.getEditorComponent(), "ExportCSV")));
        ModalDialogs.chooseFile(csv, WAIT);
        // The CSV is written after the chooser closes, so the test waits for a file that exists
        // and is non-empty, failing after WAIT.
        long deadline = System.currentTimeMillis() + WAIT;
        while (!csv.exists() || Files.size(csv.toPath()) == 0) {
            assertTrue(System.currentTimeMillis() < deadline, "the CSV file is written");
            Thread.sleep(100);
        }
        String exported = new String(Files.readAllBytes(csv.toPath()));
        // Only the presence of keys and values is checked, not the CSV layout or quoting.
        assertTrue(exported.contains("AES") && exported.contains("CSFB") && exported.contains("GOLDMAN"), exported);

        // The editor's value is stored in a new config with id BROKERS and read back from the
        // server; its flattened rows must equal those loaded from the file.
        Config mapping = cd.getDefaultConfig();
        mapping.setId("BROKERS");
        mapping.getChild(CustomMapping.tableName).setValue(onEdt(editor::get));
        configManager.saveConfig(mapping);
        MappingData stored = (MappingData) configManager.loadConfig(new ConfigPath(CustomMapping.cdKey, "BROKERS"))
                .getChild(CustomMapping.tableName).getValue();
        assertEquals(loaded, rows(stored));
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    @Test
    void brokerCodesAreAcceptedOnlyForKnownDestinationsAndFollowTheirDeletion() throws Exception {
        // Started before anything is saved; the wait further down reads the client's collection
        // through ConfigCollectionManager.
        ConfigManagerStartup.getInstance().start(configManager, "admin");
        ConfigDescription cd = configManager.getConfigDescription(BrokerCodeMapping.BROKERCODE_MAPPING_KEY);
        Config inbound = cd.getDefaultConfig();
        inbound.setId("Inbound codes");
        // Two rows keyed by destination names that are not saved yet.
        inbound.getChild(CustomMapping.tableName).setValue(brokerCodes(cd, "NYSE-DMA", "LSE-DMA"));

        // With neither destination saved, the validator returns a message naming invalid
        // destinations instead of an empty string.
        String rejected = new DestinationValidator().validate(inbound.getChild(CustomMapping.tableName));
        assertTrue(rejected.contains("Invalid destinations"), rejected);

        // Two OUT destinations and one IN are saved; after that, validating the same rows returns
        // the empty string.
        saveDestination("NYSE-DMA", "OUT");
        saveDestination("LSE-DMA", "OUT");
        saveDestination("FIX-IN", "IN");
        assertEquals("", new DestinationValidator().validate(inbound.getChild(CustomMapping.tableName)));
        // The value provider offers only the OUT destinations, so FIX-IN is left out; the list is
        // sorted before comparing, so its order doesn't matter.
        assertEquals(List.of("LSE-DMA", "NYSE-DMA"), new DestinationsValueprovider().getValue().stream().sorted().toList(),
                "only firms (OUT) are offered as destinations");

        configManager.saveConfig(inbound);
        // The saved mapping reaches the client's collection later, so the loop waits until the
        // collection has an entry for the broker-code mapping key.
        long deadline = System.currentTimeMillis() + WAIT;
        while (ConfigCollectionManager.getInstance().getConfigCollection()
                .lookupByConfigKey(BrokerCodeMapping.BROKERCODE_MAPPING_KEY) == null) {
            assertTrue(System.currentTimeMillis() < deadline, "the saved mapping reaches the client's collection");
            Thread.sleep(100);
        }

        onEdt(MappingEditor::new); // opening a mapping editor starts following the destinations
        // Deleting a destination removes its row from the stored mapping; the stored config is
        // reloaded every 200 ms until NYSE-DMA is gone or WAIT passes.
        configManager.deleteConfig(new ConfigPath("/Destination", "NYSE-DMA"));
        deadline = System.currentTimeMillis() + WAIT;
        while (rows(storedInbound()).containsKey("NYSE-DMA")) {
            assertTrue(System.currentTimeMillis() < deadline, "the deleted destination's row is removed");
            Thread.sleep(200);
        }
        // Only the LSE-DMA row remains; rows returns keys sorted by its TreeMap.
        assertEquals(List.of("LSE-DMA"), new ArrayList<>(rows(storedInbound()).keySet()));
    }

    @Test
    void deletingTwoSeparateRowsKeepsTheRowBetweenThem() throws Exception {
        ConfigDescription tableCd = configManager.getConfigDescription(CustomMapping.cdKey).getChild(CustomMapping.tableName);
        MappingEditor editor = onEdt(() -> (MappingEditor) ConfigEditorFactory.getEditor(tableCd));
        // The default value supplies only the metadata; the grid is replaced by one with three
        // rows keyed AES, GSCO and MLCO.
        MappingData empty = (MappingData) tableCd.getDefaultValue();
        GridData grid = new GridData();
        grid.setKeyColumn(FROM);
        for (String key : List.of("AES", "GSCO", "MLCO")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(FROM, key);
            grid.addRow(row);
        }
        JFrame frame = onEdt(() -> {
            editor.set(new MappingData(empty.getMetadata(), grid));
            JFrame f = new JFrame("Custom Mappings");
            f.getContentPane().add(editor.getEditorComponent());
            f.pack();
            f.setVisible(true);
            return f;
        });
        // The table is found by its row count of 3.
        JTable table = onEdt(() -> find(editor.getEditorComponent(), JTable.class, t -> t.getRowCount() == 3));
        onEdt(() -> {
            // Rows 0 and 2 are selected as two separate intervals, so row 1 (GSCO), which lies
            // between them, stays unselected.
            table.getSelectionModel().setSelectionInterval(0, 0);
            table.getSelectionModel().addSelectionInterval(2, 2);
            return null;
        });
        // Delete asks for confirmation in a modal dialog, answered Yes. Both selected rows must go
        // and only the unselected middle row GSCO may remain.
        click(onEdt(() -> button(editor.getEditorComponent(), "Delete Row(s)")));
        ModalDialogs.answer("Yes", WAIT);

        assertEquals(List.of("GSCO"), new ArrayList<>(rows(onEdt(() -> (MappingData) editor.get())).keySet()));
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    @Test
    void aMovedColumnKeepsItsOwnEditor() throws Exception {
        ConfigDescription cd = configManager.getConfigDescription(BrokerCodeMapping.BROKERCODE_MAPPING_KEY);
        MappingEditor editor = onEdt(() -> (MappingEditor) ConfigEditorFactory.getEditor(cd.getChild(CustomMapping.tableName)));
        JFrame frame = onEdt(() -> {
            // A single broker-code row for NYSE-DMA; the table is found below by its row count of
            // 1.
            editor.set(brokerCodes(cd, "NYSE-DMA"));
            JFrame f = new JFrame("Broker Codes");
            f.getContentPane().add(editor.getEditorComponent());
            f.pack();
            f.setVisible(true);
            return f;
        });
        JTable table = onEdt(() -> find(editor.getEditorComponent(), JTable.class, t -> t.getRowCount() == 1));
        // The Broker Code column is dragged before the Destination column, whose cells have a destination editor.
        assertEquals(List.of(false, true), onEdt(() -> {
            // moveColumn changes only the view order. View column 0 becomes the broker code and
            // view column 1 the destination, so the popup editor must be found at view index 1.
            table.moveColumn(1, 0);
            return List.of(table.getCellEditor(0, 0) instanceof TablePopupEditor,
                    table.getCellEditor(0, 1) instanceof TablePopupEditor);
        }));
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    /**
     * Reloads the Inbound codes broker mapping from the server on every call, so the polling loop
     * sees the latest stored rows.
     */
    private static MappingData storedInbound() throws Exception {
        return (MappingData) configManager.loadConfig(new ConfigPath(BrokerCodeMapping.BROKERCODE_MAPPING_KEY, "Inbound codes"))
                .getChild(CustomMapping.tableName).getValue();
    }

    /**
     * Builds broker-code MappingData with one row per destination. The key column holds the
     * destination, the first mapped column its first two letters (NYSE-DMA gives NY), and the
     * second the direct mapping type. Names shorter than 2 characters fail in substring(0, 2).
     */
    private static MappingData brokerCodes(ConfigDescription cd, String... destinations) {
        MappingData empty = (MappingData) cd.getChild(CustomMapping.tableName).getDefaultValue();
        GridData grid = new GridData();
        grid.setKeyColumn(FROM);
        for (String destination : destinations) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(FROM, destination);
            row.put(CustomMappingConsatnts.COLUMN_KEYS.To_Column1.getValue(), destination.substring(0, 2));
            row.put(CustomMappingConsatnts.COLUMN_KEYS.To_Column2.getValue(),
                    CustomMappingConsatnts.MAPPING_TYPES.DIRECT_MAPPING.getValue());
            grid.addRow(row);
        }
        return new MappingData(empty.getMetadata(), grid);
    }

    @Test
    void aFileLineWithoutItsLastColumnsIsLoadedWithThoseColumnsAbsent() throws Exception {
        String to1 = CustomMappingConsatnts.COLUMN_KEYS.To_Column1.getValue();
        // Three String columns: the key column labelled Destination, then Code and Type.
        MetaData meta = new MetaData(new ArrayList<>(List.of(new MetaData.ColumnData(FROM, "Destination", String.class),
                new MetaData.ColumnData(to1, "Code", String.class),
                new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.To_Column2.getValue(), "Type", String.class))));
        // The loader is built from the metadata alone; its other three arguments are null.
        FileLoaderPanel loader = onEdt(() -> new FileLoaderPanel(meta, null, null, null));

        // "NYSE-DMA|" has an empty field after the separator and no third field. The row then
        // holds only the key, with Code and Type absent rather than present as empty strings.
        GridData loaded = onEdt(() -> loader.appendGridData(List.of("NYSE-DMA|"), "|", new MappingData(meta, null)));

        assertEquals(List.of(Map.of(FROM, "NYSE-DMA")),
                loaded.getAllRows().stream().map(GridData.Row::getRowData).toList());
    }

    @Test
    void aMirrorReportsTheFieldItIsGivenLaterAndNoLongerTheFirstOne() throws Exception {
        List<Object> reported = new ArrayList<>();
        onEdt(() -> {
            // Each mirror is built on a first component and then moved to a second by setSource;
            // later changes to the first must not be reported.
            JTextField first = new JTextField();
            JTextField second = new JTextField();
            IMirror<JTextField> text = new TextMirror(FROM, first);
            text.addListener((key, mirror, value) -> reported.add(value));
            text.setSource(second);
            // The first field's change must produce no report; only "new" from the second field is
            // expected.
            first.setText("old");
            second.setText("new");
            JComboBox<String> firstCombo = new JComboBox<>(new String[] {"SINGLE", "MULTIPLE"});
            JComboBox<String> secondCombo = new JComboBox<>(new String[] {"SINGLE", "MULTIPLE"});
            IMirror<JComboBox> combo = new ComboMirror(FROM, firstCombo);
            combo.addListener((key, mirror, value) -> reported.add(value));
            combo.setSource(secondCombo);
            // The same holds for the combos: only the second combo's MULTIPLE selection is
            // reported.
            firstCombo.setSelectedItem("MULTIPLE");
            secondCombo.setSelectedItem("MULTIPLE");
            return null;
        });
        onEdt(() -> null); // the updates the mirrors posted to the event thread have run
        // The expected list has exactly two values, so a report from either first component fails
        // the check.
        assertEquals(List.of("new", "MULTIPLE"), reported);
    }

    /**
     * Saves a destination named by name, starting from the /Destination default, with its order
     * direction set to IN or OUT as the tests pass.
     */
    private static void saveDestination(String name, String direction) throws Exception {
        Config destination = configManager.getConfigDescription("/Destination").getDefaultConfig();
        destination.setId(name);
        destination.getChild(Destination.DestinationAttribute.ORDER_DIRECTION.getKey()).setValue(direction);
        configManager.saveConfig(destination);
    }

    /** The mapping's rows as key column value to the value of the first mapped column. */
    private static Map<Object, Object> rows(MappingData data) {
        // A TreeMap sorts rows by key, so comparisons don't depend on grid order, and a repeated
        // key keeps the last row's value.
        Map<Object, Object> rows = new TreeMap<>();
        for (GridData.Row row : data.getGridData().getAllRows()) {
            Object key = row.getColumnValue(FROM);
            Object value = null;
            // value takes the first non-key cell in the row data's iteration order; a cell holding
            // null leaves value null, so the next cell is taken instead.
            for (Map.Entry<String, Object> cell : row.getRowData().entrySet()) {
                if (!FROM.equals(cell.getKey()) && value == null) {
                    value = cell.getValue();
                }
            }
            rows.put(key, value);
        }
        return rows;
    }

    /**
     * Reads the editor's value on the event thread every 100 ms until the flattened map has
     * exactly count rows, then returns it. If WAIT passes first, it fails with the rows it last
     * saw.
     */
    private static Map<Object, Object> waitForRows(MappingEditor editor, int count) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT;
        while (true) {
            Map<Object, Object> rows = rows(onEdt(() -> (MappingData) editor.get()));
            if (rows.size() == count) {
                return rows;
            }
            assertTrue(System.currentTimeMillis() < deadline, "rows loaded: " + rows);
            Thread.sleep(100);
        }
    }
}
