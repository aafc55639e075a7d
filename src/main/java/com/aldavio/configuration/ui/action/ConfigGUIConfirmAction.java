/*
 * Saves configs after the user confirms, choosing between a batch save and a single-config save by
 * the number of selected nodes. A batch passes the inherited configsToBeSaved to
 * ConfigEventController with the batch flag set, and failures are logged and shown. A single save
 * passes a copy of the config with its description; on success the returned Config is stored
 * through the config manager on a new thread, and any error is shown back on the Swing event
 * thread. Failures of type UnhandledException are not reported.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.Util;

import javax.swing.SwingUtilities;

import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.UnhandledException;

public class ConfigGUIConfirmAction extends ConfirmAction {
    private static final long serialVersionUID = 1L;

    public ConfigGUIConfirmAction(ConfigMutableTreeNode configTreeNode) {
        super(configTreeNode);
    }
    
    protected void saveConfig() {        
        // More than one selected node marks a batch update.
        if(nodes.size() > 1) {
            //Batch update operation
            ConfigEventController.getInstance().saveConfig(configsToBeSaved, 
                    new Util.AbstractStatusListener(){
                // Only failure is overridden; success keeps the default behaviour of
                // Util.AbstractStatusListener.
                @Override
                public void failed(Object message, Throwable e) {
                    Log.logException(5, e);
                    UIUtils.showError(e.getMessage(), parent);
                }
            }, true);
        }
        else {
            //Single config save
            ConfigEventController.getInstance().saveConfig(config.copy(),
                                                           configDescription, 
                    new Util.AbstractStatusListener(){
                @Override
                public void succeeded(Object result) {
                    // Save the config on its own thread
                    final Config config = (Config)result;
                    // The save runs on its own thread so the blocking call does not hold up the
                    // event thread that delivered the success callback.
                    Thread t = new Thread(new Runnable() { public void run() {
                        try {
                            ConfigManagerFactory.getInstance().getConfigManager().saveConfig(config);
                        } catch (final Exception e) {
                            Log.logException(5, e);
                            // Swing components must be touched on the event dispatch thread, so
                            // the error dialog is queued there.
                            SwingUtilities.invokeLater(new Runnable() { public void run() {
                                UIUtils.showError(e.getMessage(), parent);
                            }});
                        }
                    }});
                    t.start();
                }

                @Override
                public void failed(Object message, Throwable e) {
                
                    // InstanceofPredicate is true when e is an UnhandledException; only other
                    // failures are logged and shown.
                    if (!InstanceofPredicate.getInstance(UnhandledException.class).evaluate(e)) {                    
                        Log.logException(5, e);
                        // A null parent means this error dialog is not attached to the main frame,
                        // unlike the other branches.
                        UIUtils.showError(e.getMessage(), null);
                    }
                }
            });
        }
    }
}
