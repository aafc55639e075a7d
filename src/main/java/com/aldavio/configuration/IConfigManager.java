package com.aldavio.configuration;

import com.aldavio.configuration.event.IConfigNotifier;
import com.aldavio.library.util.OneToManyMap;

import java.rmi.Remote;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IConfigManager provides access to all the operations of buysell configurations
 * 
 * 
 */
public interface IConfigManager extends IConfigNotifier, Remote {

    /**
     * Package holding config descriptor classes; EnvironmentPropertiesConfigDescriptor is imported
     * from it.
     */
    public static final String CONFIG_DESCRIPTOR_PACKAGE_NAME = "configdescriptor";

    /**
     * Retrieves an instance of configuration, stored in database, based on config
     * path passed.
     * 
     * @param configPath
     *            - config path of the configuration to be retrieved.
     * @return Config.
     */
    public abstract Config loadConfig(ConfigPath configPath) throws Exception;

    /**
     * Retrieves all configurations corresponding to the ConfigDescription path.
     * 
     * @param configDescPath
     *            - config description path of the configuration to be retrieved.
     * @return Set of configs.
     */
    public abstract Set<Config> loadConfigs(String configDescPath) throws Exception;

    /**
     * Retrieves all configurations stored in database.
     * 
     * @return Set of config.
     */
    public abstract Set<Config> loadConfigs() throws Exception;

    /**
     * Stores configs in database.
     * 
     * @param configs
     * @throws Exception
     */
    public abstract void saveConfig(Config... configs) throws Exception;

    /**
     * Stores configs in database.
     * 
     * @param config
     * @throws Exception
     */
    public abstract void saveConfig(Config config) throws Exception;

    /**
     * Stores configs in database.
     * 
     * @param configs
     * @throws Exception
     */
    public abstract void saveConfig(Set<Config> configs) throws Exception;

    /**
     * Assign config to the specified user.
     * 
     * @param configPath
     *            - config path of the config to be assigned to the user.
     * @param configuringMemberId
     *            - name of the user to whom the config will be assigned.
     */
    public abstract void assignConfig(ConfigPath configPath, String configuringMemberId) throws Exception;

    /**
     * UnAssign the config from the specified user.
     * 
     * @param configPath
     *            - config path of the config to be assigned to the user.
     * @param configuringMemberId
     *            - name of the user to whom the config will be assigned.
     */
    public abstract void unassignConfig(ConfigPath configPath, String configuringMemberId) throws Exception;

    /**
     * Assign configPaths to the specified users.
     * 
     * @param configPaths
     *            - config paths of the configs to be assigned to the users.
     * @param userNames
     *            - names of the users to whom the configs will be assigned.
     */
    public abstract void assignConfigs(Set<ConfigPath> configPaths, Set<String> userNames) throws Exception;

    /**
     * UnAssign configPaths from the specified users.
     * 
     * @param configPaths
     *            - config paths of the configs to be unassigned from the users.
     * @param userNames
     *            - names of the users from whom the configs will be unassigned.
     */
    public abstract void unassignConfigs(Set<ConfigPath> configPaths, Set<String> userNames) throws Exception;

    /**
     * Yields all the users to whom this node has been assigned.
     * 
     * @param configPath
     *            - config path of the node.
     * @return - set of users as string.
     */
    public abstract Set<String> getAssignedUsers(ConfigPath configPath) throws Exception;

    /**
     * Yields all the config paths which are assigned to the current and parent
     * groups.
     * 
     * @param user
     *            - name of the member.
     * @return - Set of assigned config paths.
     */
    public abstract Set<ConfigPath> getAssignedConfigPaths(String user, String group) throws Exception;

    /**
     * Yields all the config paths which are assigned to the current and parent
     * groups.
     * 
     * @param group
     *            - name of the group.
     * @return - map of assigned config paths to users.
     */
    public abstract OneToManyMap<ConfigPath, String> getAssignedConfigPathToUsers(String group) throws Exception;

    /**
     * Yields map of all one to many assigned ConfigPath to users.
     * 
     * @return - map of assigned config paths to users.
     */
    public abstract OneToManyMap<ConfigPath, String> getAllAssignedConfigPathToUsers() throws Exception;

    /**
     * Yields all the users.
     * 
     * @return - Set of member config.
     */
    public abstract Set<Config> getUsers() throws Exception;

    /**
     * Yields all the users.
     * 
     * @return - Set of member name (String).
     */
    public abstract Set<String> getAllUsers() throws Exception;

    /**
     * Deletes the config from the database.
     * 
     * @param configPath
     *            - ConfigPath to be deleted.
     */
    public abstract void deleteConfig(ConfigPath configPath) throws Exception;

    /**
     * Deletes the configs from the database.
     * 
     * @param configPath
     *            - ConfigPath to be deleted.
     */
    public abstract void deleteConfig(Set<ConfigPath> configPath) throws Exception;

    /**
     * Copies one config path to another.
     * 
     * @param sourcePath
     *            - config path to be copied.
     * @param targetPath
     *            - new config path.
     */
    public abstract void copyConfig(ConfigPath sourcePath, ConfigPath targetPath) throws Exception;

    /**
     * Renames the config at the old path to the new path. EnvPropertiesHolder handles rename
     * events by matching the old path's instance name against cached ids and writing in the new
     * instance name.
     */
    public abstract void renameConfig(ConfigPath oldConfigPath, ConfigPath newConfigPath) throws Exception;

    /**
     * Yields instance of ConfigDescription, stored in database, based on key
     * passed.
     * 
     * @param key
     *            - key of ConfigDescription to be retrieved.
     * @return ConfigDescription
     */
    public abstract ConfigDescription getConfigDescription(String key) throws Exception;

    /**
     * Yields instance of ConfigDescription, stored in database.
     * 
     * @return List of ConfigDescriptions.
     */
    public abstract List<ConfigDescription> loadConfigDescriptions() throws Exception;

    /**
     * Closes the connection to the database.
     */
    public abstract void close() throws Exception;

    /**
     * Retrieves a config tree containing only a parent and a child config node.
     * The child config node corresponds to the value configured for specified
     * single instance config.
     * 
     * @param configDescriptionPath
     *            - path of the config description.
     * @return
     * @throws Exception
     *             this returns value configured for single instance config node
     *             based on config path.
     */
    public abstract Config loadSingleInstanceConfig(String configDescriptionPath) throws Exception;

    /**
     * Yields only resolved Configs for a given user and group.
     * 
     * @param userName
     *            - name of the user.
     * @param groupName
     *            - name of the group to which the user belongs.
     * @return Config
     */
    public abstract Config loadEffectiveConfig(final String userName, final String groupName) throws Exception;

    /**
     * Yields only resolved Configs for a given user and group.
     * 
     * @param userName
     *            - name of the user.
     * @param groupName
     *            - name of the group to which the user belongs.
     * @return Config
     */
    public abstract Config loadEffectiveConfig(final String userName, final String groupName, final String source) throws Exception;

    /**
     * Retrieves globals config.
     * 
     * @param cdPath
     *            - config description path of the config to be retrieved.
     * @return Config.
     * @throws Exception
     */
    public abstract Config loadGlobalConfig(final String cdPath) throws Exception;

    /**
     * Yields all groups available in the system.
     * 
     * @return set of string.
     */
    public abstract Set<String> getAllGroups() throws Exception;

    /**
     * Gets all the Group Config from IConfigManager
     * 
     * @return
     * @throws Exception
     */
    public abstract Set<Config> getAllGroupConfigs() throws Exception;

    /**
     * Yields all the users of a group.
     * 
     * @param groupName
     *            - name of the group to which the user belongs.
     * @return - Set of string.
     */
    public abstract Set<String> getUsers(final String groupName) throws Exception;

    /**
     * Yields the map containing config description paths as keys and config
     * descriptions as values for the passed descriptor name.
     * 
     * @param descriptorName
     *            - name of the descriptor.
     * @return
     */
    public abstract Map<String, ConfigDescription> getConfigDescriptionsForDescriptor(String descriptorName) throws Exception;

    /**
     * Yields a Map. The keys are the descriptor names and values are the map
     * containing config description paths as keys and config descriptions as
     * values.
     * 
     * @return
     */
    public abstract Map<String, Map<String, ConfigDescription>> getAllAvailableConfigDescriptions() throws Exception;

    /**
     * Yields the map containing descriptor names as keys and lists of config
     * description as values.
     * 
     * @return
     */
    public abstract Map<String, List<ConfigDescription>> loadConfigDescriptionMap() throws Exception;

    /**
     * Answer's if descriptor of particular path is marked as access controllable
     * 
     * @param configDescPath
     * @return
     * @throws Exception
     */
    public abstract boolean isAccessControllabeConfigDescriptor(String configDescPath) throws Exception;

    /**
     * Gets the ConfigDescription's class for the provided descriptor name.
     * 
     * @param descriptorName
     *            Descriptor name in context. Descriptor names may be
     *            "System-Defaults".
     * @return descriptor class.
     */
    public abstract Class getConfigDescriptorClass(String descriptorName) throws Exception;

    /**
     * Fields of a nested interface are implicitly public, static and final. Each value here equals
     * its constant's name.
     */
    public interface DB_TYPES {

        public static final String CONFIG_INFO_ARRAY = "CONFIG_INFO_ARRAY";
        public static final String CONFIG_INFO = "CONFIG_INFO";
        public static final String USERID_ARRAY = "USERID_ARRAY";

    }
}
