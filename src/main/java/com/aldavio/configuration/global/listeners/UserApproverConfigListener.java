/*
 * Removes each deleted user from the "Approver" list of every group that user belongs to. The
 * delete event carries only paths, so a minimal Config is rebuilt from each path, and its instance
 * name is used as the user name. For each name, the user's config comes from UserGroupAccessor and
 * its "Groups" list gives the group names. Each "/Groups/<name>" config is then loaded, edited and
 * saved on its own. An error on one group is logged and the loop moves on; an error while reading
 * the user ends that user's handling.
 */
package com.aldavio.configuration.global.listeners;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.global.UserGroupAccessor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class monitors the deleted users. For every user deleted from the system, the approvers configuration is updated.
 *
 */
public class UserApproverConfigListener extends ConfigListenerAdapter{

    private static final long serialVersionUID = 1L;
    private static final String CLASS_NAME = "UserApproverConfigListener";

    /* (non-Javadoc)
     * @see com.aldavio.configuration.event.ConfigListenerAdapter#configDeleted(com.aldavio.configuration.event.DeleteConfigEvent)
     */
    @Override
    public void configDeleted(DeleteConfigEvent deleteEvent) {
        Set<ConfigPath> deletedConfigPaths = deleteEvent.getConfigPaths();
        Set<Config> deletedConfigs = new HashSet<Config>();
        // A null or empty path set is logged and nothing else happens.
        if(CollectionUtils.isEmpty(deletedConfigPaths)) {
            Log.info(CLASS_NAME, "configDeleted", "ConfigPaths are Empty ");
            return;
        }

        for(ConfigPath path : deletedConfigPaths) {
            // Only the key and id are filled in; the id is all that the handling below reads.
            Config config = new Config();
            config.setKey(path.getConfigDescriptionPath());
            config.setId(path.getInstanceName());
            deletedConfigs.add(config);
        }

        for(Config deletedConfig : deletedConfigs) {
            Log.info(CLASS_NAME, "configDeleted", "Deleting user : "+ deletedConfig.getId());
            // The key is not checked, so every deleted path's instance name is handled as a user
            // name.
            handleApproversInGroups(deletedConfig.getId());
        }
    }

    /**
     * 1. get the group list from the deleted user .
     * 2. for every group, remove the deleted user from Approver List.
     * @param user
     */
    private void handleApproversInGroups(String user) {
        try {
            // If the accessor has no config for this name, no group is touched.
            Config userConfig = UserGroupAccessor.getInstance().getUserConfig(user);
            if(userConfig == null) {
                return;
            }
            Config groupConfig = userConfig.getChild("Groups");
            if(groupConfig == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            List<String> groups = (List<String>) groupConfig.getValue();
            // Each group has its own try block, so one failing group does not stop the others.
            for(String group : groups){
                try {
                Config config = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(new ConfigPath("/Groups", group));
                if(config == null) {
                    continue;
                }
                Config child = config.getChild("Approver");
                if(child != null){
                    @SuppressWarnings("unchecked")
                    List<Object> approvers = (List<Object>)child.getValue();
                    // The id removed is the one on the user config, and List.remove drops only the
                    // first match: ["u1","u2","u1"] becomes ["u2","u1"].
                    if(approvers != null  && approvers.contains(userConfig.getId())) {
                        approvers.remove(userConfig.getId());
                    }
                    // The group is written back and saved whenever it has an "Approver" child,
                    // even when the user was not in the list.
                    config.getChild("Approver").setValue(approvers);
                    Set<Config> configs = new HashSet<Config>();
                    configs.add(config);
                    ConfigManagerFactory.getInstance().getConfigManager().saveConfig(configs);
                }
                } catch (Exception e) {
                    Log.error(CLASS_NAME, "handleApproversInGroups","Exception in updating the approvers in group " + group + " " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Reaches here for failures before the group loop, such as a "Groups" child whose
            // value is null.
            Log.error(CLASS_NAME, "handleApproversInGroups","Exception in updating the approvers in a group" + e.getMessage());
        }
    }
}
