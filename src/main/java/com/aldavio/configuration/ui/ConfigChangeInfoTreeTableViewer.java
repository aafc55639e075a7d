/*
 * Builds a Swing tree table listing, for each Config in the given set, the additions, removals and
 * modifications that ConfigHelper.getConfigChangeInfo reports, with expand/collapse buttons, a
 * filter field and an optional CSV export. The constructor runs the whole build: it creates the
 * rows, wraps them in a three-column model, and creates the table and filter field.
 * getConfigTreeTableComponent lays these out, so it depends on that build having finished. While
 * the rows are built, configDescriptions is filled; the cell renderer reads it later to mask
 * values for keys whose descriptions ask for it. The CSV export reads the change info again for
 * each config instead of walking the tree rows.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.indigo.utils.gui.ButtonUtil;
import com.jidesoft.grid.AbstractExpandableRow;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.TableSearchable;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.table.CustomTableFilterField;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.format.FieldFormatter;
import com.aldavio.library.format.PropertyFormatter;
import com.aldavio.library.format.RecordFormatter;
import com.aldavio.library.format.StringFormatter;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;

/**
 * Usage:
 * <pre>
 * ConfigChangeInfoTreeTableViewer viewer = new ConfigChangeInfoTreeTableViewer(configs);
 * add(viewer.getConfigTreeTableComponent());
 * </pre>
 */
public class ConfigChangeInfoTreeTableViewer {
    // config root components
    private Set<Config> configs;
    /**
     * Model of the tree table; createTreeTableModel creates it and the renderer resolves rows
     * through it after mapping view indexes back.
     */
    private TreeTableModel<ConfigExpandableRow> model;
    /**
     * Created in createTreeTable; its model is replaced there by the filter field's display model,
     * so view row indexes differ from model indexes.
     */
    private TreeTable table;
    /**
     * Holds a single element, the ROOT row, with every config row beneath it.
     */
    private ArrayList<ConfigExpandableRow> rows;
    private QuickTableFilterField filterField;
    /**
     * These five strings are used both as map keys in getChangeInfoRowObjects and as property
     * names in getChangeInfoRecordFormatter; a value changed in one place only would leave that
     * CSV field empty of data.
     */
    private String ID = "CONFIG ID";
    private String OPERATION = "OPERATION";
    private String KEY = "KEY";
    private String VALUE = "VALUE";
    private String PREVIOUS_VALUE = "PREVIOUS VALUE";
    /**
     * Read only when the export button is created, where it decides the button's visibility.
     */
    private boolean addExportToCSVButton;

    public ConfigChangeInfoTreeTableViewer(Set<Config> configs) {
        // Defaults to showing the export button.
        this(configs, true);
    }

    /**
     * @param configs
     * @param addExportToCSVButton
     *            set this flag to true if you want 'Export to CSV Button' in the TreeTable GUI
     */
    public ConfigChangeInfoTreeTableViewer(Set<Config> configs, boolean addExportToCSVButton) {
        this.configs = configs;
        this.addExportToCSVButton = addExportToCSVButton;
        // Everything the viewer shows is built here, once, from the config set passed in; later
        // changes to that set are not reflected in the tree.
        init();
    }

    public JComponent getConfigTreeTableComponent() {
        // Wraps the table built in init, so this method needs the constructor to have finished and
        // returns a new panel on each call.
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.WHITE);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Reads the scroll pane's preferred size and sets it back explicitly, fixing it at its
        // value for the current contents.
        Dimension size = scrollPane.getPreferredSize();
        scrollPane.setPreferredSize(size);

        /*
         * give each column an equal share of the preferred width
         */
        int width = size.width;
        // Integer division drops the remainder, e.g. a preferred width of 452 across 3 columns
        // gives 150 each, leaving 2 pixels unassigned.
        int columnSize = width / table.getColumnCount();
        int[] columnSizeArray = new int[table.getColumnCount()];
        Arrays.fill(columnSizeArray, columnSize);
        TableUtils.autoResizeAllColumns(table, columnSizeArray, true);

        JPanel mainPanel = new JPanel(new BorderLayout());
        GridBagLayout layout = new GridBagLayout();
        // The GridBagLayout set here replaces the BorderLayout passed to the constructor;
        // positions below are grid cells.
        mainPanel.setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        // Row 0, cell 0 holds the expand and collapse buttons; the same constraints object is
        // reused and only the fields changed below differ per component.
        mainPanel.add(getExpandCollapseButtonPanel(), constraints);

        constraints.gridx = 1;
        constraints.gridwidth = 1;
        mainPanel.add(getExportCSVButton(), constraints);

        constraints.gridx = 2;
        constraints.gridwidth = 2;
        // A 4-pixel left gap separates the filter field from the export button; this inset carries
        // over until it is reset for the scroll pane.
        constraints.insets = new Insets(0, 4, 0, 0);
        mainPanel.add(filterField, constraints);

        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridwidth = 4;
        constraints.gridheight = 2;
        // The scroll pane is the only component with non-zero weights, so it takes all extra space
        // when the panel grows.
        constraints.weightx = 100;
        constraints.weighty = 100;
        constraints.insets = new Insets(4, 0, 0, 0);
        mainPanel.add(scrollPane, constraints);

        return mainPanel;
    }

    private void init() {
        // Order matters: the model needs the rows, and the table and filter field need the model.
        createConfigExpandableRows();
        createTreeTableModel();
        createTreeTable();
    }

    private void createConfigExpandableRows() {
        // A new list each call, holding only the root row once the loop ends.
        rows = new ArrayList<>();

        // here we just add dummy ConfigExpandableRow("ROOT"), it serves no purpose except being root node in tree table
        ConfigExpandableRow rootRow = new ConfigExpandableRow("ROOT");

        // create the hierarchical tree structure, one expandable row per config holding its changes
        for (Config config : configs) {
            // Each config row is named by its config id and holds the Config itself, so column 1
            // shows that config's own value.
            ConfigExpandableRow row = new ConfigExpandableRow(config.getId(), config);
            // Fills the config row with its change groups and also records the config's
            // description in configDescriptions under this row.
            addConfigChildrenExpandableRows(row, config);
            rootRow.addChild(row);
        }

        rows.add(rootRow);
    }

    private void createTreeTableModel() {
        // Three columns: name, current value and previous value, filled by
        // ConfigExpandableRow.getValueAt for indexes 0, 1 and 2.
        model = new TreeTableModel<ConfigExpandableRow>() {
            private static final long serialVersionUID = 1L;
            private final String[] columns = { "Name", "Value", "Previous Value" };

            public int getColumnCount() {
                return 3;
            }

            public String getColumnName(int column) {
                return columns[column];
            }

            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0) {
                    return String.class;
                }
                // Value columns are typed Object, so cell renderers are chosen from the default
                // for Object rather than for a specific type.
                return Object.class;
            }
        };
        model.addRows(rows);
    }

    private void createTreeTable() {
        table = new TreeTable(model) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                // The table's model is the filter field's display model, so view indexes go
                // through the filter and sort wrappers back to indexes in the tree model.
                int actualRowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, model);
                int actualColIndex = TableModelWrapperUtils.getActualColumnAt(table.getModel(), column, model);
                ConfigExpandableRow rowObj = model.getRowAt(actualRowIndex);

                // Only leaves with a Config get masked. A change row's parent is its Additions,
                // Removals or Modifications group, and that group's parent is the config row keyed
                // in configDescriptions. A config row with no changes also passes the first
                // checks, but its grandparent is ROOT, which is not in the map, so it falls
                // through to the default renderer.
                if (rowObj != null && rowObj.getChildrenCount() == 0 && rowObj.config != null
                        && configDescriptions.get(rowObj.getParent().getParent()) != null) {
                    ConfigDescription cd = configDescriptions.get(rowObj.getParent().getParent())
                            .getChild(rowObj.config.getKey());
                    // Only the value and previous-value columns are masked when the key's
                    // description sets the masking flag; the name column always uses the normal
                    // renderer.
                    if (cd != null && cd.isObfuscate() && (actualColIndex == 1 || actualColIndex == 2)) {
                        return ConfigUIUtil.getPasswordRenderer(cd);
                    }
                }
                return super.getCellRenderer(row, column);
            }
        };

        // The filter wraps the tree model taken before setModel, and the table then displays the
        // filter's output, so typing in the field narrows the rows shown.
        filterField = new CustomTableFilterField(table.getModel());
        filterField.setHintText("Type here to filter properties");
        filterField.setObjectConverterManagerEnabled(true);
        table.setModel(filterField.getDisplayTableModel());
        table.setSortable(true);
        // Sorting by the name column orders rows by display name when one is set, otherwise by the
        // raw name.
        table.sortColumn(0);
        table.setShowTreeLines(true);
        table.setSelectRowWhenToggling(false);
        table.expandFirstLevel();
        TableSearchable searchable = new TableSearchable(table);
        // Type-to-search on the table matches against column 0, the name column.
        searchable.setMainIndex(0);
    }

    /**
     * Written by each call to addConfigChildrenExpandableRows and read only within that same call.
     */
    private ConfigDescription configDescription;
    /**
     * Keyed by config row, so the renderer finds each leaf's description through that leaf's
     * grandparent; filled only during createConfigExpandableRows.
     */
    private final Map<ConfigExpandableRow, ConfigDescription> configDescriptions = new HashMap<>();

    /*
     * the changes of each config are grouped under 'Additions', 'Removals' and 'Modifications' rows beneath its
     * config node
     */
    private void addConfigChildrenExpandableRows(ConfigExpandableRow row, Config config) {

        // A group row is added only when its map is non-empty, so a config without changes ends up
        // as a childless row.
        ConfigChangeInfo changeInfo = ConfigHelper.getConfigChangeInfo(config);
        // Each call overwrites this field, so once the loop in createConfigExpandableRows ends it
        // holds the description of the last config iterated. The cell renderer looks up each leaf
        // key against the description stored for its own config row.
        configDescription = changeInfo.getConfigDescription();
        // This entry is what the renderer later looks up, via a leaf's grandparent, to decide
        // masking.
        configDescriptions.put(row, configDescription);

        Map<String, Config> addedConfigs = changeInfo.getAddedConfigs();
        Map<String, Config> removedConfigs = changeInfo.getRemovedConfigs();
        Map<Config, Config> modifiedConfigs = changeInfo.getModifiedConfigs();

        // if there are any addition, create dummy row ('Additions') and attach all addition instances to the 'Addition'
        // row child
        if (!addedConfigs.isEmpty()) {
            ConfigExpandableRow addedConfigsRoot = new ConfigExpandableRow("Additions");
            for (Map.Entry<String, Config> entry : addedConfigs.entrySet()) {
                String displayName = null;
                if (configDescription != null) {
                    // A display name is used only when the description has a child for this key;
                    // otherwise it stays null and getValueAt falls back to the key.
                    ConfigDescription childCd = configDescription.getChild(entry.getKey());
                    if (childCd != null) {
                        displayName = ConfigNodeUtil.getDisplayName(childCd);
                    }
                }
                // Addition rows carry only the added Config, so the previous-value column stays
                // empty.
                ConfigExpandableRow configRow = new ConfigExpandableRow(entry.getKey(), entry.getValue());
                configRow.setDisplayName(displayName);

                addedConfigsRoot.addChild(configRow);
            }
            row.addChild(addedConfigsRoot);
        }

        // if there are any removal, create dummy row ('Removals') and attach all removal instance to the 'Removal' row
        // child
        if (!removedConfigs.isEmpty()) {
            ConfigExpandableRow removedConfigsRoot = new ConfigExpandableRow("Removals");
            for (Map.Entry<String, Config> entry : removedConfigs.entrySet()) {

                String displayName = null;
                if (configDescription != null) {
                    ConfigDescription childCd = configDescription.getChild(entry.getKey());
                    if (childCd != null) {
                        displayName = ConfigNodeUtil.getDisplayName(childCd);
                    }
                }
                // Removal rows carry the removed Config in the value column; the previous-value
                // column stays empty.
                ConfigExpandableRow configRow = new ConfigExpandableRow(entry.getKey(), entry.getValue());
                configRow.setDisplayName(displayName);

                removedConfigsRoot.addChild(configRow);
            }
            row.addChild(removedConfigsRoot);
        }

        // if there are any modification, create dummy row ('Modifications') and attach all modification changes to the
        // 'Modification' row child
        if (!modifiedConfigs.isEmpty()) {
            ConfigExpandableRow modifiedConfigsRoot = new ConfigExpandableRow("Modifications");
            for (Map.Entry<Config, Config> entry : modifiedConfigs.entrySet()) {

                String displayName = null;
                if (configDescription != null) {
                    // In the modifications map the key is the earlier Config and the value is the
                    // current one, so the lookup uses the key's config key.
                    ConfigDescription childCd = configDescription.getChild(entry.getKey().getKey());
                    if (childCd != null) {
                        displayName = ConfigNodeUtil.getDisplayName(childCd);
                    }
                }

                Config dbConfig = entry.getKey();
                // The row holds the current Config for column 1 and the earlier one as dbConfig
                // for column 2, e.g. a key changed from 10 to 20 shows 20 then 10.
                ConfigExpandableRow configRow = new ConfigExpandableRow(dbConfig.getKey(), entry.getValue(), dbConfig);
                configRow.setDisplayName(displayName);
                modifiedConfigsRoot.addChild(configRow);
            }
            row.addChild(modifiedConfigsRoot);
        }
    }

    private Component getExpandCollapseButtonPanel() {
        JButton collapseButton = new JButton(IconsFactory.getImageIcon(ConfigUIUtil.class,
                ConfigConstants.ICON_NAME.COLLAPSE_ALL.toString()));
        ButtonUtil.makeThin(collapseButton);
        JButton expandButton = new JButton(IconsFactory.getImageIcon(ConfigUIUtil.class,
                ConfigConstants.ICON_NAME.EXPAND_ALL.toString()));
        ButtonUtil.makeThin(expandButton);
        collapseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With nothing selected, the button collapses the whole tree; otherwise it
                // collapses only the selected rows.
                int[] selectedRows = table.getSelectedRows();
                if (selectedRows == null || selectedRows.length == 0) {
                    table.collapseAll();
                    return;
                }
                // Walking from the highest selected index down keeps the lower indexes valid,
                // since collapsing a row removes the rows shown beneath it.
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                    table.expandRow(selectedRows[i], false);
                }
            }
        });
        // add listener for expand button
        expandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selectedRows = table.getSelectedRows();
                if (selectedRows == null || selectedRows.length == 0) {
                    table.expandAll();
                    return;
                }
                // Reverse order again: expanding a row inserts rows below it, which would shift
                // any later selected index if processed first.
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                    table.expandRow(selectedRows[i], true);
                }
            }
        });

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        // Expand sits left of collapse, each at its natural size, since fill is NONE and weights
        // are zero.
        buttonPanel.add(expandButton, constraints);
        constraints.gridx = 1;
        buttonPanel.add(collapseButton, constraints);

        return buttonPanel;
    }

    private Component getExportCSVButton() {
        JButton exportButton = new JButton(IconsFactory.getImageIcon(ConfigUIUtil.class,
                ConfigConstants.ICON_NAME.EXPORT_CONFIG.toString()));
        ButtonUtil.makeThin(exportButton);
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    exportChangeInfoToCSV();
                } catch (Exception exception) {
                    // Failures from the export show only the message of the exception thrown, as a
                    // dialog over the table's window.
                    UIUtils.showError(exception.getMessage(), SwingUtilities.getWindowAncestor(table));
                }
            }
        });
        if (!addExportToCSVButton) {
            // The button is still created and added, only hidden, so the filter field keeps its
            // grid position either way.
            exportButton.setVisible(false);
        }
        return exportButton;
    }

    private void exportChangeInfoToCSV() throws Exception {
        String exportFileName = getExportFileName();
        // getExportFileName returns null when the dialog is closed without approval, and then
        // nothing is written.
        if (exportFileName == null) {
            /*
             * The user pressed the cancel button
             */
            return;
        }
        try {
            RecordFormatter recordFormatter = getChangeInfoRecordFormatter();
            Set<Map> rowObjects = getChangeInfoRowObjects();
            // Writes one record per map in rowObjects using the five-field formatter.
            Util.writeFile(exportFileName, rowObjects, recordFormatter, "", "");
            UIUtils.showMessage("Export completed successfully to " + exportFileName,
                    SwingUtilities.getWindowAncestor(table));
        } catch (Exception e) {
            Log.logException(5, e);
            // Any failure during formatting, writing or the success message is logged and replaced
            // by this generic message, which the button listener displays.
            throw new Exception("Could not export Changes to CSV, please check logs for more details.");
        }
    }

    private Set<Map> getChangeInfoRowObjects() {

        // Records are held in a HashSet, so file order follows hash order rather than tree order,
        // and records equal in every field appear once.
        Set<Map> rowObjects = new HashSet<>();

        for (Config config : configs) {
            // Change info is fetched again here rather than read from the tree rows, so the export
            // reflects what ConfigHelper returns at export time.
            ConfigChangeInfo changeInfo = ConfigHelper.getConfigChangeInfo(config);
            Map<String, Config> addedConfigs = changeInfo.getAddedConfigs();
            Map<String, Config> removedConfigs = changeInfo.getRemovedConfigs();
            Map<Config, Config> modifiedConfigs = changeInfo.getModifiedConfigs();

            // one CSV record per added config
            if (!addedConfigs.isEmpty()) {
                for (Map.Entry<String, Config> entry : addedConfigs.entrySet()) {
                    Map rowObject = new HashMap();
                    rowObject.put(ID, config.getId());
                    rowObject.put(OPERATION, "Additions");
                    rowObject.put(KEY, entry.getKey());
                    // Addition and removal records have no PREVIOUS_VALUE entry; only
                    // modifications set that key.
                    rowObject.put(VALUE, entry.getValue().getValue());
                    rowObjects.add(rowObject);
                }
            }

            // one CSV record per removed config
            if (!removedConfigs.isEmpty()) {
                for (Map.Entry<String, Config> entry : removedConfigs.entrySet()) {
                    Map rowObject = new HashMap();
                    rowObject.put(ID, config.getId());
                    rowObject.put(OPERATION, "Removals");
                    rowObject.put(KEY, entry.getKey());
                    rowObject.put(VALUE, entry.getValue().getValue());
                    rowObjects.add(rowObject);
                }
            }

            // one CSV record per modified config, with its previous value
            if (!modifiedConfigs.isEmpty()) {
                for (Map.Entry<Config, Config> entry : modifiedConfigs.entrySet()) {
                    Map rowObject = new HashMap();
                    rowObject.put(ID, config.getId());
                    rowObject.put(OPERATION, "Modifications");
                    rowObject.put(KEY, entry.getKey().getKey());
                    rowObject.put(VALUE, entry.getValue().getValue());
                    // As in the tree, the map key is the earlier Config, so its value becomes the
                    // previous value and the map value's becomes the current one.
                    rowObject.put(PREVIOUS_VALUE, entry.getKey().getValue());
                    rowObjects.add(rowObject);
                }
            }
        }

        return rowObjects;
    }

    private RecordFormatter getChangeInfoRecordFormatter() {
        List<FieldFormatter> formatters = new LinkedList<>();
        // Each field reads its value from the record map by property name; ID, OPERATION and KEY
        // are typed String, the two value fields Object.
        PropertyFormatter propertyFormatter = new PropertyFormatter(new Util.MapProperty(ID, String.class),
                2, new StringFormatter());
        formatters.add(new FieldFormatter(ID, propertyFormatter));

        PropertyFormatter operationPropertyFormatter = new PropertyFormatter(new Util.MapProperty(OPERATION,
                String.class), 2, new StringFormatter());
        formatters.add(new FieldFormatter(OPERATION, operationPropertyFormatter));

        PropertyFormatter keyPropertyFormatter = new PropertyFormatter(new Util.MapProperty(KEY, String.class),
                2, new StringFormatter());
        formatters.add(new FieldFormatter(KEY, keyPropertyFormatter));

        PropertyFormatter valuePropertyFormatter = new PropertyFormatter(new Util.MapProperty(VALUE, Object.class),
                2, new StringFormatter());
        formatters.add(new FieldFormatter(VALUE, valuePropertyFormatter));

        PropertyFormatter previousValuePropertyFormatter = new PropertyFormatter(new Util.MapProperty(PREVIOUS_VALUE,
                Object.class), 2, new StringFormatter());
        formatters.add(new FieldFormatter(PREVIOUS_VALUE, previousValuePropertyFormatter));

        // Fields are joined with commas and records end with a newline, in the order ID,
        // operation, key, value, previous value.
        return new RecordFormatter(formatters.toArray(new FieldFormatter[formatters.size()]), ",", "\n");
    }

    private String getExportFileName() {
        File exportFile = null;
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File file) {
                // Directories stay visible so the user can move through folders while only .csv
                // files are listed.
                return file.getName().toLowerCase().endsWith(".csv") || file.isDirectory();
            }

            public String getDescription() {
                return "CSV file (*.csv)";
            }
        });
        int approval = fileChooser.showSaveDialog(SwingUtilities.getWindowAncestor(table));
        if (approval == JFileChooser.APPROVE_OPTION) {
            exportFile = fileChooser.getSelectedFile();
            String name = exportFile.getName();
            // The check ignores case, so "report.CSV" is kept, while "changes" becomes
            // "changes.csv" in the same folder.
            if (!name.toLowerCase().endsWith(".csv")) {
                name += ".csv";
                exportFile = new File(exportFile.getParent(), name);
            }
        }
        // Returns the absolute path, or null when the dialog was cancelled or closed.
        return exportFile != null ? exportFile.getAbsolutePath() : null;
    }

    // Inner class to create tree table row
    class ConfigExpandableRow extends AbstractExpandableRow {
        /**
         * The Config whose value appears in column 1; null for the ROOT and group rows.
         */
        private Config config;
        /**
         * Shown in column 0 unless displayName is set; holds the config id, a group title or a
         * config key.
         */
        private String name;
        private String displayName;
        /**
         * Set only for modification rows, holding the earlier Config whose value fills column 2.
         */
        private Config dbConfig;

        /**
         * Returned by getChildren for the table to walk the tree.
         */
        private List<?> children;

        public ConfigExpandableRow(String name) {
            this(name, null, null);
        }

        public ConfigExpandableRow(String name, Config config) {
            this(name, config, null);
        }

        public ConfigExpandableRow(String name, Config config, Config dbConfig) {
            this.name = name;
            this.config = config;
            this.dbConfig = dbConfig;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public List<?> getChildren() {
            return children;
        }

        public void setChildren(List<?> children) {
            this.children = children;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            // Column 0 prefers the display name from the config description and falls back to the
            // raw name, e.g. a key without a described child shows the key itself.
            if (columnIndex == 0) {
                if (displayName != null) {
                    return displayName;
                }
                return name;
            } else if (columnIndex == 1) {
                return config != null ? config.getValue() : null;
            } else if (columnIndex == 2) {
                return dbConfig != null ? dbConfig.getValue() : null;
            }
            // Indexes beyond the model's three columns yield null.
            return null;
        }
    }
}
