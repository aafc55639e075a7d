/*
 * Keeps the custom mapping tables of broker restriction and broker code mapping configs in step
 * with "/Destination" configs. A singleton registers a config listener on that path, and each
 * delete or rename event is handled on a new thread. The handler gathers both kinds of broker
 * config, removes or rekeys the grid rows and child map entries whose key equals the destination's
 * instance name, and saves the changed configs in one call. addListener must be called before any
 * events arrive.
 */
package com.aldavio.configuration.ui.editor.mapping;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;

import configdescriptor.BrokerCodeMapping;
import configdescriptor.BrokerRestrictionMapping;
import configdescriptor.CustomMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DestinationEventListener {

	/**
	 * Created on the first getInstance call.
	 */
	private static DestinationEventListener instance ;
	/**
	 * Non-null while registered; it is also left set when registration throws, so later
	 * addListener calls return early and do not retry.
	 */
	private ConfigListener listener;

	private DestinationEventListener() {

	}

	public static DestinationEventListener getInstance() {
		if (instance == null) {
			instance = new DestinationEventListener();
		}
		return instance;
	}

	public void addListener() {
		if (listener != null)
			return;
		listener = createConfigListener();
		try {
			ConfigManagerFactory.getInstance().getConfigManager()
					.addConfigListener("/Destination", listener);
		} catch (Exception e) {
			Log.error("DestinationEventListener", "addListener","Exception occurred while registering DestinationEventListener to Config manager");
		}
	}
	
	/**
	 * The field is cleared after unregistering, so a later addListener registers again.
	 */
	public void removeConfigListener() {
		try {
			ConfigManagerFactory.getInstance().getConfigManager().removeConfigListener("/Destination", listener);
			listener = null;
		} catch (Exception e) {
			Log.error("DestinationEventListener", "removeConfigListener","Exception occurred while unregistering DestinationEventListener from Config manager");
		}
	}

	/**
	 * Only delete and rename are overridden. Each event gets its own thread, so the config
	 * manager's callback returns without waiting for the save, and a handler failure is only
	 * logged.
	 */
	private ConfigListener createConfigListener() {
		return new ConfigListenerAdapter() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void configDeleted(
					final DeleteConfigEvent deleteConfigEvent) {
				new Thread("Destination DeletedEvent") {
					@Override
					public void run() {
						try {
							handleConfigDeleted(deleteConfigEvent);
						} catch (Exception e) {
							Log.error("DestinationEventListener",
									"createConfigListener","Exception occurred while updating "
											+ BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY+"or"+
											BrokerCodeMapping.BROKERCODE_MAPPING_KEY + " configs with destination deletion event");
						}
					}
				}.start();
			}

			@Override
			public void configRenamed(
					final RenameConfigEvent renameConfigEvent) {
				new Thread("Destination RenamedEvent") {
					@Override
					public void run() {
						try {
							handleConfigRenamed(renameConfigEvent);
						} catch (Exception e) {
							Log.error("DestinationEventListener",
									"createConfigListener", "Exception occurred while updating "
											+ BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY
											+ " or"+
											BrokerCodeMapping.BROKERCODE_MAPPING_KEY
											+ " configs with destination Renamed event");
						}
					}
				}.start();
			}
		};
	}

	/**
	 * Synchronized on the singleton, so delete and rename handlers started on separate threads run
	 * one at a time.
	 */
	private synchronized void handleConfigDeleted(DeleteConfigEvent deleteConfigEvent)
			throws Exception {
		Set<ConfigPath> deletedConfigpaths = deleteConfigEvent.getConfigPaths();
		// Union of both broker config kinds; the HashSet drops a config returned by both lookups,
		// and a null lookup adds nothing.
		Set<Config> brokerConfigs = new HashSet<Config>(); 
		
		
		Set<Config> brokerRestrictionConfigs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey(BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY);
		if(brokerRestrictionConfigs != null) {
			brokerConfigs.addAll(brokerRestrictionConfigs);
		}
		
		Set<Config> brokerCodeConfigs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey(BrokerCodeMapping.BROKERCODE_MAPPING_KEY);
		if(brokerCodeConfigs != null) {
			brokerConfigs.addAll(brokerCodeConfigs);
		}
		
		Set<Config> modifiedConfigs = new HashSet<Config>();

		for (ConfigPath configPath : deletedConfigpaths) {
			// Paths from other config descriptions in the same event are ignored.
			if (!"/Destination".equals(configPath.getConfigDescriptionPath()))
				continue;
			for (Config brokerConfig : brokerConfigs) {
			Config customMappingTableConfig = brokerConfig.getChild(CustomMapping.tableName);
				if (customMappingTableConfig == null ||
						customMappingTableConfig.getValue() == null ||
						!(customMappingTableConfig.getValue() instanceof MappingData))
					continue;
				MappingData mappingData = (MappingData) customMappingTableConfig.getValue();
				GridData gridData = mappingData.getGridData();
				// Matching rows are collected first and deleted after the loop, so the row list is
				// not changed while it is being iterated.
				List<GridData.Row> deleteRows = new ArrayList<GridData.Row>();

				if (gridData == null || gridData.getAllRows() == null) {
					continue;
				}
				for (GridData.Row row : gridData.getAllRows()) {
					Object key = row.getColumnValue(gridData.getKeyColumn());
					if (configPath.getInstanceName().equals(key)) {
						deleteRows.add(row);
					}
				}
				if (!deleteRows.isEmpty()) {
						for (GridData.Row row : deleteRows) {
							// The index is looked up again for each row because each deletion
							// shifts later rows: if rows 1 and 3 match, the second one is at 2
							// after the first is deleted.
							gridData.deleteRow(gridData.getAllRows().indexOf(row));
						}
						Map<String, MappingData> childMap = gridData.getChildMap();
						// The child mapping stored under the deleted destination's name is dropped
						// along with its rows.
						if(childMap != null && childMap.containsKey(configPath.getInstanceName())) {
							childMap.remove(configPath.getInstanceName());
						}
						modifiedConfigs.add(brokerConfig);
				}
			}
		}
		// All changed configs are saved in one call, and nothing is saved when no row matched.
		if (!modifiedConfigs.isEmpty()) {
			ConfigManagerFactory.getInstance().getConfigManager().saveConfig(modifiedConfigs);
			Log.info(getClass().getName(), "handleConfigDeleted","Updated and saved configs " + modifiedConfigs.toString()+ " on destination deletion event.");
		}
	}

	private synchronized void handleConfigRenamed(RenameConfigEvent renameConfigEvent)
			throws Exception {
		ConfigPath oldPath = renameConfigEvent.getOldPath();
		ConfigPath newPath = renameConfigEvent.getNewPath();
		
		Set<Config> modifiedConfigs = new HashSet<Config>();
		Set<Config> brokerConfigs = new HashSet<Config>();
		
		// Only the first column's key is used: the new name is written into that column of each
		// matching row, while matching itself reads the grid's key column.
		MetaData metaData = CustomMapping.createMetaData();
		List<MetaData.ColumnData> allColumnsData = metaData.getAllColumnsMetadata();
		
		Set<Config> brokerRestrictionConfigs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey(BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY);
		if(brokerRestrictionConfigs != null) {
			brokerConfigs.addAll(brokerRestrictionConfigs);
		}
		
		Set<Config> brokerCodeConfigs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey(BrokerCodeMapping.BROKERCODE_MAPPING_KEY);
		if(brokerCodeConfigs != null) {
			brokerConfigs.addAll(brokerCodeConfigs);
		}
		
		// Only the old path's description path is checked.
		if("/Destination".equals(oldPath.getConfigDescriptionPath())) {
			for (Config brokerConfig : brokerConfigs) {
				Config customMappingTableConfig = brokerConfig.getChild(CustomMapping.tableName);
				if (customMappingTableConfig != null && customMappingTableConfig.getValue() != null 
						&&	customMappingTableConfig.getValue()	instanceof MappingData) {
					MappingData mappingData = (MappingData) customMappingTableConfig.getValue();
					GridData gridData = mappingData.getGridData();
					List<GridData.Row> renamedRows = new ArrayList<GridData.Row>();
					
					if(gridData != null && gridData.getAllRows() != null) {
						for (GridData.Row row : gridData.getAllRows()) {
							Object key = row.getColumnValue(gridData
									.getKeyColumn());
							if (oldPath.getInstanceName().equals(key)) {
								renamedRows.add(row);
							}
						}
						if (!renamedRows.isEmpty()) {
							for (GridData.Row row : renamedRows) {
								MetaData.ColumnData colData = allColumnsData.get(0);  
								if (colData != null) {
									String columnName = colData.getKey();
									row.getRowData().put(columnName, newPath.getInstanceName());
								}
							}
							// The child mapping is put under the new name before the old key is
							// removed.
							Map<String, MappingData> childMap = gridData.getChildMap();
							if(childMap != null && childMap.containsKey(oldPath.getInstanceName())) {
								MappingData data = childMap.get(oldPath.getInstanceName());
								childMap.put(newPath.getInstanceName(), data);
								childMap.remove(oldPath.getInstanceName());
							}
						}
						// Every broker config with a readable grid is added here, even when no row
						// matched, so any destination rename saves all such configs.
						modifiedConfigs.add(brokerConfig);
					}
				}
			}
		}
		if (!modifiedConfigs.isEmpty()) {
			ConfigManagerFactory.getInstance().getConfigManager().saveConfig(modifiedConfigs);
			Log.info(getClass().getName(), "handleConfigRenamed","Updated and saved configs " + modifiedConfigs.toString() + " on destination renamed event.");
		}
	
	}

}
