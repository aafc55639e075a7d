package com.aldavio.configuration.ui.table;

import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.PasswordCellRenderer;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideScrollPane;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.DuplicateConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.ConfigSelectionEvent;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * A table showing a list of configurations in a flat table format without any grouping or hierarchy.
 * 
 *
 */
public class ConfigTable extends JPanel {

	private static final long serialVersionUID = 1L;
	
	// the config description for the configs in the table
	private ConfigDescription configDescription;
	
	/**
	 * The table header for this scroll pane
	 */
	protected AutoFilterTableHeader _header;
	
	private QuickTableFilterField filterField;
	
	/**
	 * The table that will show in this pane
	 */
	protected SortableTable _sortableTable; 

	
	/**
	 * The model for the table
	 */
	protected ConfigTableModel configTableModel;

	/**
	 * The listener to add and remove configs from the table.
	 */
	protected ConfigEventController.ConfigUIListener configListener = createConfigUIListener();
	
	/**
	 * Listens for when a member of the table is selected to fire an event.
	 */
    protected ListSelectionListener listSelectionListener;

	/**
	 * Constructor.
	 * 
	 * @param configDescription		the description of the configs in the table
	 * @param configs	the initial set of configs to show in the table
	 */
	public ConfigTable(ConfigDescription configDescription, Set<Config> configs) {
	    this(configDescription,configs,null,null);
	}
	/**
	 * Constructor with custom selection listener and specials columns.
	 * 
	 * @param configDescription		the description of the configs in the table
	 * @param configs	the initial set of configs to show in the table
	 * @param listSelectionListener lister for firing the ItemSelected events. If <code>null</code> a default
	 * listener will be used, which will fire a {@link ConfigSelectionEvent}
	 *  @param columnValueMap	if specified a map of additional columns shown before the regular columns
	 */
	public ConfigTable(ConfigDescription configDescription, Set<Config> configs, ListSelectionListener listSelectionListener,
			Map<String,IColumnValue> columnValueMap) {
		assert(configDescription != null);
		assert(configs != null);
		
		this.configDescription = configDescription;
		configTableModel = new ConfigTableModel(configDescription, configs,columnValueMap);
		// A null listener is replaced by the default one, which publishes a ConfigSelectionEvent
		// through ConfigEventController.
		this.listSelectionListener = (listSelectionListener==null)?createDefaultSelectionListener():listSelectionListener;
		// setupTable must run before addListener, because addTableSelectionListener reads
		// _sortableTable, which setupTable creates.
		setupTable();
		addListener();
	}
	
	/**
	 * @return Returns the selected configs.
	 */
	public Set<Config> getSelectedConfigs() {
		// A LinkedHashSet keeps the result in view order, from the top selected row down.
		Set<Config> selectedConfigs = new LinkedHashSet<Config>();
		List<Config> configList = configTableModel.getConfigs();
		// This snapshot is indexed by model row, which is the kind of index actualRowIndex holds.
		Config[] configArray = configList.toArray(new Config[configList.size()]);
		
		// Both indexes are -1 when nothing is selected, and the range check below then returns an
		// immutable empty set.
		int startIndex = _sortableTable.getSelectionModel().getMinSelectionIndex();
		int endIndex = _sortableTable.getSelectionModel().getMaxSelectionIndex();
		
		// Check to make sure that the indexes are within range
		if( startIndex < 0 || startIndex >= _sortableTable.getRowCount() ||
				endIndex < 0 || endIndex >= _sortableTable.getRowCount() ) {
					
		    // Return an empty set
		    return Collections.emptySet();
		}
		
        for( int rowIndex = startIndex; rowIndex <= endIndex; rowIndex++ ) {
        	if( _sortableTable.getSelectionModel().isSelectedIndex(rowIndex) ) {
                // Converts a view row to a ConfigTableModel row by unwrapping the filter and sort
                // models. For example, if sorting shows model row 4 as view row 0, selecting view
                // row 0 yields configArray[4].
                int actualRowIndex = TableModelWrapperUtils.getActualRowAt(_sortableTable.getModel(), rowIndex, ConfigTableModel.class);
                selectedConfigs.add(configArray[actualRowIndex]);
            }
        }

        return selectedConfigs;
	}

	/**
	 * Brings a config to 'selected state' in the table.
	 * 
	 * @param config
	 */
	public void selectConfig(Config config) {
	    // A config of another description returns early and keeps the current selection. A null
	    // config still goes on to the lookup below.
	    if (isOfAnotherDescription(config)) {
	        return;
	    }
		List<Config> configList = configTableModel.getConfigs();
		if (configList!=null) {
			int index = configList.indexOf(config);
			// A config missing from the model clears the selection rather than leaving a stale row
			// selected.
			if (index == -1) {
			    _sortableTable.getSelectionModel().clearSelection();
			    return;
			}
			// Maps the model row outward through the wrapping models and then to a view row. A
			// result of -1 means the row is not visible, and the current selection is left as it
			// is.
			index = TableModelWrapperUtils.getRowAt(_sortableTable.getModel(), configTableModel, index);
			index = _sortableTable.convertRowIndexToView(index);
			if (index == -1) {
			    return;
			}
			if (index <= _sortableTable.getRowCount()) {
			    _sortableTable.setRowSelectionInterval(index, index);
			    _sortableTable.scrollRowToVisible(index);
			    TableUtils.autoResizeAllColumns(_sortableTable);
			} 
		}
	}
	
	/**
	 * True when the config is not null and belongs to a description other than this table's.
	 */
	private boolean isOfAnotherDescription(Config config) {
	    return (configDescription!=null) && (config!=null) && (!configDescription.getKey().equals(config.getKey()));
	}

	/**
	 * Indicates whether the combo for the user defined fields should get updated.
	 * 
	 * @param key	key of the config description
	 * 
	 * @return boolean	Indicates whether the combo for the user defined fields should get updated
	 */
	public boolean shouldFireUserCombo(String key) {
	    // True only when the key equals this table's description key. A null key gives false.
	    if ((configDescription!=null) && (key!=null) && (configDescription.getKey().equals(key))) {
	        return true;
	    }
	    
	    return false;
	}

	/**
	 * Updates the table model.
	 * 
	 * @param configDesc	config description
	 * @param configs	set of configs
	 * @param preserveSelectedConfig	the config which should be selected after the update
	 */
	public void updateTable(ConfigDescription configDesc, Set<Config> configs, Config preserveSelectedConfig) {
	    // The description is replaced before selectConfig runs, so its key check compares against
	    // the new description.
	    this.configDescription = configDesc;
		// The extra leading columns are rebuilt from the new description through ConfigHelper
		// rather than reused from the constructor.
		configTableModel.updateModel(configDesc, configs,ConfigHelper.getIColumnValueMap(configDesc));
		TableUtils.autoResizeAllColumns(_sortableTable);
		selectConfig(preserveSelectedConfig);
	}
	
	/**
	 * Returns the table model for this config table.
	 * 
	 * @return The table model for this config table
	 */
	public ConfigTableModel getTableModel() {
		return configTableModel;
	}
	
	/**
	 * Returns the table for this config table.
	 * 
	 * @return The table for this config table
	 */
	public SortableTable getTable() {
        return _sortableTable;
    }
	
	/**
	 * Closes the table and removes the listener.
	 */
	public void close() {
	    // Must be called when the table is discarded, otherwise the ConfigEventController
	    // singleton keeps calling this table's handlers.
	    removeListener();
	}
	
    /**
     * Adds the config listener and the table selection listener.
     */
    protected void addListener() {
        addConfigListener();
        addTableSelectionListener();
    }
    
    /**
     * Removes the config listener and the table selection listener.
     */
    protected void removeListener() {
        removeConfigListener();
        removeTableSelectionListener();
    }
    
	/**
	 * Adds the listener that will modify the table if configs are added or removed anywhere in the client.
	 */
	protected void addConfigListener()  {
		ConfigEventController.getInstance().addConfigListener(configListener);
	}
	
	/**
	 * Removes the previous listener that will modify the table if configs are added or removed.
	 */
	protected void removeConfigListener()  {
		ConfigEventController.getInstance().removeConfigListener(configListener);
	}	
	
	/**
	 * Creates the listener that will modify the table if configs are added or removed anywhere in the client.
	 * 
	 * @return the listener
	 */
	protected ConfigEventController.ConfigUIListener createConfigUIListener()  {
	    // Each callback only forwards to a protected handle method, so subclasses change behaviour
	    // by overriding those.
	    return new ConfigEventController.ConfigUIListenerAdapter() {
	    	private static final long serialVersionUID = 1L;
			
			public void configAdded(AddConfigEvent addConfigEvent) {
	        	handleConfigAdded(addConfigEvent);
	        }

	        public void configSaved(SaveConfigEvent saveConfigEvent) {
	        	handleConfigSaved(saveConfigEvent);
	        }

	        public void configDuplicated(DuplicateConfigEvent duplicateConfigEvent) {
	        	handleConfigDuplicated(duplicateConfigEvent);
	        }

	        public void configDeleted(DeleteConfigEvent deleteConfigEvent) {
	        	handleConfigDeleted(deleteConfigEvent);
	        }

	        public void configRenamed(RenameConfigEvent renameConfigEvent) {
	        	handleConfigRenamed(renameConfigEvent);
	        }
            
	        public void configAssigned(AssignConfigEvent assignEvent) {
	            handleConfigAssigned(assignEvent);
	        }
	        
            public void configUnassigned(UnassignConfigEvent unassignEvent) {
                handleConfigUnAssigned(unassignEvent);
            }

	    };
	}
	
    /**
     * Adds the item that is created in the model and table.
     * 
     * @param addConfigEvent	AddConfigEvent
     */
    protected void handleConfigAdded(final AddConfigEvent addConfigEvent) {
    	if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleConfigAdded(addConfigEvent);
				}
			});
			return;
		}
		Config config = addConfigEvent.getNewConfig();
		if (isOfAnotherDescription(config)) {
			return;
		}
		configTableModel.addConfig(config);
		_sortableTable.updateUI();
		selectConfig(config);
    }

    /**
     * Renames the item that is changed in the model and table.
     * 
     * @param renameConfigEvent		RenameConfigEvent
     */
    protected void handleConfigRenamed(final RenameConfigEvent renameConfigEvent) {
    	// Events may arrive on any thread. The handler re-posts itself with the same event and
    	// returns, so the model and table are changed only on the event dispatch thread.
    	if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleConfigRenamed(renameConfigEvent);
				}
			});
			return;
		}
    	ConfigPath newPath = renameConfigEvent.getNewPath();
		ConfigPath oldPath = renameConfigEvent.getOldPath();
		// Rows are matched by instance name only; the description path is not compared.
		configTableModel.renameConfig(oldPath.getInstanceName(), newPath.getInstanceName());
		_sortableTable.updateUI();
    }

    /**
     * Saves the item that is changed in the model and table.
     * 
     * @param saveConfigEvent		SaveConfigEvent
     */
    protected void handleConfigSaved(final SaveConfigEvent saveConfigEvent) {
    	if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleConfigSaved(saveConfigEvent);
				}
			});
			return;
		}

    	// A null set is ignored. Null entries and configs of another description are skipped.
    	Set<Config> configs = saveConfigEvent.getConfigs();
		if (configs == null) {
			return;
		}
		boolean updateGUI = false;
		for (Config config : configs) {
			if (config == null) {
				continue;
			}
			if ((configDescription != null) && (!configDescription.getKey().equals(config.getKey()))) {
				continue;
			}
			// A config already present, by equals, is replaced in place; otherwise it is appended
			// as a new row.
			if (configTableModel.getConfigs().contains(config)) {
				configTableModel.updateConfig(config);
			}
			else {
				configTableModel.addConfig(config);
			}
			updateGUI = true;
		}
		// The UI refreshes only when at least one config was applied.
		if (updateGUI) {
			_sortableTable.updateUI();
		}
    }

    /**
     * Deletes the item that is deleted in the model and the table.
     * 
     * @param deleteConfigEvent		deleteConfigEvent
     */
    protected void handleConfigDeleted(final DeleteConfigEvent deleteConfigEvent) {
    	if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleConfigDeleted(deleteConfigEvent);
				}
			});
			return;
		}

    	Set<ConfigPath> deletedConfigPaths = deleteConfigEvent.getConfigPaths();
		if (CollectionUtils.isEmpty(deletedConfigPaths)) {
			return;
		}
		Set<Config> deletedConfigs = new HashSet<Config>();
		for (ConfigPath path:deletedConfigPaths) {
			// Each deleted path becomes a Config carrying only key and id. A stored row is removed
			// only if it equals such a key/id-only Config.
			Config config = new Config();
			config.setKey(path.getConfigDescriptionPath());
			config.setId(path.getInstanceName());
			deletedConfigs.add(config);
		}
		if (!CollectionUtils.isEmpty(deletedConfigs)) {
			for (Config config: deletedConfigs) {
				configTableModel.removeConfig(config);
			}
			_sortableTable.updateUI();
			// The selection is cleared because removed rows shift the indexes of any remaining
			// selection.
			_sortableTable.getSelectionModel().clearSelection();
		}
		return;
    }

    /**
     * Adds a new item for the duplicate in the model and table.
     * 
     * @param duplicateConfigEvent		DuplicateConfigEvent
     */
    protected void handleConfigDuplicated(final DuplicateConfigEvent duplicateConfigEvent) {
    	if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleConfigDuplicated(duplicateConfigEvent);
				}
			});
			return;
		}

    	Config newConfig = duplicateConfigEvent.getToConfig();
		// A duplicate whose key differs from this table's description is not added.
		if (isOfAnotherDescription(newConfig)) {
			return;
		}
		configTableModel.addConfig(newConfig);
		_sortableTable.updateUI();
		selectConfig(newConfig);
	}
    
    /**
     * Called if a config has been assigned to the user
     * 
     * @param assignConfigEvent
     */
    protected void handleConfigAssigned(final AssignConfigEvent assignConfigEvent) {
    }
    
    /**
     * Called if a config has been unassigned to the user
     * 
     * @param unassignConfigEvent
     */
    protected void handleConfigUnAssigned(final UnassignConfigEvent unassignConfigEvent) {
    }


    /**
     * Sets the focus back to the table.
     */
    public void restoreFocusToTable() {
        // The focus request is deferred so it runs after the current selection event has been
        // handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _sortableTable.requestFocusInWindow();
            }
        });        
    }
    
	protected void addTableSelectionListener() {
		_sortableTable.getSelectionModel().addListSelectionListener(listSelectionListener);
	}
	
	public void removeTableSelectionListener() {
		_sortableTable.getSelectionModel().removeListSelectionListener(listSelectionListener);
	}
	
	
	protected void setupTable() {
	    setLayout(new BorderLayout());

		filterField = createTableFilterField();
	    
		JPanel tabelPanel = new JPanel(new BorderLayout());
		tabelPanel.add(filterField, BorderLayout.NORTH);
		// The table shows the filter field's display model, not configTableModel directly, so row
		// indexes must be translated, as in getSelectedConfigs and selectConfig.
		createTable(filterField.getDisplayTableModel());
		TableUtils.autoResizeAllColumns(_sortableTable);
		UIUtils.packColumns(_sortableTable);
		
		tabelPanel.add(new JideScrollPane(_sortableTable), BorderLayout.CENTER);
		add(tabelPanel, BorderLayout.CENTER);
	}
	
	
	protected QuickTableFilterField createTableFilterField(){
	    return new CustomTableFilterField(configTableModel);
	}
	
	/**
	 * Creates and initializes the table object. This table will be filled with data by the data object. The
	 * structure of the table is defined here.
	 * @param tableModel 
	 */
	protected void createTable(TableModel tableModel) {
	  	_sortableTable = new SortableTable(tableModel) {

                    /*
                     * (non-Javadoc)
                     * 
                     * @see com.jidesoft.grid.SortableTable#getCellRenderer(int, int)
                     */
                    public TableCellRenderer getCellRenderer(int row, int column) {
                        String columnName = getColumnName( column );
                        if( columnName != null ) {
                            ConfigDescription child = configDescription.getChild(columnName);
                            if (child!=null && child.isObfuscate()) {
                                return new PasswordCellRenderer();
                            }
                        }

                        return super.getCellRenderer( row, column );
                    }
	  	    
	  	};
		_header = new AutoFilterTableHeader(_sortableTable) {
		    
		    protected IFilterableTableModel createFilterableTableModel(TableModel model) {
		        // Every column, including the extra leading ones, offers an auto-filter dropdown.
		        return new FilterableTableModel(model) {
		            private static final long serialVersionUID = 7072186511643823323L;

		            public boolean isColumnAutoFilterable(int column) {
		                return true;
		            }
		        };
		      }
		};
		_header.setAutoFilterEnabled(true);
		// Lets a column filter match several chosen values at once.
		_header.setAllowMultipleValues(true);
		_header.setShowFilterIcon(true);
		_header.setShowFilterName(true);
		_header.setShowFilterNameAsToolTip(true);
		_header.setShowSortArrow(true);
		_header.setShowFilterIcon(true);
		_sortableTable.setTableHeader(_header);
		_sortableTable.setRowSelectionAllowed(true);
	    // add the pre-assembled customized header popup menu
		TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(_sortableTable);
		installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
		installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());		
	}

    private ListSelectionListener createDefaultSelectionListener() {
        return new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                    // If this is not the last event for whatever action is taken,
                    // just return.
                    if (event.getValueIsAdjusting()) {
                            return;
                    }

                    // Process the selection event.
                    if (event.getSource() == _sortableTable.getSelectionModel()) {

                        // If the table is set to disable row selection, just return
                        if( !_sortableTable.getRowSelectionAllowed() ) {
                            return;
                        }
                        // Notify all listeners
                        Set<Config> selectedSchedule = getSelectedConfigs();
                        // The event carries this table and its description so listeners can tell
                        // which table produced the selection.
                        ConfigEventController.getInstance().notifyConfigSelected(
                                new ConfigSelectionEvent(ConfigTable.this,configDescription, selectedSchedule));

                        // Restore focus back to the table.
                        restoreFocusToTable();


                    }
            }
        };
    }

    
    
}
