/*
 * Builds a JIDE property table of the config entries that the given config does not yet override,
 * each row with a button to override it. The constructor first loads the user's effective config,
 * then collects the rows and finally builds the table model, table and pane, so `effectiveConfig`
 * must be set before any row reads its value. Rows have no stored value of their own; they read
 * and write the child of `effectiveConfig` with the same key. The override button's renderer and
 * editor are registered under a named editor context. A click copies that child into `config`,
 * removes the row and fires a local save event.
 */
package com.aldavio.configuration.ui;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.table.renderer.ButtonRenderer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.apache.commons.collections.CollectionUtils;

/*
 * Displays the unoverridden properties of a config.
 */

public class UnoverriddenPropertiesPropertyPane {
    private Config config;
    private Config effectiveConfig;
    private ConfigDescription configDescription;
    private List<ConfigDescription> overriddenConfigDscList; 
    private PropertyTable propertyTable;
    private PropertyTableModel<GlobalConfigProperty> model;
    private PropertyPane propertyPane;
    private Set<GlobalConfigProperty> propertyList;
    private boolean hasPropertiesToOverride = true;
    private static final String UNOVERRIDDENCONTEXT="unOverriddenContext";
    private EditorContext editorContext = new EditorContext(UNOVERRIDDENCONTEXT);

    public UnoverriddenPropertiesPropertyPane(Config config, ConfigDescription configDescription, List<ConfigDescription> configDscList) throws Exception {
        assert config != null;
        assert configDescription != null;

        this.config = config;
        this.configDescription = configDescription;
        this.overriddenConfigDscList = configDscList;
        init();
        setUpGUI();
    }

    private void init() throws Exception {
        // The renderer and editor are registered for `JButton` cells under `editorContext`, which
        // the model returns only for column 2, so other tables keep their default button handling.
        CellRendererManager.registerRenderer(JButton.class, new ButtonRenderer(), editorContext);

        CellEditorManager.registerEditor(JButton.class, new CellEditorFactory() {
            public CellEditor create() {
                return new OverrideButtonEditor();
            }
        }, editorContext);
        // Multi-instance user or group configs need the instance name to pick the right effective
        // config; other configs are loaded by user name and description key alone.
        if (GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(config)) {
            effectiveConfig = ConfigManagerFactory.getInstance().getConfigManager().loadEffectiveConfig(ConfigHelper.getUserName(config.getId()), 
                    configDescription.getKey() , GlobalPropertiesManager.getInstanceName(config.getId()));
        } else {
            effectiveConfig = ConfigManagerFactory.getInstance().getConfigManager().loadEffectiveConfig(ConfigHelper.getUserName(config
                    .getId()), configDescription.getKey());
        }
        // `disjunction` is the symmetric difference, so it is empty only when the permissioned
        // leaf descriptions and the overridden list hold the same elements with the same counts;
        // then nothing is left to override. User-defined entries are not counted here.
        if (CollectionUtils.disjunction(ConfigPermissionManager.getPermissionedLeafConfigDescriptions(configDescription), overriddenConfigDscList)
                .isEmpty()) {
            hasPropertiesToOverride = false;
        }
        initializeProperties();
    }

    private void initializeProperties() {
        propertyList = new LinkedHashSet<GlobalConfigProperty>();
        // Work on a copy so that removing matched children below leaves `effectiveConfig` intact
        // for the rows, which read their values from it.
        Config effectiveCopy = effectiveConfig.copy();
        // Add new properties
        for (ConfigDescription cd : ConfigPermissionManager.getPermissionedLeafConfigDescriptions(configDescription)) {
            if (!overriddenConfigDscList.contains(cd)) {
                // Descriptions with no child in the effective config are skipped, because the row
                // would have no value to read or override.
                if (effectiveConfig.getChild(cd.getKey()) != null) {
                    GlobalConfigProperty property = new GlobalConfigProperty(cd.getKey(), ConfigNodeUtil.getConfigNodeProperty(cd, ConfigConstants.CONFIGNODE_PROPERTIES.DESCRIPTION),
                    		(Class<?>) cd.getType(), ConfigNodeUtil.getConfigNodeCategoryProperty(cd, cd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME));
                    property.setDisplayName(ConfigNodeUtil.getDisplayName(cd));
                    propertyList.add(property);
                    // Removing the matched key means the second loop sees only children that no
                    // permissioned description covers.
                    effectiveCopy.removeChild(cd.getKey());
                }
            }
        }
        // Add user defined properties
        for (Config child : effectiveCopy.getChildren()) {
            // added only if not in base config
            if (config.getChild(child.getKey()) == null && child.isUserDefined()) {
                // User-defined entries have no description, so they get a fixed description and
                // category of "UDF" and a `String` type.
                GlobalConfigProperty property = new GlobalConfigProperty(child.getKey(), "UDF", String.class, "UDF");
                propertyList.add(property);
            }
        }
    }

    private void setUpGUI() {
        createTableModel();
        propertyTable = new PropertyTable(model);
        // The button editor registered under the shared context may come from another pane, so
        // it finds the pane owning its table through this client property.
        propertyTable.putClientProperty(UnoverriddenPropertiesPropertyPane.class, this);
        propertyTable.setPreferredScrollableViewportSize(new Dimension(400, 600));
        propertyTable.expandFirstLevel();
        propertyTable.setRowAutoResizes(true);
        propertyTable.setColumnAutoResizable(true);
        propertyPane = new PropertyPane(propertyTable);
        propertyPane.setShowDescription(false);
    }

    private void createTableModel() {
        // The model is built from a list copy of the set, keeping its insertion order: described
        // properties first, then user-defined ones.
        model = new PropertyTableModel<GlobalConfigProperty>(new ArrayList<GlobalConfigProperty>(propertyList)) {
            private static final long serialVersionUID = 1L;

            @Override
            public int getColumnCount() {
                return 3; // Name, Value and Override
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Columns 0 and 1 are left to the base model; every column from index 2 up reports
                // `JButton`.
                if (columnIndex <= 1) {
                    return super.getColumnClass(columnIndex);
                } else {
                    return JButton.class;
                }

            }

            @Override
            public String getColumnName(int column) {
                if (column <= 1) {
                    return super.getColumnName(column);
                } else {
                    return "Override";
                }
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                // Writes to the first two columns go to the base model. A write to the button
                // column reaches only a `ConfigDescriptionPropertyPane.ConfigProperty` row, and
                // any other row ignores it.
                if (columnIndex <= 1) {
                    super.setValueAt(aValue, rowIndex, columnIndex);
                } else {
                    Property property = getPropertyAt(rowIndex);
                    if (property instanceof ConfigDescriptionPropertyPane.ConfigProperty) {
                        property.setValueAt(null, columnIndex);
                    }
                }
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                if (columnIndex <= 1) {
                    return super.getValueAt(rowIndex, columnIndex);
                } else {
                    // A fresh button is built on each call. The editor receives it as its value
                    // and adds its listener to that new instance each time editing starts. Rows of
                    // any other property type show an empty string.
                    Property property = getPropertyAt(rowIndex);
                    if (property instanceof GlobalConfigProperty) {
                    	JideButton button = new JideButton(IconsFactory.getImageIcon(ConfigUIUtil.class,ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString()));
                        button.setButtonStyle(JideButton.TOOLBAR_STYLE);
                        button.setPreferredSize(new Dimension(12, 5));
                        button.setMaximumSize(new Dimension(12, 5));
                        button.setEnabled(true);
                        return button;
                    }
                    return "";
                }
            }

            @Override
            public Class<?> getCellClassAt(int row, int column) {
                if (column <= 1) {
                    return super.getCellClassAt(row, column);
                } else {
                    return JButton.class;
                }
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Only the button column of a `GlobalConfigProperty` row is editable, so names and
                // values cannot be changed from this pane.
                if (columnIndex > 1 && getPropertyAt(rowIndex) instanceof GlobalConfigProperty) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public EditorContext getEditorContextAt(int row, int column) {
                // Returning the named context for column 2 makes the cell managers pick the button
                // renderer and editor registered in `init`.
                if (column == 2) {
                    return editorContext;
                }
                return super.getEditorContextAt(row, column);
            }
        };
    }

    public JComponent getPropertyPaneComponent() {
        return propertyPane;
    }

    public boolean hasPropertiesToOverride() {
        return hasPropertiesToOverride;
    }

    /**
     * A property whose value lives in `effectiveConfig` under the property's name instead of in
     * the property itself, so the table always shows the current effective value.
     */
    class GlobalConfigProperty extends Property {
        private static final long serialVersionUID = 1L;
        
        public GlobalConfigProperty(String name) {
            super(name);
        }

        public GlobalConfigProperty(String name, String description) {
            super(name, description);
        }

        public GlobalConfigProperty(String name, String description, Class<?> type) {
            super(name, description, type);
        }

        public GlobalConfigProperty(String name, String description, Class<?> type, String category) {
            super(name, description, type, category);
        }

        public GlobalConfigProperty(String name, String description, Class<?> type, String category, ConverterContext context) {
            super(name, description, type, category, context);
        }

        @Override
        public void setValue(Object value) {
            Object old = getValue();
            // `JideSwingUtilities.equals` handles nulls, so setting the same value again,
            // including null over null, neither writes nor fires a change event.
            if (!JideSwingUtilities.equals(old, value)) {
                // The rows are built only from keys present in `effectiveConfig`, so this lookup
                // finds a child unless the key is removed later.
                effectiveConfig.getChild(getName()).setValue(value);
                firePropertyChange(PROPERTY_VALUE, old, value);
            }
        }

        @Override
        public Object getValue() {
            Object value = null;
            Config child = effectiveConfig.getChild(getName());
            // Returns null when the key is absent instead of failing; `hasValue` reports the same
            // check.
            if (child != null) {
                value = child.getValue();
            } 
            return value;
        }

        public boolean hasValue() {
            return effectiveConfig.getChild(getName()) != null;
        }
    }

    /**
     * Cell editor for the override column. It reuses the button from the cell value and attaches
     * the action that moves the property from this table into the overridden config.
     */
    public class OverrideButtonEditor extends AbstractCellEditor implements TableCellEditor {
        private static final long serialVersionUID = 1L;
        JideButton button;

        public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column) {
            button = (JideButton) value;
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Editing stops before the dialog opens, so the editor is taken off the table
                    // whatever the user answers.
                    fireEditingStopped();
                    int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(table), "Do you want to override this property?", "Override property", JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        // The pane that owns this table is found through the client property set
                        // in `setUpGUI`, not through the enclosing instance, because the editor
                        // may belong to another pane's context.
                        UnoverriddenPropertiesPropertyPane owner = (UnoverriddenPropertiesPropertyPane) ((JComponent) table).getClientProperty(UnoverriddenPropertiesPropertyPane.class);
                        // The view row is mapped through any wrapping models, such as sorting or
                        // filtering, to the index in the owning pane's base model before the
                        // property is looked up.
                        int actualRowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, owner.model);
                        Property property = ((PropertyTable) table).getPropertyTableModel().getPropertyAt(actualRowIndex);
                        Config childConfig = owner.effectiveConfig.getChild(property.getName());
                        // Removing the property from the original list and refreshing drops its
                        // row, so the same entry cannot be overridden twice.
                        owner.propertyTable.getPropertyTableModel().getOriginalProperties().remove(property);
                        owner.propertyTable.getPropertyTableModel().refresh();
                        // A copy is added, so the overriding child in `config` does not share its
                        // node with `effectiveConfig`.
                        owner.config.addChild(childConfig.copy());
                        SaveConfigEvent evnt = new SaveConfigEvent(owner.config.getId(), owner.config);
                        evnt.setLocalEvent(true); // Don't propagate to other instances
                        ConfigEventController.getInstance().notifyConfigSaved(evnt);
                    }
                }
            });
            return button;
        }

        /**
         * Returns the same button as the cell value, so a stop-editing write to column 2 receives
         * that button.
         */
        public Object getCellEditorValue() {
            return button;
        }

        @Override
        public boolean stopCellEditing() {
            return super.stopCellEditing();
        }

        @Override
        protected void fireEditingStopped() {
            super.fireEditingStopped();
        }

    }
}
