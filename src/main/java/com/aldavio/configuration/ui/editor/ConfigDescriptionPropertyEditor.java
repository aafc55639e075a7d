/*
 * Builds and maintains a JIDE property table that edits the child values of one Config against the
 * permitted leaf descriptions of its ConfigDescription, with optional panes for client-specific
 * properties and for properties not yet overridden. Construction and updatePropertyEditor run the
 * same pipeline: registerRenderersAndEditors fills propertyMap, createPropertiesList picks the
 * visible subset, a table model is built over it and wrapped by a filter field, and set then
 * applies the session user's permissions. ConfigProperty reads and writes straight into the
 * children of whatever config the editor currently holds, so rows follow a config swap without
 * being rebuilt. Value changes flow through onConfigChange and configureDependencies to refresh
 * linked editors and to enable or disable dependent rows. Static fields keep divider positions and
 * toolbar choices shared by every instance.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.combobox.ListComboBox;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.PasswordCellRenderer;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableCellRenderer;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.PropertyTableSearchable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.Permissions.PERMISSION;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigConstants.CONFIGNODE_PROPERTIES;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.designer.data.Field;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.reference.ConfigLinkDependencyManager;
import com.aldavio.configuration.ui.ConfigDescriptionDefaultValuesGUI;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.ConfigEventController.ConfigUIListener;
import com.aldavio.configuration.ui.ConfigEventController.ConfigUIListenerAdapter;
import com.aldavio.configuration.ui.DeleteMultiplePropertyGUI;
import com.aldavio.configuration.ui.UdfPropertyPane;
import com.aldavio.configuration.ui.UnoverriddenPropertiesPropertyPane;
import com.aldavio.configuration.ui.action.ConfigActionUtils;
import com.aldavio.configuration.ui.common.ComboBoxStatusBar;
import com.aldavio.configuration.ui.common.IStatusBar;
import com.aldavio.configuration.ui.common.IStatusBar.StatusBarType;
import com.aldavio.configuration.ui.common.MultiLineStatusBar;
import com.aldavio.configuration.ui.table.CustomPropertyPane;
import com.aldavio.configuration.ui.table.CustomTableFilterField;
import com.aldavio.configuration.ui.table.editor.CustomCellEditorCustomizer;
import com.aldavio.configuration.ui.table.editor.OperationListenerEditor;
import com.aldavio.configuration.ui.table.renderer.ConfigChangeRenderer;
import com.aldavio.configuration.ui.table.renderer.ConfigDecimalFormatRenderer;
import com.aldavio.configuration.ui.table.renderer.ConfigErrorRenderer;
import com.aldavio.configuration.ui.table.renderer.CustomListComboCellRenderer;
import com.aldavio.configuration.ui.table.renderer.CustomPasswordCellRenderer;
import com.aldavio.configuration.ui.table.renderer.PropertiesColorRenderer;
import com.aldavio.configuration.ui.table.renderer.PropertyTableMarginRenderer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.configuration.util.ValueProviderHelper;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StringUtils;
import com.aldavio.library.util.Util;
import com.aldavio.themes.ThemeFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.collections.functors.InstanceofPredicate;

/**
 * This class manages all the Properties Configured in the Config Description
 * 
 */
public class ConfigDescriptionPropertyEditor extends AbstractConfigEditor {

	private static final long serialVersionUID = 1L;

	private ConfigDescription configDescription;

	private Config config;

	/**
	 * Forced to false by init whenever batch update is on; when true, setupEditorPanel places the
	 * client-specific pane below the standard fields.
	 */
	private boolean supportUDFs;

	/**
	 * Every registered property keyed by its description key, in registration order.
	 * addToPropertyMap rejects a key that is already present, so this map must be emptied before
	 * properties are registered again.
	 */
	private Map<String, ConfigProperty> propertyMap = new LinkedHashMap<String, ConfigProperty>();

    private JPanel standardFieldsPanel;

	private JPanel editorPanel;

    /**
     * Loaded once through ConfigDescriptionEditor's resources and shared by the toolbar buttons of
     * every instance.
     */
    private static ImageIcon errorIcon = IconsFactory.getImageIcon(ConfigDescriptionEditor.class,
			ConfigConstants.ICON_NAME.ERROR.toString());

	private static ImageIcon defaultValuesIcon = IconsFactory.getImageIcon(ConfigDescriptionEditor.class,
			ConfigConstants.ICON_NAME.DEFAULT_VALUES.toString());

    private static ImageIcon unOverridePropertyIcon = IconsFactory.getImageIcon(ConfigDescriptionEditor.class,
			ConfigConstants.ICON_NAME.DELETE_OPTION.toString());

	private boolean supportBatchUpdate;

	/**
	 * Keys whose batch-update checkbox is ticked, kept up to date by the change listener built in
	 * getCheckBox.
	 */
	private Set<String> batchUpdateEditorList = new HashSet<String>();

    private Map<String, JCheckBox> batchUpdateCheckBoxMap = new HashMap<String, JCheckBox>();

	/**
	 * Leaf descriptions the session user may see, reloaded by each registerRenderersAndEditors
	 * call; the properties list, the dependency set and key lookups in
	 * getPermissionedLeafConfigDescription all read it.
	 */
	private List<ConfigDescription> configDscList;

	private PropertyTable pTable;

	private PropertyPane pPane;

    private JButton errorBtn = new JButton(errorIcon);

    private JButton defaultValuesBtn = new JButton(defaultValuesIcon);

    private JButton onOverridePropertiesBtn = new JButton(unOverridePropertyIcon);

	/**
	 * The unfiltered model. pTable shows the filter field's display model, so any row or column
	 * index taken from pTable must be converted with TableModelWrapperUtils before it is used
	 * here.
	 */
	private PropertyTableModel<Property> tableModel;

	private UnoverriddenPropertiesPropertyPane unoverriddenPropertiesPropertyPane;

	/**
	 * Set only in the overridden view by createPropertiesList and handed to the
	 * unoverridden-properties pane.
	 */
	private List<ConfigDescription> overriddenConfigDscList;

	/**
	 * The properties actually placed in the table, a subset of propertyMap values chosen by
	 * createPropertiesList, kept in insertion order.
	 */
	private Set<ConfigProperty> propertiesList;

	/**
	 * Computed by initOverriddenConfig; when true the toolbar gets the un-override button,
	 * right-clicks offer Un-Override, the two-column model is used and the effective-view pane may
	 * be shown.
	 */
	private boolean isOverriddenConfig;

	/**
	 * Model column index compared against in getToolTipText; column 1 is the value column.
	 */
	private static final int COLUMN_PROPERTY_NAME = 0;

    private static final String OVERRIDDENCONTEXT = "overriddenContext";

	/**
	 * Shared by all instances so a newly built editor reopens with the last divider position the
	 * user chose; 0 means the divider was never moved and the split pane keeps its default.
	 */
	private static int SPLIT_PANE_LOCATION = 0;

	private static int UDF_SPLIT_PANE_LOCATION = 0;

	/**
	 * Written by the toolbar listener in setupGUI and reapplied to each new pane, so sort order
	 * and description visibility carry over between editors.
	 */
	private static int PROPERTY_PANE_TOOL_BAR_SELECTION = 0;

	private static boolean isShowDescription = true;

	/**
	 * Row backgrounds for required and optional properties handed to every
	 * PropertiesColorRenderer; retrieveGlobalConfigColorProperties may replace these theme
	 * defaults before the table is built.
	 */
	private Color optionalPropertyBackGroundColor = com.aldavio.themes.ThemeFactory.getThemeManager()
			.getOptionalConfigdescriptionBackgroundColor();

	private Color requiredPropertyBackGroundColor = com.aldavio.themes.ThemeFactory.getThemeManager()
			.getMandatoryConfigdescriptionBackgroundColor();

	/**
	 * Descriptions that declare dependencies; configureDependencies walks this set after every
	 * value change.
	 */
	private Set<ConfigDescription> dependentConfigDescriptions;

	/**
	 * Created once at field initialisation so addListeners can remove and re-add the same
	 * instances without registering duplicates.
	 */
	private ConfigUIListener configListener = createConfigUIListener();

	private PropertyChangeListener propertyChangeListener = createPropertyChangeListener();

	private ConfigNode configNode;

	/**
	 * One InlineEditorRenderer per inline property key, created lazily by getCellEditor or by
	 * PropertyKeyIconRenderer and reused so each inline row keeps its editor and renderer panels.
	 */
	private Map<String, InlineEditorRenderer> propKeyToEditorRenderer = new LinkedHashMap<String, InlineEditorRenderer>();

	private static final int TOOLTIP_LINE_LENGTH = 80;

    private boolean supportDeletions = false;

	private ValidationErrorButtonActionListener errBtnActionListener;

	private DefaultValuesGUIActionListener defValuesActionListener;

	private UnOverridePropertyActionListener unOverridePropertyActionListener;

	private QuickTableFilterField filterField;

	private UdfPropertyPane udfPropertyPane;

	private PropertyKeyIconRenderer propKeyIconRenderer = new PropertyKeyIconRenderer();

	/**
	 * Cached composite renderer per property key; updateRenderers refills it for non-inline rows,
	 * while inline rows are added on their first render.
	 */
	private Map<String, TableCellRenderer> propKeyToActualRendererMap = new HashMap<String, TableCellRenderer>();

	public ConfigDescriptionPropertyEditor(ConfigDescription configDescription, Config config) {
		this(configDescription, config, false);
	}

	public ConfigDescriptionPropertyEditor(ConfigDescription configDescription, Config config, boolean supportBatchUpdate) {
        // Deletions default to true only for global or multi-instance global descriptions; a null
        // description yields false here, and the next constructor then rejects it through
        // Util.assertNotNull.
        this(configDescription, config, supportBatchUpdate, configDescription != null ? configDescription.isGlobal()
                || configDescription.isMultiInstanceGlobal() : false);
	}

	public ConfigDescriptionPropertyEditor(ConfigDescription configDescription, Config config, boolean supportBatchUpdate,
			boolean supportDeletions) {
		Util.assertNotNull(configDescription);
		this.configDescription = configDescription;
		this.config = config;
		this.supportUDFs = configDescription.isSupportUDFs();
		this.supportBatchUpdate = supportBatchUpdate;
		// Null when the designer has no layout for this key; registerRenderersAndEditors then
		// builds properties straight from the leaf description list.
		this.configNode = DesignController.getInstance().getConfigNode(configDescription.getKey());
		this.supportDeletions = supportDeletions;
		// Must precede init, because the panel layout and the property list both depend on whether
		// this is an overridden view.
		initOverriddenConfig();
        if (configDescription.isGlobal() && configDescription.isGlobal()) {
			retrieveGlobalConfigColorProperties();
        }

		init(null);

		// Values and permissions are applied only after the table exists, since set walks
		// propertiesList built during init.
		if (config != null)
			set(config);
	}

	/**
	 * Initialize the Editors based on types in Config Description
	 */
	@Override
	public void init(Object obj) {
		// Batch update and client-specific fields exclude each other: batch mode always suppresses
		// the UDF pane.
		if (supportBatchUpdate)
			supportUDFs = false;

		// Any failure, including the exception addToPropertyMap throws for a duplicate key, is
		// only logged here, leaving the editor partly built.
		try {
			setupGUI();
			addListeners();
		} catch (Exception e) {
			Log.error("ConfigDescriptionPropertyEditor", "init", e.getMessage(), e);
		}
	}

	/**
	 * Setup the GUI in the Config Designer Panel
	 */
    public void setupGUI() throws Exception {
        unOverridePropertyActionListener = new UnOverridePropertyActionListener();
        editorPanel = new JPanel();
        editorPanel.setLayout(new BorderLayout());

        // Order matters: registration fills propertyMap and configDscList, which
        // createPropertiesList, createTable and getDependentConfigDescriptions all read;
        // registerDependenciesListener then needs the tableModel created inside createTable.
        registerRenderersAndEditors();

        createPropertiesList();
        pTable = createTable();
        pPane = new PropertyPane(pTable);
        dependentConfigDescriptions = getDependentConfigDescriptions();
		registerDependenciesListener();
		// The filter wraps the original model and its display model replaces pTable's model, so
		// from here on view rows no longer equal tableModel rows.
		filterField = new CustomTableFilterField(pTable.getModel());
		filterField.setHintText("Type here to filter properties");
		filterField.setObjectConverterManagerEnabled(true);
        pTable.setModel(filterField.getDisplayTableModel());
        pTable.setMarginRenderer(new PropertyTableMarginRenderer());
        final JPanel filterPanel = new JPanel(new BorderLayout());

		filterPanel.add(JideSwingUtilities.createTopPanel(filterField), BorderLayout.NORTH);
        filterPanel.add(Box.createRigidArea(new Dimension(0, 5)), BorderLayout.SOUTH);

        pPane.setShowToolBar(true);
        // Any toolbar property change copies the pane's current order and description flag into
        // the shared static fields.
        pPane.getToolBar().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
				PROPERTY_PANE_TOOL_BAR_SELECTION = pPane.getOrder();
				isShowDescription = pPane.isShowDescription();
            }
        });

        errorBtn.setPreferredSize(new Dimension(20, 20));
		errorBtn.setToolTipText("Configs Validation Error Reasons");
		// The listener keeps its own config reference, which updatePropertyEditor has to refresh
		// through setConfig.
		errBtnActionListener = new ValidationErrorButtonActionListener(configDescription, config, pTable);
		errorBtn.addActionListener(errBtnActionListener);

		pPane.getToolBar().add(errorBtn);
        defaultValuesBtn.setPreferredSize(new Dimension(20, 20));
        defaultValuesBtn.setToolTipText("Show Defaults");
		defValuesActionListener = new DefaultValuesGUIActionListener(configDescription, config, editorPanel);
		defaultValuesBtn.addActionListener(defValuesActionListener);

        onOverridePropertiesBtn.setPreferredSize(new Dimension(20, 20));
        onOverridePropertiesBtn.setToolTipText("Un-Override Properties");
		onOverridePropertiesBtn.addActionListener(unOverridePropertyActionListener);

		pPane.getToolBar().add(defaultValuesBtn);

        // Restores the order and description flag last recorded by any instance.
        pPane.setOrder(PROPERTY_PANE_TOOL_BAR_SELECTION);
		pPane.setShowDescription(isShowDescription);
        standardFieldsPanel = new JPanel(new BorderLayout());

		standardFieldsPanel.add(filterPanel, BorderLayout.NORTH);
        standardFieldsPanel.add(pPane, BorderLayout.CENTER);

		// setupEditorPanel needs standardFieldsPanel built above; the un-override button is
		// handled last because it depends on isOverriddenConfig.
		setupEditorPanel();
		addUnOverrideButton();

	}

	/**
	 * Method to update the editor with new config
	 * 
	 * @param config
	 */
	public void updatePropertyEditor(Config config) {

		// Finishes an open edit before the model is replaced, so the pending value is written
		// against the old rows rather than the rebuilt ones.
		if (pTable.isEditing()) {
			pTable.getCellEditor().stopCellEditing();
		}
		if (config == null) {
			Log.error(this.getClass().getName(), "updatePropertyEditor", "Failed updating property editor for config description "
					+ configDescription.getKey() + ". Config cannot be null");
		}
		// Selection is kept only when the same config is reloaded; for a different config the old
		// row index would point at an unrelated property.
		boolean retainRowSelection = false;
		int rowIndex = -1;
		if (this.config.equals(config)) {
			retainRowSelection = true;
			rowIndex = pTable.getSelectedRow();
		}
		this.config = config;
		initOverriddenConfig();
        if (configDescription.isGlobal() && configDescription.isGlobal()) {
			retrieveGlobalConfigColorProperties();
        }
		try {
			// Clearing comes first because addToPropertyMap throws on any key already present, and
			// every key is about to be registered again.
			clearCache();
			registerRenderersAndEditors();
			createPropertiesList();
			createTableModel();
			// The filter field gets the new model and pTable its new display model, the same
			// wiring setupGUI uses.
			filterField.setTableModel(tableModel);
			pTable.setModel(filterField.getDisplayTableModel());
			// The name-column renderer is rebuilt against the new model, and updateRenderers drops
			// the cached per-key renderers that still point at the old one.
			propKeyIconRenderer.updateCellRenderer();
			updateRenderers();
			setDefaultCellRenderer(pTable);
			configureDependencies();
			// Both listeners hold their own config reference and would otherwise keep acting on
			// the previous config.
			errBtnActionListener.setConfig(config);
			defValuesActionListener.setConfig(config);
			setupEditorPanel();
            addUnOverrideButton();
		} catch (Exception e) {
			Log.logException(5, "Exception occurred while updating property editor for config description "
					+ configDescription.getKey() + " and config " + config.getId(), e);
		}
		if (config != null) {
			set(config);
		}
		// Expands all categories before the old row index is reapplied, so the index counts the
		// same expanded rows.
		pTable.expandAll();
		if (retainRowSelection) {
            pTable.setSelectedRow(pTable.getRowAt(rowIndex));
		}
		// Calling this again does not stack listeners, because addListeners removes them before
		// adding.
		addListeners();
		pPane.validate();
	}

	@Override
	public void set(Object obj) {
		// A non-Config argument is logged and ignored, leaving the current config untouched.
		boolean isConfig = InstanceofPredicate.getInstance(Config.class).evaluate(obj);
		if (!isConfig) {
			Log.error(this.getClass().getName(), "set", "Invalid Object : " + obj.getClass().getName());
			return;
		}
		Config config = (Config) obj;
		this.config = config;

		// propertiesList stays null until createPropertiesList has run; without it there are no
		// rows to apply permissions to.
		if (propertiesList == null)
			return;
		for (Property property : propertiesList) {
			String configDescKey = property.getName();
			Config childConfig = this.config.getChild(configDescKey);
			ConfigDescription cd = configDescription.getChild(configDescKey);
			// A missing child is created from the description default and added to the config, so
			// ConfigProperty.getValue and setValue find a child for every listed key afterwards.
			if (childConfig == null) {
				Log.warning(this.getClass().getName(), "set", "No Config Available for the description, key " + configDescKey);
				childConfig = new Config();
				childConfig.setKey(configDescKey);
				if (cd.getDefaultValue() != null) {
					childConfig.setValue(cd.getDefaultValue());
				}
				config.addChild(childConfig);
			}

			// The checks below run in sequence and each can overwrite the editable flag set by an
			// earlier one, so a later MODIFY grant re-enables a row that setPropertyEditors
			// disabled.
			String user = ConfigManagerStartup.getInstance().getSessionUser();
			if (config.isReadOnly() || config.getPermissions(user).contains(PERMISSION.READ)) {
				setPropertyEditors(property, cd);
			}
			if (childConfig.getPermissions(user).contains(PERMISSION.READ)) {
				setPropertyEditors(property, cd);
			}
			// Explicit per-user entries holding ALL_ACCESS or MODIFY make the row editable.
			Permissions permissions = childConfig.getPermissions();
			if (permissions != null) {
				/*
				 * make the property editable if the user has all-access or
				 * modify permission
				 */
				Set<PERMISSION> userPermissions = permissions.getUserPermissions().get(user);
				if (userPermissions != null
						&& (userPermissions.contains(PERMISSION.ALL_ACCESS) || userPermissions.contains(PERMISSION.MODIFY))) {
					property.setEditable(true);
				}
			}
			if (childConfig.getPermissions(user).contains(PERMISSION.MODIFY)) {
				property.setEditable(true);
			}
			// Rows with no access are removed from the model itself rather than hidden, so the
			// filter and search never see them.
			if (ConfigPermissionManager.hasPermission(childConfig, PERMISSION.NO_ACCESS, false)) {
				removePropertyFromPropertyPane(property);
			}
		}
	}

	private void addListeners() {
		// Removing first makes repeated calls from init and updatePropertyEditor leave exactly one
		// registration of each listener.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(propertyChangeListener);
		ConfigEventController.getInstance().removeConfigListener(configListener);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(propertyChangeListener);
		ConfigEventController.getInstance().addConfigListener(configListener);
	}

	private void initOverriddenConfig() {
		// Worked cases with deletions supported: an id of "GLOBAL" or one without a slash such as
		// "Site" gives false, while "Site/Desk" gives true. A null id gives false for
		// multi-instance global descriptions and otherwise copies supportDeletions.
		String id = config.getId();
		if (id == null) {
			if (configDescription.isMultiInstanceGlobal())
				isOverriddenConfig = false;
			else
				isOverriddenConfig = supportDeletions;
		} else {
			isOverriddenConfig = supportDeletions
					&& !("GLOBAL".equals(config.getId()) || !config.getId().contains("/"));
		}
	}
	
	
	/**
	 * Inline components start non-editable and others editable. If the registered editor wraps an
	 * internal Editor, that internal editor is made read-only and the row flag stays as just set;
	 * any other editor type makes the row non-editable.
	 */
	private void setPropertyEditors(Property property, ConfigDescription cd) {
		CellEditor cellEditor = CellEditorManager.getEditor(property.getType(), property.getEditorContext());
		if(cd.isInlineComponent()) {
			property.setEditable(false);
		}
		else {
			property.setEditable(true);
		}
		// ConfigPropertyCellEditor is used as the CellEditor for the Config
		// properties.
		// It returns the internal editor used for the specific field
		if (cellEditor instanceof ConfigPropertyCellEditor) {
			final ConfigPropertyCellEditor ourEditor = (ConfigPropertyCellEditor) cellEditor;
			ourEditor.getEditor().setEditable(false);
		}
		else {
			property.setEditable(false);
		}
	}

	/**
	 * remove property from property pane
	 * 
	 * @param property
	 */
	private void removePropertyFromPropertyPane(Property property) {
		// The model is refreshed only when the property was actually present, so removing an
		// absent property changes nothing.
		if (pTable.getPropertyTableModel().getOriginalProperties().remove(property)) {
			pTable.getPropertyTableModel().refresh();
		}
	}

	/**
	 * returns list of config descriptions that has dependencies configured.
	 * 
	 * @return Set<ConfigDescription>
	 */
	private Set<ConfigDescription> getDependentConfigDescriptions() {
		// Keeps the order of configDscList, so dependency rules are applied in description order.
		Set<ConfigDescription> dependableCdSet = new LinkedHashSet<ConfigDescription>();

		for (ConfigDescription cd : configDscList) {
			if (cd.hasDependencies()) {
				dependableCdSet.add(cd);
			}
		}
		return dependableCdSet;
	}

	/**
	 * register tablemodel listener for any value chanages
	 */
	private void registerDependenciesListener() {
		// Applies the rules once for the initial values, then again on every property change the
		// model fires.
		configureDependencies();
		tableModel.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				configureDependencies();
			}
		});

	}

	/**
	 * enable/disable dependent config descriptions editable
	 */
	private void configureDependencies() {
		// Worked example of the multi-dependency case: with dependencies {"A": [x, y], "B": [z]}
		// and a value of "B", z becomes editable while x and y become non-editable.
		if (dependentConfigDescriptions == null || dependentConfigDescriptions.isEmpty())
			return;

		if (!dependentConfigDescriptions.isEmpty()) {
			for (ConfigDescription dependableCd : dependentConfigDescriptions) {
				// A description missing from the table aborts the whole pass, so descriptions
				// later in the set keep their current editable state.
				if(propertyMap.get(dependableCd.getKey()) == null) {
					Log.error(this.getClass().getName(), "configureDependencies","Unable to find the key: " + dependableCd.getKey() + " In Property table");
					return;
				}
				Property property = propertyMap.get(dependableCd.getKey());
				// A master row that is itself disabled leaves its dependents as they are.
				if(!property.isEditable()) {
					continue;
				}
				Object value = property.getValue();
				// if the value is null then set to default value of the config
				// description
				Object defaultValue = dependableCd.getDefaultValue();
				// An unset value is judged by the description default, so dependents follow the
				// value the config would effectively take.
				if (value == null && defaultValue != null) {
					value = defaultValue;
				}

				Map<String, List<ConfigDescription>> dependableConfigDesc = dependableCd.getDependencies();
				// if there are no dependents then skip this config description
				if (dependableConfigDesc == null || dependableConfigDesc.isEmpty())
					continue;
				// if there is one dependency then
				if (dependableConfigDesc.size() == 1) {
					List<ConfigDescription> dpendentCds = dependableConfigDesc.values().iterator().next();
					String userDefinedValue = dependableConfigDesc.keySet().iterator().next();
					Class<?> type = dependableCd.getType();
					boolean enable = isConfigDescriptorsToBeEnabled(value, userDefinedValue, type, dependableCd);
					if (enable) {
						for (ConfigDescription depCd : dpendentCds) {
							Property depProperty = propertyMap.get(depCd.getKey());
							if (depProperty != null) {
								depProperty.setEditable(enable);
							}
						}
					}
					else {
						for (ConfigDescription depCd : dpendentCds) {
							Property depProperty = propertyMap.get(depCd.getKey());
							if (depProperty != null) {
								depProperty.setEditable(enable);
							}
						}
					}
				}
				else {
					/*
					 * in case of multiple dependencies, based on the selected value,
					 * enable or disable the config descriptors
					 */
					Set<ConfigDescription> superSet = new HashSet<ConfigDescription>();
					for (Entry<String, List<ConfigDescription>> entry : dependableConfigDesc.entrySet()) {
						if (entry.getValue() != null)
							superSet.addAll(entry.getValue());
					}
					for (Entry<String, List<ConfigDescription>> entry : dependableConfigDesc.entrySet()) {
						String userDefinedValue = entry.getKey();
						// Two nulls count as a match; otherwise the value's string form must equal
						// the key. Only the first matching key is applied, and when none matches
						// no dependent row changes.
						if ((value == null && userDefinedValue == null)
								|| (value != null && userDefinedValue != null && userDefinedValue.equals(value.toString()))) {
							List<ConfigDescription> matchedDependencyList = entry.getValue();
							for (ConfigDescription depCd : superSet) {
								Property depProperty = propertyMap.get(depCd.getKey());
								if (depProperty != null) {
									if (matchedDependencyList != null && matchedDependencyList.contains(depCd)) {
										depProperty.setEditable(true);
									}
									else {
										depProperty.setEditable(false);
									}
								}
							}
							// once found break
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Clear the property map that holds all occurrence of property/propertyName
	 * and clears the properties list which holds all the property list based on
	 * the type of config description(override configurations/global
	 * configurations)
	 */
    private void clearCache() {
        // propertiesList must already exist, which holds once setupGUI has run
        // createPropertiesList.
        propertyMap.clear();
        propertiesList.clear();
        propKeyToEditorRenderer.clear();
    }

	@Override
    public Object get() throws Exception {
		return config;
	}

	/**
	 * Given config and user defined key, the matching user defined child
	 * config is returned
	 * 
	 * @param config
	 * @param udfKey
	 * @return
	 */
	public Config getUserDefinedConfig(Config config, String udfKey) {
		// Only user-defined children are considered, keys compare case-insensitively, and the
		// first match wins; null when none matches.
		for (int i = 0; i < config.getChildCount(); i++) {
			Config childConfig = config.getChild(i);
			if (childConfig.isUserDefined() && childConfig.getKey().equalsIgnoreCase(udfKey)) {
				return childConfig;
			}
		}
		return null;
	}

	/**
	 * clear the property pane
	 */
	@Override
	public void clear() {
		// Empties the visible rows only; propertyMap and propertiesList are kept, so a later
		// updatePropertyEditor can rebuild the table.
		pTable.getPropertyTableModel().getOriginalProperties().clear();
		pTable.getPropertyTableModel().refresh();
	}

	/**
	 * cleanup the listeners/ remove the listeners
	 */
	@Override
	public void close() {
		// Editors and renderers were registered per type and editor context in CellEditorManager
		// and CellRendererManager, which are shared across tables, so each one is unregistered
		// here besides detaching the listeners.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(propertyChangeListener);
		ConfigEventController.getInstance().removeConfigListener(configListener);
		for (Property property : propertyMap.values()) {
			CellEditorManager.unregisterEditor(property.getType(), property.getEditorContext());
			CellRendererManager.unregisterRenderer(property.getType(), property.getEditorContext());
		}
		propertyMap.clear();
	}

	@Override
	public JComponent getEditorComponent() {
		return editorPanel;
	}

	/**
	 * The argument is ignored and isEditable always reports true; editability is set per row by
	 * set, configureDependencies and the batch checkboxes.
	 */
	@Override
	public void setEditable(boolean editable) {
		// do nothing
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * ConfigProperty.setValue calls this after writing a value, and this may set values on other
	 * rows, which call back in; returning on equal values ends a round once nothing changes.
	 */
	public void onConfigChange(String configPath, Object newValue, Object oldValue) {
		if (JideSwingUtilities.equals(newValue, oldValue)) {
			return;
		}
		for (Property property : propertiesList) {
			// Every internal editor that implements IConfigEditor is told about the change,
			// including the one for the changed path.
			CellEditor editor = CellEditorManager.getEditor(property.getType(), property.getEditorContext());
			if (editor instanceof ConfigPropertyCellEditor) {
				if (((ConfigPropertyCellEditor) editor).getEditor() instanceof IConfigEditor) {
					IConfigEditor configEditor = (IConfigEditor) ((ConfigPropertyCellEditor) editor).getEditor();
					configEditor.onConfigChange(configPath, newValue);
					try {
						// For the other rows, the editor's possibly recalculated value is copied
						// into the property when it differs; rows whose value is null are skipped.
						if (!property.getName().equals(configPath)) {
							if (property.getValue() != null && !property.getValue().equals(configEditor.get())) {
								property.setValue(configEditor.get());
							}
						}
					}
					catch (Exception e) {
						Log.logException(5, e);
					}
				}
			}
		}
	}

	public ConfigDescription getConfigDescription() {
		return configDescription;
	}
	
	public Config getConfig() {
        return config;
    }

	/**
	 * get the checkbox that is shown as first column in the list of config
	 * properties when supportBatchUpdate is enabled
	 * 
	 * @param cd
	 * @return
	 */
	private JCheckBox getCheckBox(final ConfigDescription cd) {
		// Both branches leave the row editable; only membership in batchUpdateEditorList follows
		// the tick state.
		final JCheckBox checkBox = new JCheckBox();
		checkBox.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (checkBox.isSelected()) {
					Property property = pTable.getPropertyTableModel().getProperty(cd.getKey());
					property.setEditable(true);
					batchUpdateEditorList.add(cd.getKey());
				}
				if (!checkBox.isSelected()) {
					Property property = pTable.getPropertyTableModel().getProperty(cd.getKey());
					property.setEditable(true);
					batchUpdateEditorList.remove(cd.getKey());
				}
			}
		});
		return checkBox;
	}

    private Component getUdfSplitPane() {
        // The client-specific pane sits below the standard fields in a vertical split that gives
        // three quarters of extra height to the top.
        CollapsiblePane bottomPane = new CollapsiblePane("Client Specific Properties");
        udfPropertyPane = new UdfPropertyPane(config, configDescription);
        bottomPane.setContentPane(udfPropertyPane);
        bottomPane.setAutoExpandOnDragover(true);
        bottomPane.setCollapsible(false);

        final JSplitPane udfSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        udfSplitPane.setTopComponent(standardFieldsPanel);
        udfSplitPane.setBottomComponent(bottomPane);
        udfSplitPane.setOneTouchExpandable(true);
        udfSplitPane.setResizeWeight(0.75);
        udfSplitPane.setDividerSize(10);
        // Reuses the divider position last saved by any instance, and every later move is saved
        // again through the listener.
        if (UDF_SPLIT_PANE_LOCATION != 0)
            udfSplitPane.setDividerLocation(UDF_SPLIT_PANE_LOCATION);

        udfSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                saveUDFSplitPaneLocation(udfSplitPane.getDividerLocation());
            }
        });
		// An overridden view nests this split as the top half of the effective-view split.
		if (isOverriddenConfig) {
			return getEffectiveViewSplitPane(udfSplitPane);
		}
        return udfSplitPane;
	}

	private Component getEffectiveViewSplitPane(final JComponent topComponent) {
		try {
			// The unoverridden pane is shown only when the System Configuration flag parses as
			// true and there are properties left to override; otherwise the component passed in is
			// returned unchanged.
			boolean showUnoverriddenPropertiesPropertyPane = false;
			Config systemConfiguration = ConfigCollectionManager.getInstance().getNonConfigDescriptionCollection()
					.lookupByConfigPath(new ConfigPath("/System Configuration", "System Configuration"));
			if (systemConfiguration != null) {
				Object value = systemConfiguration.getValue("Show unoverridden Properties propertypane");
				if (value != null) {
					showUnoverriddenPropertiesPropertyPane = Boolean.valueOf(value.toString());
				}
			}
			if (!showUnoverriddenPropertiesPropertyPane)
				return topComponent;

			unoverriddenPropertiesPropertyPane = new UnoverriddenPropertiesPropertyPane(config, configDescription,
					overriddenConfigDscList);
			if (!unoverriddenPropertiesPropertyPane.hasPropertiesToOverride())
				return topComponent;

			final CollapsiblePane bottomCollapsiblePane = new CollapsiblePane("Override Properties");
			bottomCollapsiblePane.setContentPane(unoverriddenPropertiesPropertyPane.getPropertyPaneComponent());
			bottomCollapsiblePane.setAutoExpandOnDragover(true);
			bottomCollapsiblePane.setCollapsible(false);

			final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setTopComponent(topComponent);
			splitPane.setBottomComponent(bottomCollapsiblePane);
			splitPane.setOneTouchExpandable(true);
			// A resize weight of 1.0 gives all extra height to the top component, so the override
			// pane keeps its size when the window grows.
			splitPane.setResizeWeight(1.0);
			splitPane.setDividerSize(10);
			if (SPLIT_PANE_LOCATION != 0)
				splitPane.setDividerLocation(SPLIT_PANE_LOCATION);

			splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					saveSplitPaneLocation(splitPane.getDividerLocation());
				}
			});
			return splitPane;
		} catch (Exception e) {
			Log.error(this.getClass().getName(), "getSplitPane", "Unable to add effective Config View : " + e.getMessage());
			Log.logException(5, e);
		}
		return topComponent;
    }

	/**
	 * creates ConfigChangeListener to listen to changes in config and updates
	 * the GUI
	 * 
	 * @return
	 */
	private ConfigUIListener createConfigUIListener() {
		// Saves and failed validations both trigger updateGUI, which re-hides or shows rows
		// according to which children now exist.
		return new ConfigUIListenerAdapter() {

			private static final long serialVersionUID = 1L;

			@Override
			public void configSaved(SaveConfigEvent saveConfigEvent) {
				updateGUI();

			}

			@Override
			public void configValidationFailed(ConfigEvent configEvent) {
                updateGUI();
			}
		};
	}

	/**
	 * creates property change listener
	 * 
	 * @return
	 */
	private PropertyChangeListener createPropertyChangeListener() {
		return new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				final String prop = e.getPropertyName();
				final Object obj = e.getNewValue();
				// A focus move onto a tree, button or table triggers updateGUI, so row visibility
				// catches up when the user leaves the editor.
				if (("focusOwner".equals(prop))
						&& ((obj instanceof JTree) || (obj instanceof JButton) || (obj instanceof JTable))) {
					try {
						final Config config = (Config) get();
						updateGUI();
					} catch (Exception e1) {
						Log.logException(5, e1);
					}
				}
			}

		};
	}

	/**
	 * update the GUI
	 */
	private void updateGUI() {
		pTable.getSelectedRows();
		if(config == null) 
			return;
		
		// Rows whose key has no child in the current config are hidden instead of removed, so they
		// reappear when the child is added.
		for (Property property : propertiesList) {
			String key = property.getName();
			Config config = this.config.getChild(key);
			if (config == null) {
				property.setHidden(true);
				continue;
			} else {
				property.setHidden(false);
			}
		}

	}

	/**
	 * returns the config descriptors that are selected for batch update in
	 * supportBatchUpdate is true
	 * 
	 * @return
	 */
	public Set<String> getBatchUpdateEditorList() {
		// Returns the live set kept by the checkbox listeners, not a copy.
		return batchUpdateEditorList;
	}

	/**
	 * select all the editors for batch update
	 * 
	 * @param enableAll
	 * @param config
	 */
	public void selectAll(boolean enableAll, Config config) {
		// Deselecting first reapplies set so row editability goes back to what the permissions
		// give, and then every stored checkbox is set to the requested state.
		if (!enableAll)
			set(config);
		Collection<JCheckBox> checkBoxValues = batchUpdateCheckBoxMap.values();
		for (JCheckBox checkBox : checkBoxValues) {
			checkBox.setSelected(enableAll);
		}
	}

	private void addUnOverrideButton() {
		// The listener is refreshed with the current config, table and parent before the button is
		// shown, because it holds no references of its own until then.
		if (isOverriddenConfig) {
			unOverridePropertyActionListener.setConfig(config);
			unOverridePropertyActionListener.setConfigDescription(configDescription);
			unOverridePropertyActionListener.setParent(editorPanel);
			unOverridePropertyActionListener.setpTable(pTable);
			pPane.getToolBar().add(onOverridePropertiesBtn);
		} else {
			try {
				// Removal runs on every non-overridden update, including when the button was never
				// added.
				pPane.getToolBar().remove(onOverridePropertiesBtn);
			} catch (Exception e) {
				//ignore
			}
		}
	}

	private void setupEditorPanel() {
		// Clearing first keeps a rebuild from stacking a second layout on top of the old one.
		editorPanel.removeAll();

		if (supportUDFs) {
			editorPanel.add(getUdfSplitPane(), BorderLayout.CENTER);
		} else {
			if (isOverriddenConfig) {
				editorPanel.add(getEffectiveViewSplitPane(standardFieldsPanel));
			} else {
				editorPanel.add(standardFieldsPanel, BorderLayout.CENTER);
			}
		}

		// With no permitted descriptions, no children and no overridden view there is nothing to
		// show, so the whole panel is hidden.
		if(configDscList.isEmpty() && !config.hasChildren() && !isOverriddenConfig) {
			editorPanel.setVisible(false);
		}
		
	}

	/**
	 * creates a list of all the columns available in the property pane
	 */
	private void createPropertiesList() {
		propertiesList = new LinkedHashSet<ConfigProperty>();
		// The overridden view lists only descriptions the config overrides, as returned by
		// ConfigHelper.getUserOverRiddenChildDescriptions, looked up in propertyMap by key.
		if (isOverriddenConfig) {
			overriddenConfigDscList = ConfigHelper.getUserOverRiddenChildDescriptions(config, new ArrayList<ConfigDescription>(configDscList));
			for (ConfigDescription cd : overriddenConfigDscList) {
				propertiesList.add(propertyMap.get(cd.getKey()));
			}
		}
		else if(configDescription.isGlobal()) {
			// For a global description a row is listed when its description is required or the
			// config already has a child for it.
			for (String cdKey : propertyMap.keySet()) {
				ConfigDescription cd = getPermissionedLeafConfigDescription(cdKey, propertyMap.get(cdKey).getCategory());
				if(cd.isRequired() || config.getChild(cd.getKey()) != null){
					propertiesList.add(propertyMap.get(cdKey));
				}
			}
		}
		else {
			// Every other view lists all registered properties in registration order.
			for (String cdKey : propertyMap.keySet()) {
				propertiesList.add(propertyMap.get(cdKey));
			}
		}
	}

	/**
	 * regsiter all the renderers and editors based on config descriptions
	 * 
	 * @throws Exception
	 */
	private void registerRenderersAndEditors() throws Exception {
		// The default editor and renderer registrations are reset before this description's
		// editors are registered on top of them.
		CellEditorManager.initDefaultEditor();
		CellRendererManager.initDefaultRenderer();
		configDscList = ConfigPermissionManager.getPermissionedLeafConfigDescriptions(configDescription);

		// Without a designer layout, each permitted leaf description becomes a property using its
		// own description text and category.
		if (configNode == null) {
			for (ConfigDescription childCd : configDscList) {
				ConfigProperty property = new ConfigProperty(childCd.getKey(), childCd.getDescription(), childCd.getType(),
						childCd.getCategory());
				ConfigDescriptionPropertyEditorHelper.registerCellEditors(childCd, config, property, this);
				addToPropertyMap(property, childCd.getKey());
			}
			return;
		}

		for (Category category : configNode.getCategories()) {
			List<Field> fields = category.getFieldsList();
			for (Field field : fields) {
				String key = field.getKey();
				// A layout field without a key aborts registration; init or updatePropertyEditor
				// catches and logs the exception.
				if (key == null) {
					throw new RuntimeException(
							"Failed retreiving Editor for the config description, Reason: config key not configured");
				}
				// Fields whose description the user may not see are skipped, so the layout can
				// list more fields than the table shows.
				ConfigDescription childCd = getPermissionedLeafConfigDescription(key, category.getAlias());
				if (childCd == null) {
					continue;
				}
				// Text, category display name and inline flag come from the designer's node
				// properties, with HTML stripped from the description.
				ConfigProperty property = new ConfigProperty(key,
						ConfigUIUtil.removeHTML(ConfigNodeUtil.getConfigNodeProperty(childCd, CONFIGNODE_PROPERTIES.DESCRIPTION)),
						childCd.getType(), ConfigNodeUtil.getConfigNodeCategoryProperty(childCd, category.getAlias(), CONFIGNODE_PROPERTIES.DISPLAY_NAME),
						childCd.isInlineComponent());
				ConfigDescriptionPropertyEditorHelper.registerCellEditors(childCd, config, property, this);
				CellEditor cellEditor = CellEditorManager.getEditor(property.getType(), property.getEditorContext());
				// The class name recorded is that of the internal Editor when the cell editor
				// wraps one, otherwise that of the cell editor, and setEditor builds the combo
				// renderer from the pair.
				String editorClass = null;
				if (cellEditor instanceof ConfigPropertyCellEditor) {
					Editor internalEditor = ((ConfigPropertyCellEditor) cellEditor).getEditor();
					editorClass = internalEditor.getClass().getName();
				}
				else {
					editorClass = cellEditor.getClass().getName();
				}
				property.setEditor(cellEditor, editorClass);
				addToPropertyMap(property, key);
			}
		}

	}
	private void addToPropertyMap(ConfigProperty property, String key) throws Exception {
		// A second property with the same key is reported in a dialog and as an exception,
		// stopping the current registration pass.
		if(!propertyMap.containsKey(key)) {
			propertyMap.put(key, property);
		}
		else {
			String errorMsg = "ConfigDescription with Key: " +configDescription.getKey()+ " has duplicate properties with name: " +key;
			Log.error(this.getClass().getName(), "registerRenderersAndEditors", errorMsg);
			UIUtils.showError(errorMsg , SwingUtilities.getWindowAncestor(editorPanel));
			throw new Exception(errorMsg);
		}
	}

	/**
	 * Returns a Map of properties agaist Categories Each category has list of
	 * properties associted to it
	 * 
	 * @return
	 */
	@SuppressWarnings("unused")
	private OneToManyMap<String, Property> getCategorizedProperties() {
		// Groups properties by category through OneToManyMap; nothing in this class calls it.
		OneToManyMap<String, Property> categorizedProperties = new OneToManyMap<String, Property>();
		for (Property prop : propertyMap.values()) {
			categorizedProperties.put(prop.getCategory(), prop);
		}
		return categorizedProperties;
	}

	/**
	 * creates table model based on the view (global configs/override configs)
	 */
	private void createTableModel() {
		// The overridden view uses the two-column model from getGlobalPropertiesTableModel; other
		// views get a model over a copy of propertiesList.
		if (isOverriddenConfig) {
			tableModel = getGlobalPropertiesTableModel(propertiesList);
		}
		else {
			tableModel = new PropertyTableModel<Property>(new LinkedList<Property>(propertiesList)) {
				// Category rows receive the description stored for that category in the designer
				// layout, when one exists.
				@Override
				protected Property createCategory(String category) {
					Property categoryRow = super.createCategory(category);
					String categoryDescription = ConfigNodeUtil.getConfigNodeCategoryProperty(configDescription, categoryRow.getName(),
							CONFIGNODE_PROPERTIES.DESCRIPTION);
					if(categoryDescription != null)
						categoryRow.setDescription(categoryDescription);
					return categoryRow;
				}

				// Inline rows bypass the default path and write through ConfigProperty.setValue,
				// which also syncs the inline panels.
				@Override
				public void setValueAt(Object value, int row, int column) {
					Property property = tableModel.getPropertyAt(row);
					if (property instanceof ConfigProperty) {
						if (((ConfigProperty) property).isInlineComponent) {
							((ConfigProperty) property).setValue(value);
							return;
						}
					}
					super.setValueAt(value, row, column);
				}
			};
		}
	}

	/**
	 * set the default cell renderer for the PropertyPane
	 * 
	 * @param table
	 */
	private void setDefaultCellRenderer(PropertyTable table) {
		// Required and optional coloring applies only when both the description and the config are
		// global; otherwise rows get a plain stripe in the theme colors.
		if (configDescription.isGlobal() && config.isGlobal()) {
			table.setDefaultCellRenderer(new PropertiesColorRenderer(configDescription, tableModel, requiredPropertyBackGroundColor,
					optionalPropertyBackGroundColor, true));
		}
		else {
			table.setDefaultCellRenderer(null);
			table.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[] { ThemeFactory.getThemeManager()
					.getBackgroundColor() }, new Color[] { ThemeFactory.getThemeManager().getForegroundColor() }));
		}

	}

	/**
	 * creates the propertytable
	 * 
	 * @return
	 */
	private PropertyTable createTable() {
		createTableModel();
		// The anonymous subclass adds tooltips, balloon tips, inline editors and spans; every
		// index it receives is a view index and is converted before use with tableModel.
		PropertyTable table = new PropertyTable(tableModel) {
			private BalloonTip btip = new BalloonTip();

			private JLabel createToolTipContent(String toolTip) {
				JLabel label = new JLabel();
				label.setText(toolTip);

				return label;
			}

			@Override
			protected void handleMouseEvent(MouseEvent e) {
				super.handleMouseEvent(e);
				// Right-click un-override exists only in the overridden view.
				if (!isOverriddenConfig)
					return;
				// The row comes from the current selection, converted to a tableModel row, so the
				// menu acts on the row the click selected.
				final int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), getSelectedRow(), tableModel);
				Property property = tableModel.getPropertyAt(actualRowIndex);
				if (property == null || property.getName() == null || property.isCategoryRow())
					return;
				if (SwingUtilities.isRightMouseButton(e)) {
					Action[] actions = new Action[] { new AbstractAction("Un-Override", IconsFactory.getImageIcon(
							ConfigConstants.class, ConfigConstants.ICON_NAME.DELETE_OPTION.toString())) {

						@Override
						public void actionPerformed(ActionEvent e) {
							// Several selected rows open the multi-property deletion dialog; a
							// single row gets a yes/no confirmation.
							int[] selectedRows = getSelectedRows();
							if (selectedRows.length > 1) {
								DeleteMultiplePropertyGUI pane = new DeleteMultiplePropertyGUI(configDescription, editorPanel,
										config, pTable);
								pane.setSelectedPath();
								pane.showInDialog();
							}
							else {
								StringBuilder popupMessage = new StringBuilder("Do you want to Un-Override property : ");
								popupMessage.append(property.getName()).append("?");
								int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(pTable),
										popupMessage.toString(), "UnOverride property", JOptionPane.YES_NO_OPTION);
								// OK_OPTION has the same value as YES_OPTION, so this branch runs
								// when the user answers Yes.
								if (option == JOptionPane.OK_OPTION) {
									Config child = config.getChild(property.getName());
									// The row leaves the model before the child leaves the config,
									// and a local save event then tells listeners, including this
									// editor's updateGUI.
									pTable.getPropertyTableModel().getOriginalProperties().remove(property);
									pTable.getPropertyTableModel().refresh();
									config.removeChild(child);
									SaveConfigEvent evnt = new SaveConfigEvent(config.getId(), config);
									evnt.setLocalEvent(true);
									ConfigEventController.getInstance().notifyConfigSaved(evnt);

								}
							}
						}
					} };
					JPopupMenu popupMenu = ConfigActionUtils.createPopupMenuForTree(actions);
					if (popupMenu == null)
						return;
					popupMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
				}
			}

			// Any visible balloon is hidden first so only one tip shows at a time; it is sized to
			// the table and anchored at the cell's top edge shifted by the mouse x.
			private void showBalloonTip(JTable pTable, String toolTip, Rectangle rect, Point p) {
				if (btip.isVisible()) {
					btip.setVisible(false);
				}

				btip.setContent(createToolTipContent(toolTip));
				btip.packPopup();

				RoundedRectangularBalloonShape bshape = new RoundedRectangularBalloonShape();
				bshape.setPosition(4);
				btip.setBalloonShape(bshape);
				btip.setBackground(com.aldavio.themes.ThemeFactory.getThemeManager().getConfigTooltipBackgroundColor());
				btip.setSize(pTable.getSize());

				if (!btip.isVisible()) {
					btip.show(pTable, (int) rect.getX() + p.x, (int) rect.getY());
				}
			}

			// Lists the dependent links of the master description as a numbered HTML list,
			// starting at 1.
			private void showMasterBalloonTip(JTable pTable, ConfigDescription masterCd, Point p, Rectangle rect) {
				int count = 1;
				String masterTip = null;
				StringBuilder sbBuilder = new StringBuilder();
				List<String> dependentList = null;

				dependentList = ConfigLinkDependencyManager.getInstance().getDependantLinks(masterCd.getParent().getKey(),
						masterCd.getKey());

				sbBuilder = sbBuilder.append("<html>");

				sbBuilder.append("Dependent Links:");

				for (String s : dependentList) {

					sbBuilder = sbBuilder.append("<br>").append(count).append(")").append(s);

					count++;
				}
				sbBuilder.append("</html>");
				masterTip = sbBuilder.toString();
				showBalloonTip(pTable, masterTip, rect, p);

			}

			// Plain-text validation messages are wrapped at TOOLTIP_LINE_LENGTH characters; HTML
			// messages are shown as they are.
			private void showValidationErrBalloonTip(JTable pTable, ConfigDescription cd, Point p, Rectangle rect) {

				String validationTip = null;

				Config childConfig = config.getChild(cd.getKey());

				validationTip = ConfigEventController.getInstance().getValidationMessage(childConfig);
				if (validationTip != null && !(ConfigUIUtil.isHtmlString(validationTip))) {
					validationTip = StringUtils.createMultilineText(validationTip, ConfigDescriptionPropertyEditor.TOOLTIP_LINE_LENGTH);
				}

				showBalloonTip(pTable, validationTip, rect, p);

			}

			// Worked example: with the cell starting at x = 0 and text 80 pixels wide, the mouse
			// counts as over the image for 80 < x < 135.
			private boolean isMouseOverImage(Point p, int stringWidth, Rectangle rect) {
				int imageWidth = 55;
				return (p.getX() > rect.getX() + stringWidth && p.getX() < rect.getX() + stringWidth + imageWidth);
			}

			// A description without a child config counts as error-free after logging.
			private boolean hasValidationError(ConfigDescription cd) {
				Config childConfig = config.getChild(cd.getKey());

				if (childConfig != null) {
					return ConfigEventController.getInstance().hasValidationErrors(childConfig);
				}
				Log.error("ConfigDescriptionPropertyEditor", "hasValidationError", "No Such child Found");
				return false;
			}

			private boolean hasDependents(ConfigDescription cd) {
				return !(ConfigLinkDependencyManager.getInstance().getDependantLinks(cd.getParent().getKey(), cd.getKey()).isEmpty());
			}

			// Besides returning the text tip, this shows balloon tips as a side effect when the
			// mouse is over a row's icon area.
			@Override
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				int realColumnIndex = convertColumnIndexToModel(colIndex);

				if (btip != null && btip.isVisible()) {
					btip.setVisible(false);
				}
				// Only the name column gets custom tips; other columns use the table's default.
				if (realColumnIndex == COLUMN_PROPERTY_NAME) {

					final int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), rowIndex, tableModel);
					Property property = tableModel.getPropertyAt(actualRowIndex);
					if (property == null || property.getName() == null)
						return null;
					if (property.isCategoryRow()) {
						tip = ConfigNodeUtil.getConfigNodeCategoryProperty(configDescription, property.getName(),
								CONFIGNODE_PROPERTIES.TOOLTIP);
					}
					else {
						if (configDescription.getChild(property.getName()) != null) {
							tip = ConfigNodeUtil.getConfigNodeProperty(configDescription.getChild(property.getName()),
									CONFIGNODE_PROPERTIES.TOOLTIP);

							ConfigDescription masterCd = configDescription.getChild(property.getName());

							Rectangle rect = getCellRect(rowIndex, realColumnIndex, true);

							int strWidth = 0;

							// Spaces are replaced with 'c' before measuring, so each space counts
							// as that letter's width in the text width.
							String str = masterCd.getDisplayName().replace(' ', 'c');
							strWidth = SwingUtilities.computeStringWidth(getGraphics().getFontMetrics(), str);

							// The dependents balloon appears when the mouse is past the name text,
							// within the image band after it.
							if (hasDependents(masterCd) && isMouseOverImage(p, strWidth, rect)) {

								showMasterBalloonTip(pTable, masterCd, p, rect);

							}

							// The validation balloon appears when the mouse is in the band
							// measured from the cell's left edge.
							if (hasValidationError(masterCd) && isMouseOverImage(p, 0, rect))
								showValidationErrBalloonTip(pTable, masterCd, p, rect);
						}
					}
				}
				else {
					tip = super.getToolTipText(e);
				}
				// Plain-text tips are wrapped at TOOLTIP_LINE_LENGTH characters; HTML tips are
				// left as they are.
				if (tip != null && !(ConfigUIUtil.isHtmlString(tip))) {
					tip = StringUtils.createMultilineText(tip, ConfigDescriptionPropertyEditor.TOOLTIP_LINE_LENGTH);
				}
				return tip;
			}

			@Override
			protected void customizeEditorComponent(int row, int column, Component component, CellStyle cellStyle) {
				// ListComboBox editors follow the description's editable-values flag and do not
				// cycle values on double-click.
				super.customizeEditorComponent(row, column, component, cellStyle);
				final int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), row, tableModel);
				Property property = tableModel.getPropertyAt(actualRowIndex);
				if (property == null || property.getName() == null) {
					return;
				}
				ConfigDescription child = configDescription.getChild(property.getName());
				if (child != null) {
					boolean isEditable = child.isEditableValues();
					if (component instanceof ListComboBox) {
						ListComboBox combo = (ListComboBox) component;
						combo.setEditable(isEditable);
						combo.setToggleValueOnDoubleClick(false);
					}
				}
			}

			// The name column is painted by the shared PropertyKeyIconRenderer, which also hands
			// out the per-key renderers.
			protected TableCellRenderer createPropertyCellRenderer() {
				return propKeyIconRenderer;
			}

			@Override
			public TableCellEditor getCellEditor(int row, int column) {
                int columnIndex = TableModelWrapperUtils.getActualColumnAt(pTable.getModel(), column, tableModel);
				final int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), row, tableModel);
				// Columns beyond name and value keep the default editor.
				if (columnIndex > 1) {
					return super.getCellEditor(row, column);
				}
				Property property = tableModel.getPropertyAt(actualRowIndex);
				if (property != null && !property.isCategoryRow()) {
					ConfigProperty configProperty = (ConfigProperty) property;
					if (configProperty.isInlineComponent()) {
						// Each inline property reuses one InlineEditorRenderer, created with its
						// property on first request.
						InlineEditorRenderer editorRenderer = propKeyToEditorRenderer.get(configProperty.getName());
						if (editorRenderer == null) {
							editorRenderer = new InlineEditorRenderer();
							editorRenderer.setProperty(property);
							propKeyToEditorRenderer.put(configProperty.getName(), editorRenderer);
						}
						Config propConfig = config.getChild(property.getName());
						if (propConfig != null){
							String user = ConfigManagerStartup.getInstance().getSessionUser();
							// Editing is allowed only when the child is not read-only, its
							// permissions for the user do not contain READ, and the row is
							// editable; a missing child leaves the renderer's state as it was.
							if(!propConfig.isReadOnly() && !propConfig.getPermissions(user).contains(PERMISSION.READ) && configProperty.isEditable()) {
								editorRenderer.setEditable(true);
							}
							else {
								editorRenderer.setEditable(false);
							}
						}
						return editorRenderer;
					}
				}

				return super.getCellEditor(row, column);
			}

			/**
			 * If the property table wants to support the span column, it must
			 * override this method to return the correct CellSpan object for
			 * each cell. The CellSpan object specifies how many cells to span.
			 * The default setting is span 1 cell.
			 * <p/>
			 * Note that when you want to have span cell supported in
			 * PropertyTable, you also have to override
			 * PropertyTableModel.getCellClassAt to return the right cell class
			 * at the span cell.
			 * 
			 * @param row
			 * @param column
			 * @return the CellSpan object associate with the specific cell.
			 */
			@Override
			public CellSpan getCellSpanAt(int row, int column) {
                // Converted indexes are needed because the filter model can reorder rows and
                // columns.
                int columnIndex = TableModelWrapperUtils.getActualColumnAt(pTable.getModel(), column, tableModel);
				final int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), row, tableModel);
				if (columnIndex > 1) {
					return super.getCellSpanAt(row, column);
				}
				Property property = tableModel.getPropertyAt(actualRowIndex);
				if (property != null && property instanceof ConfigProperty) {
					ConfigProperty configProperty = (ConfigProperty) property;
					if (configProperty.isInlineComponent() || configProperty.isCategoryRow()) {
						// Spans one row and two columns starting at column 0, so inline editors
						// and category rows cover the name and value cells together.
						return new CellSpan(row, 0, 1, 2);
					}
				}
				return super.getCellSpanAt(row, column);
			}

			@Override
			public boolean isCellEditable(int row, int column) {
                // Non-ConfigProperty rows and columns past the value column are always editable;
                // inline rows always are; the name column never is; the value column follows the
                // property flag.
                int columnIndex = TableModelWrapperUtils.getActualColumnAt(pTable.getModel(), column, tableModel);
				final int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), row, tableModel);
				Property property = tableModel.getPropertyAt(actualRowIndex);
				if (columnIndex > 1) {
					return true;
				}
				if (property != null && property instanceof ConfigProperty) {
					ConfigProperty configProperty = (ConfigProperty) property;
					if (configProperty.isInlineComponent())
						return true;
					else if (columnIndex == 0)
						return false;
					else
						return property.isEditable();
				}
				return true;
			}

			@Override
			public Component prepareRenderer(TableCellRenderer paramTableCellRenderer, int row, int column) {
				// Inline rows show the grid color and keep the cached renderer's editable state in
				// line with the property flag; a non-editable row still has its component tree
				// enabled while its panels are set non-editable.
				Component component = super.prepareRenderer(paramTableCellRenderer, row, column);
                int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), row, tableModel);
				Property property = tableModel.getPropertyAt(actualRowIndex);
				if (property instanceof ConfigProperty) {
					ConfigProperty configProperty = (ConfigProperty) property;
					if (configProperty.isInlineComponent) {
						InlineEditorRenderer renderer = propKeyToEditorRenderer.get(property.getName());
						if (!configProperty.isEditable()) {
							JideSwingUtilities.setEnabledRecursively(component, true);
							if (renderer != null) {
								renderer.setEditable(false);
							}
						}
						else if (renderer != null) {
							renderer.setEditable(true);
						}
						component.setBackground(pTable.getGridColor());
					}

				}
				return component;
			}
		};
		// A single click starts editing, multi-row selection serves the multi-property
		// un-override, and the client property makes the table stop editing when it loses focus.
		table.setPreferredScrollableViewportSize(new Dimension(400, 600));
		table.expandFirstLevel();
		table.setRowAutoResizes(true);
		table.setColumnAutoResizable(false);
		table.setShowNonEditable(3);
		table.setAlwaysRequestFocusForEditor(true);
		table.setClickCountToStart(1);
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		PropertyTableSearchable searchable = new PropertyTableSearchable(table);
		searchable.setRecursive(true);
		setDefaultCellRenderer(table);
		return table;
	}
	

	/**
	 * creates a property that shows the validation message of the child
	 * config for the given config description
	 * 
	 * @param cd
	 * @param config
	 * @return
	 */
	private Property getValidationMessageProperty(ConfigDescription cd, Config config) {
		// The property's description joins the stripped field description and the validation
		// message with a line break, under the category's display name.
		String key = cd.getKey();
		String displayName = ConfigNodeUtil.getDisplayName(cd);
		String description = ConfigNodeUtil.getConfigNodeProperty(cd, CONFIGNODE_PROPERTIES.DESCRIPTION);
		String categoryName = ConfigNodeUtil.getConfigNodeCategoryProperty(cd, cd.getCategory(), CONFIGNODE_PROPERTIES.DISPLAY_NAME);

		String errorMsg = ConfigEventController.getInstance().getValidationMessage(config.getChild(key));
		Property property = new ValidationMessageProperty(key, config, ConfigUIUtil.removeHTML(description) + "\n" + errorMsg, null,
				categoryName);
		property.setDisplayName(displayName);
		return property;

	}

	/**
	 * Pushes the child's stored value into the internal editor when the cell editor wraps one; a
	 * missing child leaves the editor as is.
	 */
	private void setInitialEditorValue(final CellEditor cellEditor, String propertyName) {
		if (cellEditor instanceof ConfigPropertyCellEditor) {
			final Editor internalEditor = ((ConfigPropertyCellEditor) cellEditor).getEditor();
			Config childConfig = config.getChild(propertyName);
			if (childConfig != null) {
				internalEditor.set(childConfig.getValue());

			}
		}
	}
	

	/**
	 * Shows the validation errors of the child configs in a dialog
	 */
	private class ValidationErrorButtonActionListener implements ActionListener {
		private static final long serialVersionUID = 1L;

		/**
		 * The dialog currently open, kept so a new click can replace it at the same position.
		 */
		private JDialog dialog;

		private ConfigDescription configDescription;

		private Config config;

		private JComponent parent;

		/**
		 * @param configDescription
		 * @param config
		 * @param parent
		 */
		public ValidationErrorButtonActionListener(ConfigDescription configDescription, Config config, JComponent parent) {
			this.configDescription = configDescription;
			this.config = config;
			this.parent = parent;
		}

		public void setConfig(Config config) {
			this.config = config;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each child with validation errors adds one row, built from its description when one
			// exists or from the bare key and message otherwise.
			int errorCount = 0;
			Set<Property> properties = new LinkedHashSet<Property>();

			for (Config childConfig : config.getChildren()) {
				ConfigDescription childCd = configDescription.getChild(childConfig.getKey());
				if (ConfigEventController.getInstance().hasValidationErrors(childConfig)) {
					++errorCount;
					Property property = null;
					if (childCd != null) {
						property = getValidationMessageProperty(childCd, config);
					}
					else {
						property = new ValidationMessageProperty(childConfig.getKey(), config);
						property.setDescription(ConfigEventController.getInstance().getValidationMessage(childConfig));
					}
					properties.add(property);
				}
			}

			int messageType;

			JPanel messagePanel = new JPanel(new BorderLayout());

			if (errorCount != 0) {
				// The heading joins the layout alias and the config id, e.g. "There are 2
				// Validation Errors in Config: Orders/Site/Desk".
				JLabel messageLabel = new JLabel("There are " + errorCount + " Validation Errors in Config: "
						+ configNode.getAliasName() + "/" + config.getId());
				messagePanel.add(messageLabel, BorderLayout.NORTH);

				JPanel listPanel = new JPanel();
				listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));

				listPanel.add(Box.createRigidArea(new Dimension(0, 5)));
				listPanel.add(new CustomPropertyPane(properties));

				messagePanel.add(listPanel, BorderLayout.CENTER);

				messageType = JOptionPane.ERROR_MESSAGE;
			}
			else {
				JLabel messageLabel = new JLabel("No Validation errors present.");
				messagePanel.add(messageLabel, BorderLayout.CENTER);
				messageType = JOptionPane.INFORMATION_MESSAGE;
			}
			JOptionPane pane = new JOptionPane(new Object[] { messagePanel }, messageType);

			Point point = null;
			Dimension size = null;
			// An open dialog is closed and its location carried to the new one, so repeated clicks
			// refresh it in place.
			if (dialog != null) {
				point = dialog.getLocation();
				size = dialog.getSize();
				dialog.dispose();
			}

			dialog = pane.createDialog(SwingUtilities.getWindowAncestor(parent), "Validation Errors");
			dialog.setSize(pane.getPreferredSize().width + 50, pane.getPreferredSize().height + 30);

			dialog.setResizable(true);
			// Non-modal, so the user can keep editing while the errors are visible.
			dialog.setModal(false);
			if (point != null) {
				dialog.setLocation(point);
			}
			dialog.setVisible(true);

			// Choosing OK or closing the window disposes the dialog and clears the reference, so
			// the next click opens a new one at the default location.
			pane.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					Object selectedValue = pane.getValue();

					if (event.getPropertyName().equals(JOptionPane.VALUE_PROPERTY) && (event.getNewValue() != null)) {
						if (selectedValue.equals(JOptionPane.OK_OPTION)) {
							dialog.dispose();
							dialog = null;
						}
					}
				}
			});
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					dialog.dispose();
					dialog = null;
				}
			});
		}

	}
	

	private static class UnOverridePropertyActionListener implements ActionListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Static, so it is shared by every instance of this listener.
		 */
		private static DeleteMultiplePropertyGUI pane;

		private ConfigDescription configDescription;

		private JComponent parent;

		private Config config;

		private PropertyTable pTable;

		public UnOverridePropertyActionListener() {
		}

		/**
		 * @param configDescription
		 *            the configDescription to set
		 */
		public void setConfigDescription(ConfigDescription configDescription) {
			this.configDescription = configDescription;
		}

		public void setParent(JComponent parent) {
			this.parent = parent;
		}

		public void setConfig(Config config) {
			this.config = config;
		}

		public void setpTable(PropertyTable pTable) {
			this.pTable = pTable;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// configDescription, parent, config and pTable must have been set through the setters
			// first, which addUnOverrideButton does before showing the button.
			try {
				pane = new DeleteMultiplePropertyGUI(configDescription,parent,config,pTable);
				pane.showInDialog();
			} catch (Exception e1) {
				Log.error(getClass().getName(), "defaultValues", "Cannot show Config Description Defaults : " + e);
			}
		}
	}

	/**
	 * Shows the default values of the config description in a dialog
	 */
	private static class DefaultValuesGUIActionListener implements ActionListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Static, so it is shared by every instance of this listener.
		 */
		private static ConfigDescriptionDefaultValuesGUI pane;

		private ConfigDescription configDescription;

		private JComponent parent;

		private Config config;

		/**
		 * 
		 * @param configDescription
		 * @param config
		 * @param parent
		 */
		public DefaultValuesGUIActionListener(ConfigDescription configDescription, Config config, JComponent parent) {
			this.configDescription = configDescription;
			this.config = config;
			this.parent = parent;
		}

		public void setConfig(Config config) {
			this.config = config;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// A new defaults dialog is built on every click for the description and the config
				// most recently passed to setConfig.
				pane = new ConfigDescriptionDefaultValuesGUI(configDescription, config);
				pane.showInDialog(parent);
			} catch (Exception e1) {
				Log.error(getClass().getName(), "defaultValues", "Cannot show Config Description Defaults : " + e);
			}
		}
	}

	/**
	 * Read-only property whose value is the validation message of the child
	 * config with the property's name
	 */
	private static class ValidationMessageProperty extends Property {

		private static final long serialVersionUID = 1L;

		private Config config;

		public ValidationMessageProperty(String name, Config config) {
			super(name);
			this.config = config;
		}

		public ValidationMessageProperty(String name, Config config, String description, Class type, String category) {
			super(name, description, type, category);
			this.config = config;
		}

		/**
		 * Edits are discarded; the value always comes live from the validation lookup in getValue.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void setValue(Object value) {
			return;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getValue() {
			return ConfigEventController.getInstance().getValidationMessage(config.getChild(getName()));
		}

	}

	/**
	 * 
	 * This class is a custom Property, which is used to set the value and get
	 * the value to/from Config. This also serves as a renderer for the
	 * particular property.The renderer is the same as its value which is held
	 * in the config
	 * 
	 */

	public class ConfigProperty extends Property {

		private static final long serialVersionUID = -3739511507958060504L;

		private CellEditor cellEditor = null;

		private String editorClass = null;

		/**
		 * Built by setEditor from the cell editor and its class name; used for value cells that
		 * render through a combo box.
		 */
		private TableCellRenderer customListCellRenderer;

		private PropertiesColorRenderer propertyColorRenderer;

		/**
		 * Inline rows span both columns and edit through an InlineEditorPanel instead of a normal
		 * cell editor.
		 */
		private boolean isInlineComponent = false;

        public ConfigProperty(String name, String description, Class type, String category) {
            this(name, description, type, category, false);
        }

		public ConfigProperty(String name, String description, Class type, String category, boolean isInlineComponent) {
			super(name, description, type, category);
			this.isInlineComponent = isInlineComponent;
		}

        public ConfigProperty(String name, String description, Class type, String category, ConverterContext context) {
            this(name, description, type, category, context, false);
        }

		public ConfigProperty(String name, String description, Class type, String category, ConverterContext context,
				boolean isInlineComponent) {
			super(name, description, type, category, context);
			this.isInlineComponent = isInlineComponent;
		}

		public void setEditor(CellEditor cellEditor, String editorClass) {
			this.cellEditor = cellEditor;
			this.editorClass = editorClass;
			customListCellRenderer = new CustomComboBoxRenderer(cellEditor, editorClass);
		}

		public CellEditor getEdtior() {
			return cellEditor;
		}

		/**
		 * As an inner class, every read and write goes to the child of the editor's current
		 * config, so rows follow updatePropertyEditor without being recreated. The child must
		 * exist, which set ensures for every listed key.
		 */
		@Override
		public void setValue(Object value) {
			Object old = getValue();
			if (!JideSwingUtilities.equals(old, value)) {
				config.getChild(getName()).setValue(value);
				firePropertyChange("value", old, value);

				// Lets other editors react first, then inline panels are synced and the dependency
				// rules and row visibility recalculated.
				onConfigChange(getName(), value, old);

				// Both inline panels receive the new value and run their post-OK hooks, so the
				// painted panel matches the edited one.
				if (isInlineComponent) {
					InlineEditorRenderer editorRenderer = propKeyToEditorRenderer.get(getName());
					if (editorRenderer != null) {
						editorRenderer.setEditorValue(value);
						editorRenderer.editorPostOkHook();
					}
				}
				configureDependencies();
				updateGUI();
			}

		}

		/**
		 * Null when the config has no child with this key.
		 */
		@Override
		public Object getValue() {
			Config child = config.getChild(getName());
			if (child != null) {
				return child.getValue();
			}
			return null;
		}

		/**
		 * @return true if there's a value set
		 */
		public boolean hasValue() {
			// True when a child exists for the key, whether or not its value is null.
			return config.getChild(getName()) != null;
		}

		@Override
		public TableCellRenderer getTableCellRenderer(int column) {
            // Only the value column gets a type-specific renderer; the checks below run in order
            // and the first match wins.
            int columnIndex = TableModelWrapperUtils.getActualColumnAt(pTable.getModel(), column, tableModel);
			if (columnIndex == 1) {
				// Primitive and boxed booleans render as left-aligned checkboxes.
				if (getType() != null && (Boolean.class.isAssignableFrom(getType()) || boolean.class.isAssignableFrom(getType()))) {
                    BooleanCheckBoxCellRenderer booleanRenderer = new BooleanCheckBoxCellRenderer();
                    booleanRenderer.setHorizontalAlignment(SwingConstants.LEFT);
                    return booleanRenderer;
				}
				if (getType() != null && RadioButtonBooleanEditor.class.isAssignableFrom(getType())) {
					return new RadioButtonBooleanRenderer();
				}
				if (getType() != null && String.class.isAssignableFrom(getType())) {
					ConfigDescription childCd = configDescription.getChild(getName());
					// String values whose description asks for masking use a password renderer,
					// with the intelligent-masking pattern when that custom property holds a
					// String.
					if (childCd != null && childCd.isObfuscate()) {
						Object maskingCustomProperty = childCd
								.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey());
						PasswordCellRenderer passwordCellRenderer = null;
						if (maskingCustomProperty != null && maskingCustomProperty instanceof String) {
							String maskingPattern = (String) maskingCustomProperty;
							passwordCellRenderer = new CustomPasswordCellRenderer(maskingPattern);
						}
						else {
							passwordCellRenderer = new CustomPasswordCellRenderer();
						}
						return passwordCellRenderer;
					}
				}
				// Double and float types, primitive or boxed, go through the decimal-format
				// renderer.
				if (getType() != null  && (Double.class.isAssignableFrom(getType()) || double.class.isAssignableFrom(getType()) 
						|| float.class.isAssignableFrom(getType()) || Float.class.isAssignableFrom(getType()))) {
					return new ConfigDecimalFormatRenderer();
				}
				// Types other than List whose description is marked for list-combo rendering wrap
				// customListCellRenderer.
				if (!List.class.equals(getType()) && ValueProviderHelper.isListComboBoxRenderProperty(configDescription.getChild(getName()))) {
					return new CustomListComboCellRenderer(customListCellRenderer, configDescription.getChild(getName()));
				}
				// Color values paint as a button-less ColorComboBox built for each paint; a
				// non-Color value paints an empty combo.
				if(getType() != null && Color.class.equals(getType())) {
				    TableCellRenderer listCellRenderer = new TableCellRenderer() {
                        
                        @Override
                        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                int column) {
                            Object childValue = getValue();
                            if(childValue != null && childValue instanceof Color) {
                                Color color = (Color)childValue;
                                ColorComboBox combo = new ColorComboBox();
                                combo.setSelectedItem(color);
                                combo.setPreferredSize(new Dimension(100,20));
                                combo.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
                                combo.setButtonVisible(false);
								return combo;
                            }
							return JideSwingUtilities.createTopPanel(new ColorComboBox());
                        }
                    };
                    return listCellRenderer;
				}
				// Both fields are set together by setEditor; until then the default renderer
				// applies.
				if (cellEditor != null && editorClass != null) {
					return customListCellRenderer;
				}
			}
			return super.getTableCellRenderer(column);
		}

		public boolean isInlineComponent() {
			return isInlineComponent;
		}
	}

	/**
	 * Used for the overridden view.
	 */
	private PropertyTableModel<Property> getGlobalPropertiesTableModel(Collection<ConfigProperty> collection) {
		PropertyTableModel<Property> tableModel = null;

		tableModel = new PropertyTableModel<Property>(new ArrayList<Property>(collection)) {

			private static final long serialVersionUID = 1L;

			/**
			 * shows only the Name and Value columns
			 */
			@Override
			public int getColumnCount() {
				// Only the name and value columns are shown.
				return 2;
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return super.getColumnClass(columnIndex);
			}

			@Override
			public String getColumnName(int column) {
				return super.getColumnName(column);
			}

			/**
			 * sets the values, for the columns that are not part of effective
			 * config framework the default implementation handles it, for
			 * others its handled by underlying editors.
			 */
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

				// Inline rows in the first two columns write through ConfigProperty.setValue;
				// other rows use the default path, and later columns pass null to the property.
				final Property property = getPropertyAt(rowIndex);
				if (columnIndex <= 1) {
					if (property instanceof ConfigProperty) {
						if (((ConfigProperty) property).isInlineComponent) {
							((ConfigProperty) property).setValue(aValue);
							return;
						}
					}
					super.setValueAt(aValue, rowIndex, columnIndex);
				}
				else {
					if (property instanceof ConfigProperty) {
						property.setValueAt(null, columnIndex);

					}
				}
			}

			/**
			 * for the 1st 2 columns the default implementation returns the
			 * value, for the remaining columns a remove button is returned
			 */
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// Columns past the value column return a fresh remove button for config rows and
				// an empty string otherwise.
				if (columnIndex <= 1) {
					return super.getValueAt(rowIndex, columnIndex);
				}

				final Property property = getPropertyAt(rowIndex);
				if (property instanceof ConfigProperty) {
					final JideButton button = new JideButton(IconsFactory.getImageIcon(ConfigUIUtil.class,
							ConfigConstants.ICON_NAME.REMOVE_PROPERTY.toString()));
					button.setButtonStyle(ButtonStyle.TOOLBAR_STYLE);
					button.setPreferredSize(new Dimension(12, 5));
					button.setMaximumSize(new Dimension(12, 5));
					button.setEnabled(true);
					return button;
				}
				else {
					return "";
				}
			}

			/**
			 * for the 1st 2 columns the default implementation handles for the
			 * remaining columns JButton will be set.
			 */
			@Override
			public Class<?> getCellClassAt(int row, int column) {
				// Columns after the value column report JButton as their cell class so the button
				// is rendered.
				if (column <= 1) {
					return super.getCellClassAt(row, column);
				}
				else {
					return JButton.class;
				}
			}

			/**
			 * for the columns after the 1st 2 it returns a constant editor
			 * context, the default implementation handles the rest
			 */
			@Override
			public EditorContext getEditorContextAt(int row, int column) {
				// Columns after the value column share one editor context, so a single editor
				// registration serves every remove button.
				if (column > 1) {
					return new EditorContext(OVERRIDDENCONTEXT);
				}
				return super.getEditorContextAt(row, column);
			}

		};
		return tableModel;
	}

	/**
	 * 
	 * This class is the custom panel used for the inline editors. It contains a
	 * label which shows the display name of the property and the Editor added
	 * for the above label. This panel will be used in the table cell as a
	 * renderer and also as a editor. So separate panels needs to created for
	 * both renderer and editor
	 * 
	 */
	public class InlineEditorPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private Editor editor;

		private Property property;

		private JLabel label = new JLabel();

		private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		/**
		 * The status bar given to editors that ask for a multi-line one.
		 */
		private MultiLineStatusBar multiLineStatusBar = MultiLineStatusBar.getInstance();

		private boolean isEditor;

		private boolean isEnabled;

		/**
		 * Leaves the layout unset and the label unadded; InlineEditorRenderer always uses the
		 * boolean constructor.
		 */
		public InlineEditorPanel() {
		}

		public InlineEditorPanel(boolean isEditor) {
			this.isEditor = isEditor;
			initGUI();

		}

		/**
		 * Must be called before the panel is shown: it sets the label text and adds the editor
		 * component.
		 */
		public void setProperties(Editor editor, Property property) {
			this.editor = editor;
			this.property = property;
			initPanel();
		}

		private void initGUI() {
			setFocusable(true);
			setLayout(new BorderLayout());
			label.setOpaque(true);
			add(label, BorderLayout.PAGE_START);
			initSplitPane();
		}

		private void initSplitPane() {
			splitPane.setResizeWeight(.8);
			splitPane.setOneTouchExpandable(true);
		}

		private void initPanel() {
			label.setText(property.getDisplayName());
			setBottomComponent();
		}

		/**
		 * Editors asking for a single-line status bar get one below them; a multi-line bar goes
		 * under the editor in a vertical split; editors that are not customizers are added
		 * directly.
		 */
		private void setBottomComponent() {
			if (editor instanceof CustomCellEditorCustomizer) {
				StatusBarType statusBarType = ((CustomCellEditorCustomizer) editor).needStatusBar();
				if (statusBarType != null) {
					IStatusBar statusBar = null;
					if (StatusBarType.SINGLE_LINE == statusBarType) {
						statusBar = ComboBoxStatusBar.getInstance();
						JPanel lowerPanel = new JPanel(new BorderLayout());
						lowerPanel.add((Component) statusBar, BorderLayout.CENTER);
						add(lowerPanel, BorderLayout.SOUTH);
					}
					else if (StatusBarType.MULTI_LINE == statusBarType) {
						statusBar = multiLineStatusBar;
						splitPane.setTopComponent(editor.getEditorComponent());
						splitPane.setBottomComponent((Component) statusBar);
						add(splitPane);
					}
					if (statusBar != null) {
						((CustomCellEditorCustomizer) editor).setStatusBar(statusBar);
					}
				}
			}
			else {
				add(editor.getEditorComponent(), BorderLayout.CENTER);
			}
			// Applies the single-property sizing rule as soon as the content is in place.
			setSize();
		}

		/**
		 * sets the value to the editor
		 * 
		 * @param value
		 */
		public void setValue(Object value) {
			editor.set(value);
		}

		/**
		 * returns the value back from the editors
		 * 
		 * @return the value
		 */
		public Object getValue() {
			try {
				return editor.get();
			} catch (Exception e) {
				Log.error(this.getClass().getName(), "getValue", "Error while getting value from inline eidtor panel : " + e.getMessage());
			}
			return null;
		}

		/**
		 * Besides recording the flag, this switches the editor's editable state and the label's
		 * enabled state.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			isEnabled = enabled;
			editor.setEditable(enabled);
			label.setEnabled(enabled);
		}

		@Override
		public boolean isEnabled() {
			return isEnabled;
		}

		public void setSize() {
			// Only when the description has a single property does the panel stretch to the scroll
			// pane height, e.g. a 500x300 scroll pane gives a preferred height of 300. The resize
			// is skipped only when both dimensions are zero or less.
			if (propertyMap.size() == 1) {
				Dimension scrollPaneSize = pPane.getScrollPane().getSize();

				if (scrollPaneSize.getWidth() <= 0 && scrollPaneSize.getHeight() <= 0)
					return;

				int scrollPaneHeight = (int) scrollPaneSize.getHeight();
				setPreferredSize(new Dimension(getWidth(), scrollPaneHeight));
			}
		}

		public Editor getEditor() {
			return editor;
		}

		public JLabel getLabel() {
			return label;
		}

		/**
		 * Delegates to the renderer kept for this property so both inline panels get the same icon
		 * labels.
		 */
		public void customizeLabel(JLabel iconLabel1, JLabel iconLabel2) {
			InlineEditorRenderer editorRenderer = propKeyToEditorRenderer.get(property.getName());
			if (editorRenderer != null) {
				editorRenderer.customizeLabelForInlinePanel(iconLabel1, iconLabel2);
			}
		}

	}

	/**
	 * 
	 * This class acts as the editor renderer. It has the custom panels for both
	 * (editors & renderers). Returns the proper panel based on whether its an
	 * editor or a renderer. Also serves the need of the label customization
	 * i.e., when error icon is present along with the info icon, both of them
	 * needs to be shown. This class has the capability to show both in the
	 * panel. Also handles the editorPreOkHook and editorPostOkHooks for the
	 * inline components
	 * 
	 *
	 */

	public class InlineEditorRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

		private static final long serialVersionUID = 1L;

		/**
		 * The editor used by the editing panel.
		 */
		private Editor editor;

		/**
		 * A second editor for the painting panel, so editing and painting never share one
		 * component.
		 */
		private Editor rendererEditor;

		private Property property;

		private InlineEditorPanel inlineEditorPanel;

		private InlineEditorPanel inlineRendererPanel;

		/**
		 * Separate panels are kept because Swing keeps the editor component inside the table while
		 * it paints other cells with the renderer component.
		 */
		public InlineEditorRenderer() {
			inlineEditorPanel = new InlineEditorPanel(true);
			inlineRendererPanel = new InlineEditorPanel(false);
		}

		public void setProperty(Property property) {
			this.property = property;
			init();
		}

		/**
		 * The first getEditor call takes the registered internal editor; when the second call gets
		 * that same instance back, it asks ConfigEditorFactory for a fresh one, giving the
		 * renderer panel its own editor.
		 */
		private void init() {
			editor = getEditor();
			inlineEditorPanel.setProperties(editor, property);
			rendererEditor = getEditor();
			inlineRendererPanel.setProperties(rendererEditor, property);
		}

		private void setEditorValue(Object value) {
			editor.set(value);
			rendererEditor.set(value);
		}

		/**
		 * Runs the pre-OK hook before reading, so OperationListenerEditor editors can finalise
		 * their value first.
		 */
		@Override
		public Object getCellEditorValue() {
			try {
				if (editor instanceof OperationListenerEditor)
					((OperationListenerEditor) editor).preOkHook();
				return editor.get();
			} catch (Exception e) {
				Log.error("InlineEditorRenderer", "getCellEditorValue", "Error while getting cell editor value : " + e.getMessage());
			}
			return null;
		}

		/**
		 * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
		 */
		@Override
		public boolean isCellEditable(EventObject e) {
			return true;
		}

		/**
		 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
		 *      java.lang.Object, boolean, int, int)
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The table's value argument is not used; each panel's editor already holds the child
			// config's value.
			return getTableCellComponent(true);
		}

		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
		 *      java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			return getTableCellComponent(false);
		}

		public void editorPreOkHook(Editor editor) {
			if (editor instanceof OperationListenerEditor)
				((OperationListenerEditor) editor).preOkHook();
		}

		/**
		 * Both editors get the post-OK hook, keeping editor and renderer panels in step after a
		 * value is applied.
		 */
		public void editorPostOkHook() {
			if (editor instanceof OperationListenerEditor) {
				((OperationListenerEditor) editor).postOkHook();
				((OperationListenerEditor) rendererEditor).postOkHook();
			}
		}

		/**
		 * Both panels are switched together, so painting and editing always show the same enabled
		 * state.
		 */
		public void setEditable(boolean editable) {
			inlineEditorPanel.setEnabled(editable);
			inlineRendererPanel.setEnabled(editable);
		}

		/**
		 * Each call refreshes size and runs the pre-OK hook on that panel's editor; the editor
		 * panel also takes over the icon currently on the renderer label.
		 */
		private Component getTableCellComponent(boolean isEditor) {
			if (isEditor) {
				inlineEditorPanel.setSize();
				setIcon();
				editorPreOkHook(inlineEditorPanel.getEditor());
				return inlineEditorPanel;
			}
			inlineRendererPanel.setSize();
			editorPreOkHook(inlineRendererPanel.getEditor());
			return inlineRendererPanel;
		}

		/**
		 * copies the renderer label icon to the editor label
		 */
		private void setIcon() {
			inlineEditorPanel.getLabel().setIcon(inlineRendererPanel.getLabel().getIcon());
		}

		private void setInitialEditorValue(Editor editor) {
			Config childConfig = config.getChild(property.getName());
			if (childConfig != null) {
				editor.set(childConfig.getValue());
			}
		}

		/**
		 * based on the property returns the editor
		 * 
		 * @return
		 */
		private Editor getEditor() {
			// Null when the registered cell editor does not wrap an internal Editor.
			Editor editor = null;
			CellEditor cellEditor = CellEditorManager.getEditor(property.getType(), property.getEditorContext());
			if (cellEditor instanceof ConfigPropertyCellEditor) {
				editor = ((ConfigPropertyCellEditor) cellEditor).getEditor();
			}
			// If ConfigEditorFactory fails, the shared registered editor is kept after logging.
			if (this.editor != null && this.editor == editor) {
				try {
					editor = ConfigEditorFactory.getEditor(configDescription.getChild(property.getName()));
				} catch (Exception e) {
					Log.info(this.getClass().getName(), "getEditor", "Error while getting editor " + e.getMessage());
				}
			}
			// The new editor starts with the child config's stored value, if the child exists.
			setInitialEditorValue(editor);
			return editor;
		}

		@SuppressWarnings("boxing")
		public void customizeLabelForInlinePanel(JLabel iconLabel1, JLabel iconLabel2) {

			customize(inlineRendererPanel, iconLabel1, iconLabel2);
			customize(inlineEditorPanel, iconLabel1, iconLabel2);
		}

		/**
		 * @param panel
		 * @param iconLabel1
		 * @param iconLabel2
		 */
		private void customize(InlineEditorPanel panel, JLabel iconLabel1, JLabel iconLabel2) {
			// The label is turned into a horizontal container holding copies of both icon labels,
			// 4 pixels apart, because one component cannot belong to two panels at once.
			JLabel label = panel.getLabel();

			label.setLayout(new BoxLayout(label, BoxLayout.X_AXIS));
			label.removeAll();

			JLabel iconLabel1Clone = new JLabel(iconLabel1.getText());
			iconLabel1Clone.setIcon(iconLabel1.getIcon());
			label.add(iconLabel1Clone);

			label.add(Box.createRigidArea(new Dimension(4, 0)));

			JLabel iconLabel2Clone = new JLabel(iconLabel2.getText());
			iconLabel2Clone.setIcon(iconLabel2.getIcon());
			label.add(iconLabel2Clone);

			panel.revalidate();
		}

	}

	/**
	 * Static, so the position is shared by every editor instance.
	 */
	private static void saveSplitPaneLocation(int dividerLocation) {
		SPLIT_PANE_LOCATION = dividerLocation;

	}

	private static void saveUDFSplitPaneLocation(int dividerLocation) {
		UDF_SPLIT_PANE_LOCATION = dividerLocation;

	}

    private void retrieveGlobalConfigColorProperties() {
        // Under a dark theme the theme colors always win; otherwise colors stored in System
        // Configuration are used when they are Color instances. Without System Configuration the
        // current colors stay.
        Config systemConfiguration = ConfigCollectionManager.getInstance().getNonConfigDescriptionCollection()
				.lookupByConfigPath(new ConfigPath("/System Configuration", "System Configuration"));
		if (systemConfiguration != null && com.aldavio.themes.ThemeFactory.isDark()) {
			requiredPropertyBackGroundColor = com.aldavio.themes.ThemeFactory.getThemeManager()
					.getMandatoryConfigdescriptionBackgroundColor();
			optionalPropertyBackGroundColor = com.aldavio.themes.ThemeFactory.getThemeManager()
					.getOptionalConfigdescriptionBackgroundColor();
		}
		else if (systemConfiguration != null) {
            Object requiredPropertyBackgroundColor = systemConfiguration.getValue("Required Property Background");
            if (requiredPropertyBackgroundColor != null && requiredPropertyBackgroundColor instanceof Color) {
				requiredPropertyBackGroundColor = (Color) requiredPropertyBackgroundColor;
            }
            Object optionalPropertyBackgroundColor = systemConfiguration.getValue("Optional Property Background");
            if (optionalPropertyBackgroundColor != null && optionalPropertyBackgroundColor instanceof Color) {
				optionalPropertyBackGroundColor = (Color) optionalPropertyBackgroundColor;
            }
        }
    }

	/**
	 * enable/disable dependent config descriptions that needs to be enabled or
	 * disabled based on the values provided on other config description
	 * 
	 * @param propertyValue
	 * @param userDefinedValue
	 * @param type
	 * @param cd
	 * @return
	 */
	private boolean isConfigDescriptorsToBeEnabled(Object propertyValue, String userDefinedValue, Class<?> type, ConfigDescription cd) {
		// Boolean master: when the dependency key equals the master's own key, the master's
		// Boolean value decides; otherwise the value is compared with PropertyFile.isTrue of the
		// key. A null value or key disables.
		boolean enable = true;
		if (boolean.class.equals(type) || Boolean.class.equals(type)) {
			if (userDefinedValue != null && propertyValue != null) {
				if (userDefinedValue.equals(cd.getKey())) {
					boolean booleanValue = ((Boolean) propertyValue).booleanValue();
					if (booleanValue) {
						enable = true;
					}
					else
						enable = false;
				} else if (propertyValue.equals(PropertyFile.isTrue(userDefinedValue.toString())))
					enable = true;
				else
					enable = false;

			}
			else
				enable = false;
		}
		else {
			// Non-boolean master: matches when both are null or when the value's string equals the
			// key, e.g. "Fixed" against key "Fixed" enables.
			if (propertyValue == null && userDefinedValue == null) {
				enable = true;
			}
			else if (propertyValue != null && userDefinedValue != null && propertyValue.toString().equals(userDefinedValue)) {
				enable = true;
			}
			else {
				enable = false;
			}

		}
		return enable;
	}
	
	private ConfigDescription getPermissionedLeafConfigDescription(String fieldKey, String category) {
		// Linear search of configDscList by key only; the category argument is not compared. Null
		// when the user may not see the key.
		for(ConfigDescription cd : configDscList) {
			if(cd.getKey().equals(fieldKey)) {
				return  cd;
			}
		}
		return null;		
	}

    @Override
    public void setPropertyValue(String propertyKey, Object value) {
		// Only ends editing of an inline row; stopping the cell editor makes the table take its
		// value through getCellEditorValue. Other keys are ignored.
		InlineEditorRenderer editorRenderer = propKeyToEditorRenderer.get(propertyKey);
		if (editorRenderer != null) {
            editorRenderer.stopCellEditing();
        }
    }

	/**
	 * Renderer for the property name column; also supplies the actual cell
	 * renderer for the current property
	 */
	private class PropertyKeyIconRenderer extends PropertyTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * The property of the row most recently rendered, which getActualCellRenderer picks its
		 * renderer by.
		 */
		private Property property;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
            int actualRowIndex = TableModelWrapperUtils.getActualRowAt(pTable.getModel(), row, tableModel);
			property = tableModel.getPropertyAt(actualRowIndex);
			// Rows always render as unfocused.
			return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		}

		/**
		 * @return the cached renderer for the current property, created on
		 *         first use
		 */
		public TableCellRenderer getActualCellRenderer() {
			// Before any row has rendered, a fresh uncached renderer is returned.
			if (property == null) {
				return new PropertiesColorRenderer(new ConfigErrorRenderer(config, pTable, tableModel, new ConfigChangeRenderer(
						config, pTable, tableModel)), configDescription, tableModel, requiredPropertyBackGroundColor,
						optionalPropertyBackGroundColor, true);
			}
			// Renderers are cached per key, so each row keeps one renderer chain across repaints
			// until updateRenderers clears the cache.
			TableCellRenderer actualCellRenderer = propKeyToActualRendererMap.get(property.getName());
			if (actualCellRenderer == null) {
				// Inline rows get their InlineEditorRenderer, created here if needed, passed into
				// the change renderer.
				if (property instanceof ConfigProperty && ((ConfigProperty) property).isInlineComponent) {
					InlineEditorRenderer editorRenderer = propKeyToEditorRenderer.get(property.getName());
					if (editorRenderer == null) {
						editorRenderer = new InlineEditorRenderer();
						editorRenderer.setProperty(property);
						propKeyToEditorRenderer.put(property.getName(), editorRenderer);
					}
					actualCellRenderer = new PropertiesColorRenderer(new ConfigErrorRenderer(config, pTable, tableModel,
							new ConfigChangeRenderer(config, pTable, tableModel, editorRenderer)), configDescription, tableModel,
							requiredPropertyBackGroundColor, optionalPropertyBackGroundColor, true);
					propKeyToActualRendererMap.put(property.getName(), actualCellRenderer);
				}
				else {
					actualCellRenderer = new PropertiesColorRenderer(new ConfigErrorRenderer(config, pTable, tableModel,
							new ConfigChangeRenderer(config, pTable, tableModel)), configDescription, tableModel,
							requiredPropertyBackGroundColor, optionalPropertyBackGroundColor, true);
					propKeyToActualRendererMap.put(property.getName(), actualCellRenderer);
				}

			}
			return actualCellRenderer;
		}

		/**
		 * Rebuilds the superclass's inner renderer against pTable; updatePropertyEditor calls this
		 * after swapping models.
		 */
		public void updateCellRenderer() {
			_cellRenderer = createMarginExpandablePanel(pTable);

		}
	}

	/**
	 * selects the property in the table based on the propertyName provided
	 * 
	 * @param propertyName
	 */
	public void setPropertySelection(String propertyName) {
		// Selects the row, then opens its value cell; focus moves into the editor only when
		// editCellAt reports that editing started.
		Property property = propertyMap.get(propertyName);
		int rowIndex = TableModelWrapperUtils.getRowAt(pTable.getModel(), tableModel, tableModel.getPropertyIndex(property));
		Row row = pTable.getRowAt(rowIndex);
		pTable.setSelectedRow(row);
		// Column 1 is the value column. The row index comes from tableModel and is mapped to the
		// table's view row.
		if(pTable.editCellAt(rowIndex, 1)) {
			Component editor = pTable.getEditorComponent();
			editor.requestFocusInWindow();
		}
	}
	
	public CellEditor getEditor(String propertyName) {
		// Returns the editor registered for the property's type and editor context.
		Property property = propertyMap.get(propertyName);
		return CellEditorManager.getEditor(property.getType(), property.getEditorContext());
	}
	
	public boolean isPropertyEnabled(ConfigDescription cd) {
		// False for keys not registered in this editor.
		Property property = propertyMap.get(cd.getKey());
		if (property != null) {
			return property.isEditable();
		}
		return false;
	}

	private void updateRenderers() {
		// Only non-inline rows are prefilled; inline rows are built lazily by
		// PropertyKeyIconRenderer because they need their InlineEditorRenderer.
		propKeyToActualRendererMap.clear();
		for (Property property : propertiesList) {
			if (property instanceof ConfigProperty && ((ConfigProperty) property).isInlineComponent) {
				continue;
			}
			TableCellRenderer renderer = new PropertiesColorRenderer(new ConfigErrorRenderer(config, pTable, tableModel,
					new ConfigChangeRenderer(config, pTable, tableModel)), configDescription, tableModel,
					requiredPropertyBackGroundColor, optionalPropertyBackGroundColor, true);
			propKeyToActualRendererMap.put(property.getName(), renderer);
		}
	}

}
