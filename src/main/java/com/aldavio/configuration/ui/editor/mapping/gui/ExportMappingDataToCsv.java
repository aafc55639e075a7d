/*
 * Exports the mapping grid's selected rows to a CSV file as a Swing action. actionPerformed runs
 * exportCSVAction, which gathers the selection into a Config tree with one child per row and one
 * grandchild per column, keyed by display name. It asks for confirmation when nothing is selected,
 * lets the user pick a target file, and then writes the file. populateHeaders fills the shared
 * headers set and columnDetailsMap, and getRecordFormatter later reads both to build one field
 * formatter per String or List column. Success and failure are reported through Runnables posted
 * to the Swing event thread.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorOptionPane;
import com.indigo.utils.Log;
import com.indigo.utils.gui.ImageLoader;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.configuration.util.ExportImportUtilities;
import com.aldavio.library.format.FieldFormatter;
import com.aldavio.library.format.Formatter;
import com.aldavio.library.format.ListFormatter;
import com.aldavio.library.format.PropertyFormatter;
import com.aldavio.library.format.RecordFormatter;
import com.aldavio.library.format.StringFormatter;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.Util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ExportMappingDataToCsv extends AbstractAction {

    private String CLASS_NAME = ExportMappingDataToCsv.class.getName();

    private DataGridTable table;
    private DataGridModel model;

    /**
     * Loaded separately for each action instance and shown as the action's small icon.
     */
    public final Icon EXPORT_ICON = ImageLoader.loadAsIcon("images/icons/export.gif");

    /**
     * Holds the display names of the model's columns in model column order. populateHeaders adds
     * to it on each export and nothing clears it. Because it is a set, a name that is already
     * present is neither added again nor moved.
     */
    Set<String> headers = new LinkedHashSet<String>();
    /**
     * Looks up column metadata by display name for getRecordFormatter. When two columns share a
     * display name, the later column's metadata replaces the earlier one.
     */
    Map<String, MetaData.ColumnData> columnDetailsMap = new HashMap<String, MetaData.ColumnData>();

    public ExportMappingDataToCsv(final DataGridTable table, final DataGridModel model) {
        // ExportCSV is the action's name, which a button built from this action shows as its text.
        super("ExportCSV");
        putValue(Action.SMALL_ICON, EXPORT_ICON);
        this.table = table;
        this.model = model;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(final ActionEvent e) {
        exportCSVAction();
    }

    private void exportCSVAction() {
        try {
            // A null result means no rows are selected. populateHeaders has still run, so the
            // header set is ready for a header-only export.
            final Config rowConfig = getSelectedRowConfig();
            if (rowConfig == null) {
                Log.notice(CLASS_NAME, "exportCSVAction", "No Rows are selected . Export only the Headers.....");
                int option =
                        MultiMonitorOptionPane.showConfirmDialog(this.table.getParent(),
                                "No Rows are selected. Do you want to export only the Headers?", "Confirm Selection",
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Any answer other than Yes, including closing the dialog, ends the export. On Yes
                // the null config goes on to writeToCSV, which then has no rows to write.
                if (JOptionPane.YES_OPTION != option) {
                    return;
                }
            }
            final String exportedCSVFileName = ExportImportUtilities.getExportedFileName();
            final File exportedFile = ExportImportUtilities.chooseExportCSVFile(exportedCSVFileName, this.table);
            // A null file from the chooser ends the export without writing anything.
            if (exportedFile == null) {
                return;
            }
            writeToCSV(rowConfig, exportedFile.getAbsolutePath());
            // The status bar update is posted to the Swing event thread rather than run here.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    ConfigStatusBar.getInstance()
                        .updateStatus("Exported Successfully to " + exportedFile.getAbsolutePath());
                }
            });
        } catch (final Exception e) {
            // Any exception from gathering rows, choosing the file or writing ends up here. The
            // error dialog and the log call both run later on the event thread.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    UIUtils.showError("Export Failed. Please look at the logs for more Info..",
                            ExportMappingDataToCsv.this.table);
                    Log.error(this.getClass().getName(), "exportAction", "Export Failed due to: ", e);
                }

            });
        }

    }

    /**
     * Builds a Config whose children are the selected rows, each holding one child per model
     * column with the display name as key and the cell value as value. Returns null when the table
     * has no selection.
     */
    private Config getSelectedRowConfig() throws Exception {

        Config parentConfig = new Config();
        int[] selectedRows = this.table.getSelectedRows();
        GridData gridData = this.model.getData();
        // Runs before the selection check, so headers and columnDetailsMap are filled even when
        // null is returned.
        populateHeaders();
        if (selectedRows != null && selectedRows.length > 0) {
            for (int row : selectedRows) {
                // getActualRowAt maps the view row, which can differ from the model row once the
                // table is sorted or filtered, back to this.model's row index before the row is
                // read from GridData.
                GridData.Row configRow = gridData.getRow(TableModelWrapperUtils.getActualRowAt(this.table.getModel(), row, this.model));
                Config rowConfig = new Config();
                int columnCount = this.model.getColumnCount();
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    Config columnConfig = new Config();
                    MetaData.ColumnData colData = this.model.getColumnMetaData(columnIndex);
                    // Cells are read by the column's metadata key, while the Config stores them
                    // under the display name that the writer and the formatters use.
                    Object colValue = configRow.getColumnValue(colData.getKey());
                    Class columnClazz = colData.getType();
                    // A column declared as List may still hold a String value. That value is cast
                    // to String, and a missing or blank one becomes an empty ArrayList so the list
                    // formatter gets a List. A non-blank string is left as it is.
                    if ((List.class.isAssignableFrom(columnClazz)) && (!(colValue instanceof List))) {
                        String columnValue = (String) colValue;
                        if (columnValue == null || columnValue.trim().length() == 0) {
                            colValue = new ArrayList();
                        }
                    }
                    columnConfig.setKey(colData.getDisplayName());
                    columnConfig.setValue(colValue);
                    rowConfig.addChild(columnConfig);
                }
                parentConfig.addChild(rowConfig);
            }
            return parentConfig;
        }
        return null;
    }

    private void populateHeaders() {
        int columnCount = this.model.getColumnCount();
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            MetaData.ColumnData colData = this.model.getColumnMetaData(columnIndex);
            this.headers.add(colData.getDisplayName());
            this.columnDetailsMap.put(colData.getDisplayName(), colData);
        }

    }

    private void writeToCSV(Config selectedConfig, final String absolutePath) throws Exception {

        // Rows go into a list of maps. The written order therefore follows selection order, and
        // rows with equal column values are each written.
        List<Map> rowObjects = new ArrayList();
        List<Config> rowConfigs = new ArrayList<Config>();
        // With no selection the list stays empty, so Util.writeFile receives an empty row list
        // together with the header-based formatter.
        if (selectedConfig != null) {
            rowConfigs = selectedConfig.getChildren();
        }
        for (Config rowConfig : rowConfigs) {
            Map rowObject = new HashMap();
            for (Config colConfig : rowConfig.getChildren()) {
                // Keys are display names, matching the property names the field formatters read. A
                // later column with the same display name overwrites an earlier one in this map.
                rowObject.put(colConfig.getKey(), colConfig.getValue());
            }
            rowObjects.add(rowObject);
        }
        // Fields are emitted in the headers set's order, which is the model's column order at
        // first population.
        RecordFormatter recordFormatter = getRecordFormatter(headers);
        recordFormatter.setDelimitLastField(false);
        Util.writeFile(absolutePath, rowObjects, recordFormatter, null, "");
        Log.notice(CLASS_NAME, "export", "Exported table data to file [" + absolutePath + "] successfully");

    }

    /**
     * Builds a comma-separated, newline-terminated record formatter with one field per header.
     * Headers with no metadata are dropped, and so are columns whose type has no formatter
     * (anything but String or a List type), so the file can have fewer columns than the grid. For
     * example, headers Name (String), Values (List) and Count (Integer) give a two-field formatter
     * for Name and Values.
     */
    public RecordFormatter getRecordFormatter(Set<String> headers) {

        List<FieldFormatter> formatters = new LinkedList();
        if (headers != null) {
            for (String fieldName : headers) {
                MetaData.ColumnData colData = this.columnDetailsMap.get(fieldName);
                if (colData != null) {
                    Class<?> fieldType = colData.getType();
                    // 1 for key columns, 2 for value columns
                    int type = colData.isIsKeyColumn() ? 1 : 2;
                    FieldFormatter fieldFormatter = getFieldFormatter(fieldName, fieldType, type);
                    if (fieldFormatter == null) {
                        continue;
                    }
                    formatters.add(fieldFormatter);
                }

            }
        }
        return new RecordFormatter(formatters.toArray(new FieldFormatter[formatters.size()]), ",", "\n");
    }

    /**
     * Returns null when getFormatter has no formatter for the type, which makes getRecordFormatter
     * skip the column. Otherwise each value is read from the row map under fieldName through
     * Util.MapProperty, so fieldName must equal the display-name keys built in writeToCSV.
     */
    private static FieldFormatter getFieldFormatter(String fieldName, Class<?> fieldType, int type) {
        Formatter formatter = getFormatter(fieldType);
        if (formatter == null) {
            return null;
        }
        PropertyFormatter propertyFormatter =
                new PropertyFormatter(new Util.MapProperty(fieldName, (Class) fieldType), type, formatter);

        return new FieldFormatter(fieldName, propertyFormatter);

    }

    /**
     * Get a formatter for values with the given logical type
     */
    private static Formatter getFormatter(Class<?> fieldType) {
        if (fieldType == null) {
            return null;
        }
        // String is matched exactly and shares StringFormatter.DEFAULT. Any List subtype gets a
        // new ListFormatter over a StringFormatter, and null or any other type returns null.
        if (fieldType == String.class) {
            return StringFormatter.DEFAULT;
        }

        else if (List.class.isAssignableFrom(fieldType)) {
            return new ListFormatter(new StringFormatter());
        }

        return null;
    }

}
