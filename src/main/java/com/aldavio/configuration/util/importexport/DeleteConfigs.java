/*
 * Deletes, as a SwingWorker job, the loaded instances of each multi-instance config description
 * that have a key and an id and that the logged-in user may delete, then closes the blocking
 * dialog and shows any errors. construct gathers configs for each description from the GUI config
 * collection and checks DELETE permission one config at a time. It then sends all permitted
 * configs to ConfigEventController in a single call. finished reads construct's result and shows
 * each collected error.
 */
package com.aldavio.configuration.util.importexport;

import com.indigo.utils.Log;
import com.indigo.utils.gui.SwingWorker;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.ui.BlockingDialog;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.ExceptionCollection;

import java.awt.Component;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public class DeleteConfigs extends SwingWorker{

    /**
     * Only descriptions with multiple instances are acted on; the rest are skipped in construct.
     */
    private Collection<ConfigDescription> allCds;
    
    /**
     * Hidden and disposed in finished, then set to null so it is released only once.
     */
    private BlockingDialog bd;
    
    /**
     * Used to find the owning window for the delete call and for the error dialogs.
     */
    private Component parent;
    
    public DeleteConfigs(Collection<ConfigDescription> allCds, BlockingDialog bd, Component parent) {
        this.allCds = allCds;
        this.bd = bd;
        this.parent = parent;
    }
    /* (non-Javadoc)
     * @see com.indigo.utils.gui.SwingWorker#construct()
     */
    public Object construct() {

        // Failures are collected rather than thrown, so one failing description or config does not
        // stop the others.
        ExceptionCollection exceptions = new ExceptionCollection();
        // This is a HashSet, so configs that are equal to one another are deleted once.
        Set<Config> deletedConfigs = new HashSet<Config>();
        for (ConfigDescription cd : allCds) {
            
            if(!cd.hasMultipleInstances()) continue;
            
            Set<Config> configs = null;
            try {
                ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();
                configs = configCollection.loadConfigs(cd.getKey());
            } catch (Exception e) {
                Log.error(DeleteConfigs.class.getName(), "construct", "Unable to load configs with key: " 
                        + ConfigNodeUtil.getDisplayName(cd), e);
                exceptions.addException(new ErrorObject(e.getMessage(), e));
            }
            
            // A load failure leaves configs null, so this description is skipped after its error
            // has been recorded.
            if (configs == null) continue;
            
            for(Config config : configs) {
                // Configs that lack a key or an id are only logged and are not reported to the
                // user.
                if(config.getKey() != null && config.getId() != null) {
                    try {
                        boolean hasPermission = ConfigPermissionManager.hasPermission(config, Permissions.PERMISSION.DELETE);
                        if(!hasPermission) {
                            String message = "Logged in user has no permissions to perform 'DELETE' operation on the following config : " + config;
                            // Thrown only to be caught just below, which turns the missing
                            // permission into a collected error.
                            throw new Exception(message);
                        } else {
                            deletedConfigs.add(config);
                        }
                    } catch (Exception e) {
                        Log.error(DeleteConfigs.class.getName(), "construct", "Config: " + config 
                                + " doesn't have Permission to delete", e);
                        exceptions.addException(new ErrorObject(e.getMessage(), e));
                    }
                }
                else {
                    Log.error(DeleteConfigs.class.getName(), "construct", "Config: " + config.toString() + " doesn't have id set");
                }
            }
            
        }//end of for
        
        try {
            if (!deletedConfigs.isEmpty()) {
                // A single call covers all permitted configs, so if it fails, one collected error
                // stands for the whole set.
                ConfigEventController.getInstance().deleteConfigs(deletedConfigs, true, 
                        SwingUtilities.getWindowAncestor(parent));
            }
        } catch (Exception e) {
            Log.error(DeleteConfigs.class.getName(), "construct", "Configs: " + deletedConfigs + 
                    "not deleted due to: " + e.getMessage(), e);
            exceptions.addException(new ErrorObject(e.getMessage(), e));
        }
        // A null result means no errors were collected, and finished then shows nothing.
        if(exceptions.hasException()) {
            return exceptions;
        }
        else {
            return null;
        }
    }
    /* (non-Javadoc)
     * @see com.indigo.utils.gui.SwingWorker#finished()
     */
    public void finished() {
        if(bd != null) {
            bd.setVisible(false);
            bd.dispose();
            bd = null;
        }
        // This is construct's return value: either null or the ExceptionCollection.
        Object obj = get();
        if (obj != null && obj instanceof ExceptionCollection) {
            ExceptionCollection exceptions = (ExceptionCollection) obj;
            
            for(ErrorObject e : exceptions.getExceptions()) {
                // Each ErrorObject was built with the exception's message as its first argument;
                // one error dialog is shown for each collected error.
                UIUtils.showError((String)e.getObject(),SwingUtilities.getWindowAncestor(parent));
            }
        }
    }
    
    
}
