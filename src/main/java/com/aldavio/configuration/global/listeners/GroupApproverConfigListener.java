/*
 * Adds the id of each saved group to the "Groups" list of every user named in that group's
 * "Approver" child. For each config in the save event, it loads "/Users/<name>" through the config
 * manager, appends the group id only when it is missing, and saves that one user. Users with no
 * "Groups" child are left unchanged. An error while handling one group is logged and ends the work
 * for that group, but the remaining saved configs are still processed.
 */
package com.aldavio.configuration.global.listeners;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.SaveConfigEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupApproverConfigListener extends ConfigListenerAdapter {

    private static final long serialVersionUID = 1L;
    private static String CLASS_NAME = GroupApproverConfigListener.class.getName();

    /* (non-Javadoc)
     * @see com.aldavio.configuration.event.ConfigListenerAdapter#configSaved(com.aldavio.configuration.event.SaveConfigEvent)
     */
    @Override
    public void configSaved(SaveConfigEvent saveEvent) {
        Set<Config> savedConfigs = saveEvent.getConfigs();
        for(Config savedConfig : savedConfigs) {
            Log.info(CLASS_NAME, "configSaved", "Updating approvers for user : "+ savedConfig.getId());
            handleApprovers(savedConfig);
        }
    }

    /**
     * 1. get the approver list from the group.
     * 2. Add the group in the Group list of Each Approver.
     * @param groupConfig
     */
    private void handleApprovers(Config groupConfig) {
        try {
            // A group with no "Approver" child has nothing to propagate.
            Config approverConfig = groupConfig.getChild("Approver");
            if(approverConfig == null) {
                return;
            }
            // The approver value is read as a list of user instance names; each name becomes the
            // instance part of a "/Users" path.
            @SuppressWarnings("unchecked")
            List<String> approvers = (List<String>) approverConfig.getValue();
            for(String user : approvers){
                Config config = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(new ConfigPath("/Users", user));
                if(config == null) {
                    continue;
                }
                // No "Groups" child is created here, so such a user is skipped rather than given a
                // new list.
                Config child = config.getChild("Groups");
                if(child != null){
                    @SuppressWarnings("unchecked")
                    List<Object> groups = (List<Object>)child.getValue();
                    // Checking membership first keeps the id unique: with Groups ["G1"], saving G1
                    // again adds nothing and triggers no save.
                    if(groups == null || !groups.contains(groupConfig.getId())) {
                        if(groups == null) {
                            // A "Groups" child whose value is null gets a fresh list, which the
                            // next lines store back on the child.
                            groups = new ArrayList<Object>();
                        }
                        groups.add(groupConfig.getId());
                        config.getChild("Groups").setValue(groups);
                        Set<Config> configs = new HashSet<Config>();
                        configs.add(config);
                        // Each changed user is saved on its own, wrapped in a one-element set.
                        ConfigManagerFactory.getInstance().getConfigManager().saveConfig(configs);
                    }
                }
            }
        } catch (Exception e) {
            // This catch covers the whole approver loop, so a failure on one user skips the rest
            // of that group's approvers.
            Log.error(CLASS_NAME, "handleApprover","Exception in updating the groups for users" + e.getMessage());
        }
    }
}
