/*
 * Deletes the configs behind the selected tree nodes after checking DELETE permission and dealing
 * with other configs that depend on them. actionPerformed collects the configs into the shared
 * configs field, checks permission, then runs DependencyDeleteHook. The hook lists any dependants,
 * asks the user, restores and saves each dependant's source config, and checks dependencies again.
 * If the hook succeeds, deleteConfig passes the same configs field to ConfigEventController, so it
 * relies on actionPerformed having filled that field first. HookResult carries the hook's status,
 * its message and whether a failure should be shown to the user.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.reference.ConfigLinkDependencyManager;
import com.aldavio.configuration.reference.DependencyData;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Action for deleting Config
 */
public class DeleteAction extends ConfigAction {
	public static final long serialVersionUID = 1L;
	/**
	 * Set by actionPerformed and read by deleteConfig; null until the action first runs.
	 */
	protected Set<Config> configs;

	public DeleteAction(ConfigMutableTreeNode configMutableTreeNode) {
		// Convenience form for a single node; it delegates with a one-element array.
		this(new ConfigMutableTreeNode[] {configMutableTreeNode});
	}

	public DeleteAction(ConfigMutableTreeNode[] configMutableTreeNodes) {
		super(configMutableTreeNodes, ConfigActionUtils.ActionId.DELETE.toString(), "Delete", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.DELETE_OPTION.toString()));
	}
	
	/**
	 * Invoked when an action occurs.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		configs = getConfigsToBeDeleted();
		if(configs == null) {
			return;
		}

		// An empty selection gets a hint message instead of any delete.
		if(configs.isEmpty()) {
			UIUtils.showMessage("Please select config(s) you want to delete and proceed.", parent);
			return;
		}
		try {
			// Permission is checked for the whole set at once, so one config lacking DELETE blocks
			// all of them.
			boolean hasPermissions = ConfigPermissionManager.hasPermissions(configs, Permissions.PERMISSION.DELETE);
			if(!hasPermissions) {
				String message = "Logged in user has no permissions to perform 'DELETE' operation on one or more of the selected configs";
				Log.error("DeleteAction", "actionPerformed", message);
				// Thrown so the catch below shows the message in an error dialog.
				throw new Exception(message);
			}
			
			DependencyDeleteHook deleteHook = new DependencyDeleteHook(parent);
            // The hook may show dialogs and save dependant configs before anything is deleted.
            HookResult result = deleteHook.run(configs);
            
			Log.info("DeleteAction", "actionPerformed", "Dependency Delete Status : " + result.getStatusMessage());
            
            // A failure with popMessage false, such as the user declining the dependency removal,
            // ends silently. Other failures, such as remaining dependencies or an exception in the
            // hook, are shown as an error.
            if(!result.getStatus()) {
                if(!result.getPopMessage()) {
                    return;
                }
                UIUtils.showError(result.getStatusMessage(), parent);
                return;
            }
            
            // Only the no-dependants result starts with this prefix, so only then has the user not
            // yet confirmed the delete. After a successful removal, the message starts with "\n
            // Successfully…" because the user already confirmed inside the hook, so the delete
            // proceeds directly.
            if(result.getStatusMessage().startsWith(DependencyDeleteHook.NO_DEPENDANTS_MESSAGE)) {
            	boolean doDelete = ConfigHelper.userConfirmsAction(
            			configs, Collections.EMPTY_SET, null, "delete", parent
            			);
            			
	            if(!doDelete) {
	                return;
	            }
            }
            
			deleteConfig();
		} catch (Exception ex) {
			UIUtils.showError(ex.getMessage(), parent);
		}
	}

	/**
	 * Any exception from the controller is shown as an error dialog rather than propagated.
	 */
	protected void deleteConfig() {
		try {
			ConfigEventController.getInstance().deleteConfigs(configs, true, parent);
		} catch(Exception ex) {
			UIUtils.showError(ex.getMessage(), parent);
		}
	}

	private Set<Config> getConfigsToBeDeleted() {
		// A LinkedHashSet drops duplicate configs and keeps the map's iteration order; that order
		// decides which config is "first" in the hook's debug logging.
		Set<Config> configs = new LinkedHashSet<Config>();
		configs.addAll(ConfigHelper.getAllDescriptionConfigs(nodes).values());
		return configs;
	}
	
    /**
     * Outcome of a hook step. The two-argument constructor leaves popMessage true, so such
     * failures are shown to the user.
     */
    static class HookResult {
        boolean status = true;
        String statusMessage;
        //If True, popup error message, else just log.
        boolean popMessage = true;
        
        public HookResult(boolean status, String statusMessage) {
            super();
            this.status = status;
            this.statusMessage = statusMessage;
        }
        
        public HookResult(boolean status, String statusMessage, boolean popMessage) {
            super();
            this.status = status;
            this.statusMessage = statusMessage;
            this.popMessage = popMessage;
        }
        
        public boolean getStatus() {
            return status;
        }
        
        public String getStatusMessage() {
            return statusMessage;
        }

        public boolean getPopMessage() {
            return popMessage;
        }
        
        @Override
        public String toString() {
            return "Hook Result status : " + status + ";  Msg : " + statusMessage;
        }
    }
    
    /**
     * Runs before a delete to find configs that depend on the ones being deleted and to restore
     * those dependants after the user agrees.
     */
    static class DependencyDeleteHook {
        
        public static String NO_DEPENDANTS_MESSAGE = "No Dependecies Detected ";
        
        Container parent;
        
        public DependencyDeleteHook(Container parent) {
            this.parent = parent;
        }
        
        /**
         * Possible results: true without popup when nothing depends on the configs; false without
         * popup when the user declines; false with popup when dependencies remain or an exception
         * occurs; true when all dependencies were removed.
         */
        public HookResult run(Collection<Config> configs) {
            try {
                Map<Config, List<DependencyData>> depData = doDependecyCheck(configs);
                
                StringBuffer dependencyMessage = new StringBuffer();
                String depList = getMessage(depData);
                dependencyMessage.append(depList);
                // Empty text means no dependencies, because doDependecyCheck adds only configs
                // with non-empty lists and getMessage writes at least a header line for each
                // entry.
                if(dependencyMessage.length()==0){
                    
                    String message = NO_DEPENDANTS_MESSAGE + " for configs : " + configs;
                    
                    return new HookResult(true, message, false);
                } else {
                	String dependencyQuestion = "Do you want to delete the dependant values?";
                    dependencyMessage.insert(0, "DEPENDENCIES EXIST!");
                    dependencyMessage.append("\n\n" + dependencyQuestion + "\n\n");

                } 
                
                // The user answers the dependency list and question, then confirms the delete of
                // the listed configs, before any dependant is restored. The cast needs a Set; any
                // other collection throws, and the catch turns that into a failed result.
                boolean selectedOption = JOptionPane.showConfirmDialog(
                		parent, dependencyMessage.toString(), "Delete", JOptionPane.YES_NO_OPTION
                		) == JOptionPane.YES_OPTION && ConfigHelper.userConfirmsAction(
                		(Set<Config>) configs, Collections.EMPTY_SET, null, "delete", parent
                		);
                				
                if(!selectedOption) {
                	Log.debug("DeleteAction.DependencyDeleteHook", "run", "DEP : User doesnt want to delete dependencies");
                	return new HookResult(false, "User doesnt want to remove dependencies by restoring them to defaults.", false);
                }
                
                // Every dependency is attempted even if earlier ones fail; the outcomes are
                // gathered per config and then per dependency.
                Map<Config, Map<DependencyData, HookResult>> results = removeDependencies(depData);
                
                //print analysis message.
                StringBuffer msg = new StringBuffer();
                
                // Builds a report with one line per dependency outcome under a header for each
                // config.
                for(Map.Entry<Config, Map<DependencyData, HookResult>> entry : results.entrySet()) {
                    msg.append("\n Dependency Removal Result for config : " + entry.getKey().toString());
                    if(entry.getValue() == null) {
                        continue;
                    }
                    for(Map.Entry<DependencyData, HookResult> resultEntry : entry.getValue().entrySet()) {
                        msg.append("\n" + resultEntry.getValue().getStatusMessage());
                    }
                }
                
                // wait briefly before re-checking dependencies.
                Thread.sleep(1000);
                
                //After saving all the dependets - lets make a final dependency check.
                Map<Config, List<DependencyData>> newDepData = doDependecyCheck(configs);
                // doDependecyCheck always returns a map, so emptiness alone decides whether
                // dependencies are left.
                if(newDepData!=null && !newDepData.isEmpty()) {
                	msg.append("\n \n Dependencies still exist for below configs. \n" +
        			"Please remove them manually and then delete the selected " +
                            "configs.");
                    msg.append(getMessage(newDepData) + "\n "); 
                    
                    Log.debug("DeleteAction.DependencyDeleteHook", "run", "DEP : New Dep Data : " + newDepData);
                    // Only the dependencies of the first config in iteration order are logged in
                    // detail.
                    List<DependencyData> firstConfigDeps = newDepData.get(configs.iterator().next());
                    if(firstConfigDeps != null) {
                        for(DependencyData newDep : firstConfigDeps) {
                            Log.debug("DeleteAction.DependencyDeleteHook", "run", "DEP : New Dep Source Value : " + newDep.getLinkBehaviour().getSourceValue(newDep.getSourceConfig()));
                        }
                    }
                    
                	// Two-argument result, so popMessage is true and the caller shows this report
                	// as an error.
                	return new HookResult(false, msg.toString());
                } else {
                	msg.append("\n Successfully removed dependencies." + 
                	" Are you sure you want to delete selected configs? \n");
                            		
                	// This message does not start with NO_DEPENDANTS_MESSAGE, so the caller
                	// deletes without asking a second time.
                	return new HookResult(true, msg.toString());
                }
                
            } catch(Exception e) {
                // Any exception here, including a cast failure or an interrupted sleep, becomes a
                // failed result that the caller shows as an error.
                e.printStackTrace();
                return new HookResult(false, 
                		"Error deleting dependecies : "
                		+ e.getMessage() + "\n");
            }
        }
        
        
        /**
         * For each dependency, restoreSource returning null means success, after which the source
         * config is saved through the config manager. A non-null string is kept as the failure
         * reason, and an exception is recorded as a failure; in every case the loop moves on to
         * the next dependency.
         */
        private static Map<Config, Map<DependencyData, HookResult>> removeDependencies(Map<Config, List<DependencyData>> dependencies) {
            Map<Config, Map<DependencyData, HookResult>> resultMap = new HashMap<Config, Map<DependencyData, HookResult>>();
            HookResult result = null;
            for(Map.Entry<Config, List<DependencyData>> entry : dependencies.entrySet()) {
                Map<DependencyData, HookResult> results = new HashMap<DependencyData, HookResult>();
                resultMap.put(entry.getKey(), results);
                for(DependencyData depData : entry.getValue()) {
                    // Reset for each dependency so an earlier outcome is never recorded under a
                    // later one.
                    result = null;
                    try {
                        String message = depData.restoreSource();
                        if(message == null) {
                            Log.debug("DeleteAction.DependencyDeleteHook", "removeDependencies", "DEP : Saving config Data for  : " + depData.getSourceInformation());
                            ConfigManagerFactory.getInstance().getConfigManager().saveConfig(depData.getSourceConfig());
                            result = new HookResult(true, "Successfully removed dependency : " + depData.getSourceInformation());
                        } else {
                            result = new HookResult(false, "Failed removing dependency " + depData.getSourceInformation() + ".  Reason : " + message);
                        }
                    } catch(Exception e) {
                        Log.debug("DeleteAction.DependencyDeleteHook", "removeDependencies", "DEP : Error saving config : " + e.getMessage());
                        e.printStackTrace();
                        String message = "Error restoring config " + depData.getSourceInformation() + " to default : " + e.getMessage();
                        Log.info("", "", message);
                        result = new HookResult(false, message);
                    }
                    Log.debug("DeleteAction.DependencyDeleteHook", "removeDependencies", "DEP : Hook Result for " + depData.getSourceInformation() + " : " + result);
                    results.put(depData, result);
                }
            }
            return resultMap;
        }
        
        /**
         * Maps each config to its dependency list and skips configs with null or empty lists. If
         * the collection held the same config twice, both lookups would append to the one list.
         */
        public static Map<Config, List<DependencyData>> doDependecyCheck(Collection<Config> configs) {
            Map<Config, List<DependencyData>> dependencies = new HashMap<Config, List<DependencyData>>();
            for(Config config : configs){
                Log.debug("DeleteAction.DependencyDeleteHook", "doDependecyCheck", "DEP : Checking Dependencies on delete trigger for config "+ config.getId());
                List<DependencyData> deps = ConfigLinkDependencyManager.getInstance().getDependencies(config);
                if(deps!=null && !deps.isEmpty()){
                    List<DependencyData> depList = dependencies.get(config);
                    if(depList == null) {
                        depList = new ArrayList<DependencyData>();
                        dependencies.put(config, depList);
                    }
                    depList.addAll(deps);
                }
            }
            
            return dependencies;
        }
        

        /**
         * Writes a header line with the config's id, followed by one line of source information
         * per dependency. Each block starts with a newline, and an empty map yields an empty
         * string.
         */
        private static String getMessage(Map<Config, List<DependencyData>> dependencies) {
            StringBuffer dependencyMessage  = new StringBuffer();
            
            for(Map.Entry<Config, List<DependencyData>> depEntry : dependencies.entrySet()) {
                List<DependencyData> depList = depEntry.getValue();
                dependencyMessage.append("\n");
                dependencyMessage.append("Dependencies for config instance " + depEntry.getKey().getId());
                for(DependencyData dep : depList) {
                    dependencyMessage.append("\n" + dep.getSourceInformation());
                }
            }
            
            return dependencyMessage.toString();
        }
    }

	/**
	 * Multiple selected nodes are accepted, and their configs are deleted together.
	 */
	@Override
	public boolean supportMultipleNodes() {
		return true;
	}
}
