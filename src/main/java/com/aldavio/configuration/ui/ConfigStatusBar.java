/*
 * Shows configuration activity as messages in a JIDE status bar: a combo box keeps a history with
 * the newest message inserted at the top and selected, and a small button clears that history. The
 * constructor builds two listeners and the GUI, then registers the listeners with the local event
 * controller and the config manager. Their callbacks turn save, delete, rename, assign, unassign
 * and add events into text and pass it to updateStatus, which moves itself onto the event dispatch
 * thread. getInstance lazily creates one shared instance, with timestamps switched on.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.jidesoft.icons.JideIconsFactory;
import com.jidesoft.status.ButtonStatusBarItem;
import com.jidesoft.status.ComboBoxStatusBarItem;
import com.jidesoft.status.StatusBar;
import com.jidesoft.swing.JideBoxLayout;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.library.util.OneToManyMap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.StringUtils;

/**
 * Implements the status bar for the Configuration Manager
 *
 */
public class ConfigStatusBar {

    /**
     * The combo box status bar item associated with this status bar
     */
    protected ComboBoxStatusBarItem comboBoxStatusBarItem;

    /**
     * To add or not to add timestamp to the message
     */
    protected boolean addTimeStamp;

    /**
     * The combo box
     */
    protected JComboBox comboBox;

    /**
     * The status bar itself
     */
    protected StatusBar statusBar;

    /**
     * The singleton instance of the status bar
     */
    protected static ConfigStatusBar instance;

    /**
     * The config listener
     */
    protected ConfigListener configListener;

    /**
     * The local config listener
     */
    protected ConfigEventController.ConfigUIListener configUIListener;

    /**
     * Constructor
     */
    public ConfigStatusBar() {
        // The GUI is built before setupActions registers the listeners, so an event delivered
        // right after registration finds comboBoxStatusBarItem, comboBox and statusBar already
        // set.
        configListener = createConfigListener();
        configUIListener = createLocalConfigListener();
        setupGUI();
        setupActions();
    }

    /**
     * Sets whether a timestamp is prepended to the messages
     *
     * @param addTimeStamp
     */
    public void setAddTimeStamp(boolean addTimeStamp) {
        this.addTimeStamp = addTimeStamp;
    }

    /**
     * Setup the UI
     */
    protected void setupGUI() {
        statusBar = new StatusBar();
        comboBox = new JComboBox();
        // createComboBox returns the comboBox field, so the status bar item, the clear button and
        // clearItems all work on the same widget.
        comboBoxStatusBarItem = new ComboBoxStatusBarItem() {
            private static final long serialVersionUID = 1L;

            protected JComboBox createComboBox() {
                return comboBox;
            }

            /**
             * Inserts the item at the top of the list and selects it
             *
             * @param item the item to insert to the list
             */
            public void addItem(Object item) {
                ((DefaultComboBoxModel) comboBox.getModel()).insertElementAt(item, 0);
                // Selecting the newly inserted item makes the latest message the one shown while
                // the combo box is closed, and index 0 keeps the history newest first.
                comboBox.setSelectedItem(item);
            }
        };
        statusBar.add(comboBoxStatusBarItem, JideBoxLayout.FLEXIBLE);
        
        // Add the clear/history button
        ButtonStatusBarItem button = new ButtonStatusBarItem("READ-ONLY");
        button.setToolTip("Clear Status");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The button empties the history and the tooltip, whereas clearItems removes only
            	// the items and leaves the last tooltip in place.
            	comboBox.removeAllItems();
            	comboBox.setToolTipText(null);
            }
        });
        button.setIcon(JideIconsFactory.getImageIcon("jide/dockableframe_blank.gif"));
        button.setPreferredWidth(20);
        statusBar.add(button, JideBoxLayout.FIX);
    }

    /**
     * Clear all the items from the combo box
     */
    public void clearItems() {
    	if (comboBox != null) {
    		comboBox.removeAllItems();
    	}
    }

    /**
     * Return the JIDE status bar
     */
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Setup the actions to be managed by this status bar
     */
    protected void setupActions() {
        // This registration sits outside the try, so a failure here propagates out of the
        // constructor; a failure to reach the config manager is only logged, and the bar still
        // shows locally added configs.
        ConfigEventController.getInstance().addConfigListener(configUIListener);

        try {
            IConfigManager configManager = ConfigManagerStartup.getInstance().getConfigManager();
            configManager.addConfigListener(configListener);
        } catch (Exception e) {
            Log.logException(5, e);
        }
    }

    /**
     * Update the status with corresponding assignment or un-assignment over the event
     *
     * @param userConfigPathMap
     * @param users the users affected by the assignment/un-assignment
     * @param event
     */
    protected void updateAssignabilityStatus(OneToManyMap userConfigPathMap, Set<String> users, ConfigEvent event) {
        String assignmentMessage = null;
        // Only assign and unassign events produce a message; any other event returns without
        // changing the status.
        if (InstanceofPredicate.getInstance(AssignConfigEvent.class).evaluate(event)) {
            assignmentMessage = " assigned to ";
        } else if (InstanceofPredicate.getInstance(UnassignConfigEvent.class).evaluate(event)) {
            assignmentMessage = " un-assigned from ";
        } else {
            return;
        }

        StringBuilder builder = new StringBuilder();
        int index = 0;
        // Each user's paths become "name assigned to user " entries, and users are separated by ",
        // ". For example, u1 with paths A and B and u2 with C give "A assigned to u1 B assigned to
        // u1 , C assigned to u2 ". A user with no entry in the map is skipped and does not advance
        // index.
        for (String user : users) {
            Set<ConfigPath> paths = (Set<ConfigPath>) userConfigPathMap.get(user);
            if (paths == null) {
                continue;
            }

            for (ConfigPath cp : paths) {
                builder.append(cp.getInstanceName() + assignmentMessage + user + " ");
            }
            index++;
            if (index != users.size()) {
                builder.append(", ");
            }
        }
        // The builder stays empty when none of the users has paths in the map, and then no message
        // is posted.
        if (builder.length() > 0) {
            updateStatus(builder.toString());
        }
    }

    /**
     * Update the status with a new message.  If, however, that message is "empty", then
     * it does nothing.
     *
     * @param statusMessage the message to be displayed
     */
    public void updateStatus(final String statusMessage) {
        // A null or empty message is dropped here, before any thread hop.
        if (StringUtils.isEmpty(statusMessage)) {
            return;
        }

        // Off the event dispatch thread, the same call is re-posted with invokeLater and this call
        // returns. The Swing updates below therefore run only on the event dispatch thread.
        if (! SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateStatus(statusMessage);
                }
            });
            return;
        }
        
        // With timestamps on, an entry reads like "3:07:05 PM : message". The tooltip is built
        // from the message alone, without the timestamp, through createMultilineText with a width
        // of 80.
        comboBoxStatusBarItem.addItem(addTimeStamp ? (new SimpleDateFormat("h:mm:ss a").format(new Date()) + " : " + statusMessage) : statusMessage);
        comboBox.setToolTipText(com.aldavio.library.util.StringUtils.createMultilineText(statusMessage, 80));
        statusBar.updateUI();
    }


    protected ConfigListener createConfigListener() {
        return new ConfigListenerAdapter() {
            private static final long serialVersionUID = 1L;

            @Override
            public void configSaved(SaveConfigEvent saveConfigEvent) {
                Set<Config> savedConfigs = saveConfigEvent.getConfigs();
                // A null or empty set yields no message. Otherwise the configs are joined with
                // commas using their string form, for example "c1,c2 saved successfully".
                if ((savedConfigs == null) || savedConfigs.isEmpty()) {
                    return;
                }

                updateStatus(StringUtils.join(savedConfigs, ",") + " saved successfully");
            }

            @Override
            public void configDeleted(DeleteConfigEvent deleteConfigEvent) {
                List<String> configsList = new LinkedList<String>();
                Map<ConfigPath, Set<String>> unassignedUsersMap = deleteConfigEvent.getUnassignedUsersMap();
                // The deleted names are taken from the keys of the unassigned-users map, in that
                // map's iteration order, so an event with an empty map posts nothing.
                if (unassignedUsersMap.isEmpty()) {
                    return;
                }
                for(Iterator<Entry<ConfigPath, Set<String>>> iter = unassignedUsersMap.entrySet().iterator(); iter.hasNext();) {
                    Entry<ConfigPath, Set<String>> entry = iter.next();
                    ConfigPath configPath = entry.getKey();
                    configsList.add(configPath.getInstanceName());
                }

                updateStatus(StringUtils.join(configsList, ",") + " deleted successfully");
            }

            @Override
            public void configRenamed(RenameConfigEvent renameConfigEvent) {
                updateStatus(renameConfigEvent.getOldPath().getInstanceName() +
                        " renamed to " +
                        renameConfigEvent.getNewPath().getInstanceName());
            }

            @Override
            public void configAssigned(AssignConfigEvent assignEvent) {
                OneToManyMap userConfigPathMap = assignEvent.getUserToConfigPathMap();
                // The map's own key set is passed as the user set, so each user looked up in
                // updateAssignabilityStatus comes from this same map.
                Set<String> users = userConfigPathMap.keySet();

                updateAssignabilityStatus(userConfigPathMap, users, assignEvent);
            }

            @Override
            public void configUnassigned(UnassignConfigEvent unassignEvent) {
                OneToManyMap userConfigPathMap = unassignEvent.getUserToConfigPathMap();
                Set<String> users = userConfigPathMap.keySet();

                updateAssignabilityStatus(userConfigPathMap, users, unassignEvent);
            }
        };
    }


    protected ConfigEventController.ConfigUIListener createLocalConfigListener() {
        return new ConfigEventController.ConfigUIListenerAdapter() {
            private static final long serialVersionUID = 1L;

            public void configAdded(AddConfigEvent configEvent) {            	
				// A newly added config is reported through the local event controller rather than
				// the config manager, because it has not been saved yet.
				updateStatus(configEvent.getNewConfig() + " added, but not saved yet. Please save the config");
            }
        };
    }


    /**
     * Return the singleton instance of the status bar
     *
     * @return - singleton instance of StatusBar
     */
    public static ConfigStatusBar getInstance() {
        // Preferences mode is checked only when the first instance is created, and later calls
        // return that same object. Timestamps are enabled only for the instance made here; a
        // ConfigStatusBar created directly keeps addTimeStamp false.
        if (instance == null) {
            if (ConfigManagerStartup.getInstance().isPreferencesMode()) {
                instance = new PreferencesStatusBar();
            }  else {
                instance = new ConfigStatusBar();
            }   
            instance.setAddTimeStamp(true);
        }
        return instance;
    }
}
