/*
 * Shows the configs of one description in a filterable, sortable table, with a combo box that
 * narrows the rows to configs assigned to a chosen user. setupTable builds the filter panel first,
 * then the table over the filter field's display model. addConfigListener registers a
 * config-manager listener for save, delete, rename, assign and unassign events, each run on the
 * event dispatch thread, and wires the combo's item listener; adds and duplicates arrive through
 * the UI controller listener instead. After most events the handlers call
 * updateTableBasedOnSelectedUser, which replays the current user selection so the item listener
 * rebuilds configTableModel, with isManualTrigger cleared to suppress the empty-result warning.
 */
package com.aldavio.configuration.ui.table;

import com.indigo.utils.Log;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideScrollPane;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.DuplicateConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.ComboBoxEditor;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

public class ConfigNavigationTable extends ConfigTable {

	private static final long serialVersionUID = 1L;

	/**
	 * Its display model is the model the table is built on, so filtering text narrows the rows
	 * shown.
	 */
	private QuickTableFilterField filterField;

	private ComboBoxEditor userComboBox;
	/**
	 * Null until the combo first selects an item; getSelectedUser maps null to "".
	 */
	protected String selectedUser;
	private JPanel filterPanel;

	// Listens for configuration save, delete, rename and assignment events
	private ConfigListener listener;
	/**
	 * Holds the label and user combo; hidden for descriptions that cannot be assigned to users.
	 */
	private JPanel mainAssPanel;

	/**
	 * May be null here; addConfigListener and removeConfigListener then fetch it from
	 * ConfigManagerStartup.
	 */
	private IConfigManager configManager;

	// False while the table refreshes itself, so no "no configs" message is shown
	private boolean isManualTrigger = true;

	public ConfigNavigationTable(ConfigDescription configDescription, Set<Config> configs, ListSelectionListener listSelectionListener,
			Map<String, IColumnValue> columnValueMap, IConfigManager configManager) {
		super(configDescription, configs, listSelectionListener, columnValueMap);
		this.configManager = configManager;
	}

	@Override
	public void setupTable() {
		setLayout(new BorderLayout());

		// filter panel
        setupFilterPanel();

        // Table
        JPanel tabelPanel = new JPanel(new BorderLayout());
        tabelPanel.add(filterPanel, BorderLayout.NORTH);
        tabelPanel.add(Box.createVerticalStrut(5));
        // filterField must already exist, which is why setupFilterPanel runs first.
        createTable(filterField.getDisplayTableModel());
        UIUtils.packColumns(_sortableTable);
        TableUtils.autoResizeAllColumns(_sortableTable);
        tabelPanel.add(new JideScrollPane(_sortableTable), BorderLayout.CENTER);
        this.add(tabelPanel, BorderLayout.CENTER);

        this.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        // Sets the assignee panel's visibility and may clear the user filter for the initial
        // description.
        enableAssigneesFilterComboBox(configTableModel.getConfigDescription());
	}
	
	private void setupFilterPanel() {
		filterPanel = new JPanel(new BorderLayout());
        filterPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5, 5));
        filterField = createTableFilterField();
        filterPanel.add(filterField, BorderLayout.CENTER); 

        // The list starts with "", the entry that means no user filter.
        userComboBox = new ComboBoxEditor(getAllUsers(), false);
        JLabel configsAssignedTo = new JLabel("Configs assigned to : ");
        mainAssPanel = new JPanel(new BorderLayout());
        mainAssPanel.add(Box.createHorizontalStrut(5),BorderLayout.WEST);
        mainAssPanel.add(configsAssignedTo, BorderLayout.CENTER);
        mainAssPanel.add(userComboBox.getEditorComponent(), BorderLayout.EAST);
        filterPanel.add(mainAssPanel, BorderLayout.EAST);
	}

	/**
	 * Builds the combo items: "" at index 0, then every user key in the order the map's key set
	 * gives them.
	 */
	private List<String> getAllUsers() {
		Set<String> users = ConfigCollectionManager.getInstance().getUserToConfigPathsMap().keySet();
		List<String> userList = new LinkedList<String>();
		userList.add("");
		userList.addAll(users);
		return userList;
	}

	public void updateFilterPanel(ConfigDescription configDescription) {
		enableAssigneesFilterComboBox(configDescription);
	}

	private void enableAssigneesFilterComboBox(ConfigDescription configDescription) {
		ConfigDescription.USER_ASSINABILITY assignability = configDescription.getAssignability();
		// Descriptions without multiple instances always fall back to the unfiltered "" entry.
		if (!configDescription.hasMultipleInstances()) {
			userComboBox.set("");
		}
		// Unassignable descriptions also get the filter cleared, so a hidden combo never keeps
		// rows filtered.
		if (assignability == ConfigDescription.USER_ASSINABILITY.UN_ASSIGNABLE) {
			userComboBox.set("");
			mainAssPanel.setVisible(false);
		} else {
			mainAssPanel.setVisible(true);
		}
	}

	public String getSelectedUser() {
		if (selectedUser == null) {
			return "";
		} else {
			return selectedUser;
		}
	}

	@Override
	protected void handleConfigAdded(AddConfigEvent addConfigEvent) {
		super.handleConfigAdded(addConfigEvent);
		Config newConfig = addConfigEvent.getNewConfig();
		// The refresh may rebuild the model, so the new config is selected only afterwards,
		// keeping the selection on the rebuilt rows.
		updateTableBasedOnSelectedUser(newConfig.getKey());
		// Select it in the table
		selectConfig(newConfig);
	}

	@Override
	public void handleConfigSaved(SaveConfigEvent saveConfigEvent) {
		super.handleConfigSaved(saveConfigEvent);
		Set<Config> configs = saveConfigEvent.getConfigs();
		Config givenConfig = null;
		// Only the first config of the saved set drives the refresh and selection; an empty set
		// does neither.
		if (!configs.isEmpty()) {
			givenConfig = configs.iterator().next();
		}
		if (givenConfig != null) {
			updateTableBasedOnSelectedUser(givenConfig.getKey());
			// Select it in the table
			selectConfig(givenConfig);
		}
	}

	@Override
	protected void handleConfigDuplicated(DuplicateConfigEvent duplicateConfigEvent) {
		super.handleConfigDuplicated(duplicateConfigEvent);
		Config newConfig = duplicateConfigEvent.getToConfig();
		updateTableBasedOnSelectedUser(newConfig.getKey());
		// Select it in the table
		selectConfig(newConfig);

	}

	@Override
	protected void handleConfigDeleted(DeleteConfigEvent deleteConfigEvent) {
		super.handleConfigDeleted(deleteConfigEvent);
		Set<ConfigPath> configPaths = deleteConfigEvent.getConfigPaths();
		// Only the first deleted path's description key is passed on; an empty set would make
		// next() throw NoSuchElementException.
		ConfigPath path = configPaths.iterator().next(); 
		updateTableBasedOnSelectedUser(path.getConfigDescriptionPath());
	}

	@Override
	protected void handleConfigRenamed(RenameConfigEvent renameConfigEvent) {
		// Renames only get the base handling; the user filter is not replayed.
		super.handleConfigRenamed(renameConfigEvent);
	}

	@Override
	protected void handleConfigAssigned(AssignConfigEvent assignConfigEvent) {
		// Unlike the other handlers, super is not called; only the first mapped path's description
		// key is used for the refresh.
		Collection<ConfigPath> configPaths = assignConfigEvent.getUserToConfigPathMap().values();
		ConfigPath path = configPaths.iterator().next(); 
		updateTableBasedOnSelectedUser(path.getConfigDescriptionPath());
	}
	
	@Override
	protected void handleConfigUnAssigned(UnassignConfigEvent unassignConfigEvent) {
		Collection<ConfigPath> configPaths = unassignConfigEvent.getUserToConfigPathMap().values();
		ConfigPath path = configPaths.iterator().next(); 
		updateTableBasedOnSelectedUser(path.getConfigDescriptionPath());
	}

	// Re-selects the current user so the item listener refreshes the table
	private void fireActionEventOfUserComboBox() {
		try {
			if ("".equals(userComboBox.get())) {
				return;
			}
			Object value = userComboBox.get();
			userComboBox.set("");
			userComboBox.set(value);
		} catch (Exception e) {
			// Failures are logged and shown to the user rather than propagated to the event
			// handler that called this.
			Log.logException(5, e);
			UIUtils.showError(e.getMessage(), this);
		}
	}

	private void setupUserComboAction() {
		JComponent comp = userComboBox.getEditorComponent();
		// The item listener needs a real JComboBox; any other editor component aborts with a
		// RuntimeException.
		if (!(comp instanceof JComboBox)) {
			throw new RuntimeException("Invalid Combo box Found");
		}
		 
		JComboBox comboBox = (JComboBox) comp;
		comboBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				try {
					// A selection change fires DESELECTED for the old item and SELECTED for the
					// new one; handling only SELECTED rebuilds the model once per change.
					if (e.getStateChange() != ItemEvent.SELECTED) {
						return;
					}
					selectedUser = (String) userComboBox.get();
					// "" means no user filter: all configs under the description key, reduced to
					// the ones the current user is privileged to see; a null lookup gives an empty
					// set.
					if ("".equals(selectedUser)) {
						Set<Config> configs = ConfigCollectionManager.getInstance()
						.getConfigGUICollection().lookupByConfigKey(
								configTableModel.getConfigDescription().getKey());
						configTableModel.updateModel(configTableModel.getConfigDescription(),
								configs == null ? Collections.EMPTY_SET : ConfigPermissionManager.getUserPrivilegedConfigs(configs),
										ConfigHelper.getIColumnValueMap(configTableModel.getConfigDescription()));
						TableUtils.autoResizeAllColumns(_sortableTable);
						return;
					} 
					// User paths are reduced to those of the shown description, then resolved to
					// configs; paths with no config in the GUI collection are skipped.
					Set<ConfigPath> configPaths = ConfigCollectionManager.getInstance().getConfigPaths(selectedUser);
					Set<ConfigPath> configPathsByConfigDescription = getConfigPathsByConfigDescription(
							configTableModel.getConfigDescription(),configPaths);

					ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection(); 
					Set<Config> filteredConfigsByAssignees = new HashSet<Config>();
					for (ConfigPath configPath : configPathsByConfigDescription) {
						Config config = configCollection.lookupByConfigPath(configPath);
						if (config == null) {
							continue;
						}
						filteredConfigsByAssignees.add(config);
					}
					
					// On a manual selection the empty table is shown with a warning and the method
					// returns. On a refresh it falls through, and the model is updated again from
					// the empty set.
					if(filteredConfigsByAssignees.isEmpty()) {
						configTableModel.updateModel(configTableModel.getConfigDescription(), Collections.EMPTY_SET , ConfigHelper.getIColumnValueMap(configTableModel.getConfigDescription()));
						TableUtils.autoResizeAllColumns(_sortableTable);
						if(isManualTrigger) {
							UIUtils.showMessage(JOptionPane.WARNING_MESSAGE,"Configs by user", "No Configs Available for "+ selectedUser, ConfigNavigationTable.this);
							return;
						}
					}
					configTableModel.updateModel(configTableModel.getConfigDescription(),
							ConfigPermissionManager.getUserPrivilegedConfigs(filteredConfigsByAssignees), 
							ConfigHelper.getIColumnValueMap(configTableModel.getConfigDescription()));
					TableUtils.autoResizeAllColumns(_sortableTable);
				} catch (Exception ex) {
					// On any failure the stored user is reset to "" and the error is logged and
					// shown.
					selectedUser = "";
					Log.logException(5, ex);
				    UIUtils.showError(ex.getMessage(), ConfigNavigationTable.this);
				}
			}
		});
	}

	/**
	 * Keeps the paths whose description path equals the description key, ignoring case, so a path
	 * under "Printers" matches key "printers". Returns a new set; the input set is not changed.
	 */
	public Set<ConfigPath> getConfigPathsByConfigDescription(ConfigDescription configDescription,
			Set<ConfigPath> configPaths) {
		Set<ConfigPath> filteredConfigPaths = new HashSet<ConfigPath>();
		for (ConfigPath configPath : configPaths) {
			if (configPath.getConfigDescriptionPath().equalsIgnoreCase(configDescription.getKey())) {
				filteredConfigPaths.add(configPath);
			}
		}
		return filteredConfigPaths;
	}

	@Override
	protected void addConfigListener() {
		// Adds and duplicates are raised in the client only, so they come through the controller.
		super.addConfigListener();
		try {
			// Created once and reused, so removeConfigListener unregisters the same instance that
			// was added.
			if (listener == null) {
				listener = createListener();
			}
			if (configManager == null) {
				configManager = ConfigManagerStartup.getInstance().getConfigManager();
			}
			// Registration failures are only logged; the table then misses manager events.
			configManager.addConfigListener(listener);
		} catch (Exception e) {
			Log.logException(5, e);
		}
		// Outside the try, so the combo is wired even when registration with the config manager
		// failed.
		setupUserComboAction();
	}

	@Override
	protected void removeConfigListener() {
		super.removeConfigListener();
		try {
			if (configManager == null) {
				configManager = ConfigManagerStartup.getInstance().getConfigManager();
			}
			// Removes the listener instance kept in the field by addConfigListener.
			configManager.removeConfigListener(listener);
		} catch (Exception e) {
			Log.logException(5, e);
		}
	}

	/**
	 * Takes only adds and duplicates from the controller; the other events come through the
	 * config manager listener.
	 */
	@Override
	protected ConfigEventController.ConfigUIListener createConfigUIListener() {
		return new ConfigEventController.ConfigUIListenerAdapter() {

			private static final long serialVersionUID = 1L;

			@Override
			public void configAdded(AddConfigEvent addConfigEvent) {
				handleConfigAdded(addConfigEvent);
			}

			@Override
			public void configDuplicated(DuplicateConfigEvent duplicateConfigEvent) {
				handleConfigDuplicated(duplicateConfigEvent);
			}
		};
	}

	/**
	 * Every callback defers its handler with invokeLater, so the table model and Swing components
	 * are updated on the event dispatch thread.
	 */
	private ConfigListener createListener() {
		return new ConfigListenerAdapter() {

			private static final long serialVersionUID = 1L;

			@Override
			public void configSaved(final SaveConfigEvent saveEvent) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						handleConfigSaved(saveEvent);
					}
				});
			}

			@Override
			public void configDeleted(final DeleteConfigEvent deleteEvent) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						handleConfigDeleted(deleteEvent);
					}
				});
			}

			@Override
			public void configRenamed(final RenameConfigEvent renameEvent) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						handleConfigRenamed(renameEvent);
					}
				});
			}

			@Override
			public void configAssigned(final AssignConfigEvent assignEvent) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						handleConfigAssigned(assignEvent);
					}
				});
			}

			@Override
			public void configUnassigned(final UnassignConfigEvent unassignEvent) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						handleConfigUnAssigned(unassignEvent);
					}
				});
			}
		};
	}

	/**
	 * Runs only when shouldFireUserCombo accepts the key. The flag is cleared just for the replay;
	 * fireActionEventOfUserComboBox catches its own exceptions, so the flag is always restored.
	 */
	private void updateTableBasedOnSelectedUser(String key) {
		if (shouldFireUserCombo(key)) {
			isManualTrigger = false;
			fireActionEventOfUserComboBox();
			isManualTrigger = true;
		}
	}
}
