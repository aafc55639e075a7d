/*
 * Adds one or more named instances of a multi-instance config, each a copy of the selected
 * template, and passes the template's user assignments on to the new instances. The action first
 * registers a config listener when the template has assignments. It then sends a copy of the
 * template through the event controller's save, so the validated result comes back in a callback.
 * Next it asks for names, checks each against existing configs and saves one copy per accepted
 * name on a background thread. The listener reacts to that save by assigning the new instances to
 * the template's users, and to the resulting assignment event by clearing the template's
 * assignment record and unregistering itself.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.editor.AddNodeEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.Util;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.UnhandledException;

public class AddMultiInstanceConfigAction extends AddNodeAction {
	private static final long serialVersionUID = 1L;

	/**
	 * Names accepted in the latest add round; the listener acts only on saved or assigned configs
	 * whose id is in this set, and each round clears it first.
	 */
	private Set<String> configIds = new HashSet<String>();
	/**
	 * Stays null until addListener finds assignments for the template; while it is null,
	 * removeListener does nothing.
	 */
	private ConfigListener configListener;
	/**
	 * Config returned by the save callback; every new instance is a copy of it with only the id
	 * changed.
	 */
	private Config validatedConfig;

	public AddMultiInstanceConfigAction(ConfigMutableTreeNode configMutableTreeNode) {
		super(configMutableTreeNode);
		// The template is taken from the tree node's user object; when that object is not a
		// ConfigTreeNode, the inherited field is left unchanged here.
		if (configMutableTreeNode != null) {
			if (!(configMutableTreeNode.getUserObject() instanceof ConfigTreeNode)) {
				return;
			}
			configTreeNode = (ConfigTreeNode) configMutableTreeNode.getUserObject();
		}
	}

	/**
	 * The listener is registered before anything is saved, so it can see the save of the new
	 * instances. This override does not call the superclass actionPerformed.
	 */
	public void actionPerformed(final ActionEvent e) {
		addListener();
		addMultipleInstanceConfigAction(e);
	}

	private void addMultipleInstanceConfigAction(final ActionEvent e) {

		// A copy of the template, not the node's config object itself, is passed to saveConfig;
		// the result handed to succeeded is what the new instances are later copied from.
		Config configCopy = configTreeNode.getConfig().copy();
		ConfigEventController.getInstance().saveConfig(configCopy,
				configTreeNode.getConfigDescription(),
				new Util.AbstractStatusListener() {
					public void succeeded(Object result) {
						validatedConfig = (Config) result;

						AddNodeEditor addNodeEditor = null;
						try {
							addNodeEditor = getAddNodeEditor();
							// Each early exit below, including the catch, unregisters the listener
							// before returning, because no instances are saved in that round.
							if (addNodeEditor == null) {
								removeListener();
								return;
							}

							int retVal = showAddDialog(addNodeEditor);
							if (retVal != JOptionPane.OK_OPTION) {
								removeListener();
								return;
							}
							addConfig(addNodeEditor, e);

						} catch (Exception e) {
							removeListener();
							Log.error(getClass().getName(), "actionPerformed", e
									.getMessage());
							UIUtils.showError(e.getMessage(), parent);
						}

					}

					public void failed(Object message, Throwable e) {
						removeListener();
						// Failures of type UnhandledException are neither logged nor shown here;
						// every other failure is logged and shown to the user. The listener is
						// removed in both cases.
						if (!InstanceofPredicate.getInstance(UnhandledException.class).evaluate(e)) {
							Log.error(getClass().getName(), "actionPerformed", e
									.getMessage());
							UIUtils.showError(e.getMessage(), parent);
						}

					}

				});

	}

	/**
	 * Unlike the superclass dialog, this one puts a prompt chosen by getMessage above the editor
	 * component and uses a fixed title.
	 */
	protected int showAddDialog(AddNodeEditor addNodeEditor) {
		return JOptionPane.showConfirmDialog(parent, new Object[] {
				getMessage(addNodeEditor), addNodeEditor.getEditorComponent() },
				"Confirm? ", JOptionPane.OK_CANCEL_OPTION);
	}

	protected void addConfig(AddNodeEditor addNodeEditor, final ActionEvent e)
			throws Exception {
		
		AddNodeEditor.EditorInfo info = (AddNodeEditor.EditorInfo) addNodeEditor.get();
		List<Object> selectedValues = info.getSelectedValues();

		// This local list shadows the field of the same name; the field is filled only by
		// addConfigAction after validation.
		List<String> configIds = new LinkedList<String>();
		// With no selection, the typed name is the only id; otherwise every selected value's
		// toString becomes an id, and all of them go through a single addConfigAction call.
		if (selectedValues == null || selectedValues.isEmpty()) {
			String nodeName = info.getValue();	
			configIds.add(nodeName);
			addConfigAction(configIds, e);
		} else {
			

			for (Object obj : selectedValues) {
				configIds.add(obj.toString());
			}

			addConfigAction(configIds, e);

		}
	}

	private void addConfigAction(List<String> configIDs, final ActionEvent e) throws Exception {
		// Clearing first means the listener matches only ids accepted in this round.
		configIds.clear();
		Set<String> invalidConfigIds = new HashSet<String>();
		// Each id is checked on its own, so an existing name is collected and logged instead of
		// aborting the rest. For input A and B where A already exists, A ends in invalidConfigIds
		// and only B is saved.
		for (String configId : configIDs) {
			try {
				ConfigEventController.getInstance().validateForExistingConfig(
						configId,
						configTreeNode.getConfigDescription().getKey());
				configIds.add(configId);
			} catch (Exception e1) {
				invalidConfigIds.add(configId);
				Log.error(getClass().getName(), "actionPerformed", e1
						.getMessage());
				
			}
		}
		
		// With no accepted id but some rejected ones, the error lists the rejected names and the
		// whole action restarts from actionPerformed, which registers a fresh listener and repeats
		// the save round trip. With no ids at all, it just returns.
		if(configIds.isEmpty()) {
			if(!invalidConfigIds.isEmpty()) {
				UIUtils.showError(invalidConfigIds.toString()+" already exists. Please provide a new name", parent);
				
				removeListener();
				actionPerformed(e);
				
				return;
			} else {
				return;
			}
			
		} 
		
		// Save a copy of the validated config for every accepted id directly through the config manager
		Set<Config>  configs  = new HashSet<Config>();
		for(String configId : configIds) {
			Config saveConfig = 	validatedConfig.copy();
			saveConfig.setId(configId);
			configs.add(saveConfig);
		}
		
		// The save runs on its own thread; a failure is logged, and its message is shown through
		// invokeLater so the dialog is built on the Swing event thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					ConfigManagerFactory.getInstance().getConfigManager()
							.saveConfig(configs);
				} catch (final Exception e) {
					Log.logException(5, e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							UIUtils.showError(e.getMessage(), parent);
						}
					});
				}

			}
		});
		t.start();
		
		// Rejected names are reported after the accepted ones were handed to the save thread, and
		// the action restarts so new names can be entered. Only a fully accepted round resets the
		// template's children to defaults.
		if(!invalidConfigIds.isEmpty()) {
			UIUtils.showError(invalidConfigIds.toString()+" already exists. Please provide a new name", parent);
			removeListener();
			actionPerformed(e);
		}else {
			restoreConfigToDefault();
		}

	}



	/**
	 * Replaces, at its current index, each child of the template that has a counterpart with the
	 * same key in the default config. Children without a default stay, and default children
	 * missing from the template are not added. Nothing changes when no default config is found.
	 */
	private void restoreConfigToDefault() {
		Config config = configTreeNode.getConfig();
		Config defaultConfig = ConfigHelper.getDefaultConfig(null, configTreeNode.getConfigDescription());
		if(defaultConfig!=null) {
			for(Config defaultChild : defaultConfig.getChildren()) {
				Config child = config.getChild(defaultChild.getKey());
				if(child!=null) {
					int index = config.getChildren().indexOf(child);
					if (index > -1) {
						config.setChild(index, defaultChild);
					}
				}
			}
		}
		
		
		
	}



	private void addListener() {
		Set<String> assignments = ConfigManagerStartup.getInstance()
		.getAssignmentsForConfig(
				ConfigHelper.getUniqueConfigKey(configTreeNode.getConfig(), null));
		// A template with no assignments has none to pass on, so no listener is registered.
		if(assignments == null || assignments.isEmpty()) {
			return;
		}
		configListener = createConfigListener();
		try {
			// A registration failure is only logged; the add still goes ahead without assignment
			// propagation.
			ConfigManagerFactory.getInstance().getConfigManager().addConfigListener(configListener);
		} catch (Exception e) {
			Log.error(getClass().getName(), "addListener", e.getMessage());
		}
		
		
		
	}
	
	private void removeListener() {
		if(configListener == null) {
			return;
		}
		try {
			ConfigManagerFactory.getInstance().getConfigManager().removeConfigListener(configListener);
		} catch (Exception e) {
			Log.error(getClass().getName(), "removeListener", e.getMessage());
		}
		
	}
	
	private String getMessage(AddNodeEditor addNodeEditor) {
		if (addNodeEditor.isValueProviderSet()) {
			return "Select the name :";
		} else {
			return "Enter the name :";
		}

	}


	private ConfigListener createConfigListener() {
		return new ConfigListenerAdapter(){
			public void configSaved(SaveConfigEvent saveEvent) {
				Set<Config> configsSaved = saveEvent.getConfigs();
				// For each saved config whose id was accepted in this round, the template's
				// assigned users are read again and given the new instance's path of key and id.
				// An assignment failure is logged and the loop goes on.
				for(Config config :configsSaved) {
					if(configIds.contains(config.getId())) {
						//Assign to existing users
						
						Set<String> assignedUsers = ConfigManagerStartup.getInstance()
						.getAssignmentsForConfig(
								ConfigHelper.getUniqueConfigKey(configTreeNode.getConfig(), null));
						
						Set<ConfigPath> configPath = new HashSet<ConfigPath>();
						configPath.add(new ConfigPath(config.getKey(), config.getId()));
						try {
							ConfigEventController.getInstance().assignConfig(configPath, assignedUsers);
						} catch (Exception e) {
							Log.error(getClass().getName(), "configSaved", e.getMessage());
						}
					
					}
					
				}	
			}
			
			public void configAssigned(AssignConfigEvent assignEvent) {
				OneToManyMap<String,ConfigPath> userToConfigPath = assignEvent.getUserToConfigPathMap();
				Set<ConfigPath> configPaths = userToConfigPath.values();
				// When the event carries a path of this description whose instance name was
				// accepted in this round, the template's assignment record in ConfigManagerStartup
				// is removed.
				for(ConfigPath path :configPaths) {
					if(path.getConfigDescriptionPath().equals(configTreeNode.getConfigDescription().getKey())) {
						if(configIds.contains(path.getInstanceName())) {
							ConfigManagerStartup.getInstance()
							.removeConfigAssignments(
									ConfigHelper.getUniqueConfigKey(configTreeNode.getConfig(), null));
						}
						
					}
				}
				
				// Any assignment event unregisters the listener, whether or not one of its paths
				// matched.
				removeListener();
				
			}

		};

		
		
		
	}


}
