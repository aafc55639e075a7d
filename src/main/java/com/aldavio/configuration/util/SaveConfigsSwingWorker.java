/*
 * Saves a set of configs for one config description through ConfigEventController, then in
 * finished hides and disposes the blocking dialog and shows any save error to the user. construct
 * hands a failure back as its return value instead of throwing, and finished reads it back through
 * get.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.Log;
import com.indigo.utils.gui.SwingWorker;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.library.ui.BlockingDialog;
import com.aldavio.library.ui.UIUtils;

import java.awt.Component;
import java.util.Set;

public class SaveConfigsSwingWorker extends SwingWorker {
    
    private Set<Config> configs;
    private ConfigDescription configDesc;
    private BlockingDialog bd;
    private Component parent;

    public SaveConfigsSwingWorker(Set<Config> configs, ConfigDescription configDesc, BlockingDialog bd, Component parent) {
        this.configs = configs;
        this.configDesc = configDesc;
        this.bd = bd;
        this.parent = parent;
    }

    @Override
    public Object construct() {
        try {
            ConfigEventController.getInstance().saveConfig( configs, configDesc, true );
            return null;
        }
        catch (Exception e) {
            // Returning the exception lets finished tell a failure, an Exception value, from
            // success, a null value.
            return e;
        }
    }

    public void finished() {
        // The dialog may be null; it is cleared after disposal so a second finished call does not
        // dispose it again.
        if (bd != null) {
            bd.setVisible(false);
            bd.dispose();
            bd = null;
        }
        Object obj = this.get();
        if ((obj != null) && (obj instanceof Exception)) {
            Exception e = (Exception)obj;
            Log.logException(5, e);
            UIUtils.showError(e.getMessage(), parent);
        }
    }
}
