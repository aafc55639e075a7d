/*
 * Saves the edited preferences config when the user confirms. saveConfig hands a copy of the
 * config to ConfigEventController.saveConfig together with a status listener. On success, a new
 * thread notifies save listeners and persists the original config, through
 * ConfigPreferencesManager for effective configs and through the global config manager for all
 * others. Failures at each stage are logged and shown as an error dialog owned by parent.
 */
package com.aldavio.configuration.preferences.action;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.preferences.ConfigPreferencesManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.action.ConfirmAction;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.Util;

import java.awt.Container;

import javax.swing.SwingUtilities;

import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.UnhandledException;

public class PreferencesGUIConfirmAction extends ConfirmAction
{
	private static final long serialVersionUID = 1L;

	public PreferencesGUIConfirmAction(ConfigMutableTreeNode configTreeNode)
    {
        super(configTreeNode);
    }

    protected void saveConfig()
    {        
       // configDescription, config and parent are fields inherited from ConfirmAction.
       saveUserConfig(configDescription, config, parent);
    }

    public void saveUserConfig(final ConfigDescription cd, final Config config, final Container parent)
    {
        try
        {
            // The controller gets config.copy(), while the success path below notifies about and
            // persists the original config object.
            ConfigEventController.getInstance().saveConfig(config.copy(), cd, new Util.AbstractStatusListener()
            {
                public void succeeded(Object result)
                {
                    // Notification and persistence run on a new thread so the caller of succeeded
                    // is not held up, which is why the error dialog is posted back with
                    // invokeLater.
                    Thread t = new Thread(new Runnable()
                    {

                        public void run()
                        {
                            try
                            {
                                SaveConfigEvent ce = new SaveConfigEvent(config.getId(), config);
                                ConfigEventController.getInstance().notifyConfigSaved(ce);
                                // Listeners are notified before the write, so they hear of the
                                // save even if persisting then fails.
                                if(GlobalPropertiesManager.isEffectiveConfig(config))
                                     ConfigPreferencesManager.saveUserConfig(config);
                                else
                                    ConfigManagerFactory.getInstance().getConfigManager().saveConfig(config);
                            }
                            catch (final Exception e)
                            {
                                Log.logException(5, e);
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        UIUtils.showError(e.getMessage(), parent);
                                    }
                                });
                            }
                        }
                    });
                    t.start();

                }


                public void failed(Object message, Throwable e)
                {
                    // UnhandledException failures are dropped silently; any other failure is
                    // logged and shown directly, without invokeLater.
                    if (!InstanceofPredicate.getInstance(UnhandledException.class).evaluate(e))
                    {
                        Log.logException(5, e);
                        UIUtils.showError(e.getMessage(), parent);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.logException(5, e);
            UIUtils.showError(e.getMessage(), parent);
        }
    }
}
