package com.aldavio.configuration;

import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.library.util.OneToManyMap;

import java.util.Set;

/**
 * This implementation of the IConfigManager is <b>NOT</b> connected to the database. It overrides
 * all the database methods of IConfigManager and prevents the user from accessing the database in
 * ANY MANNER
 */
public class NonDBConfigManager extends AbstractConfigManager {

  /**
   * Shared by every override below, so all refused calls carry identical text; the stack trace,
   * not the message, shows which operation was refused.
   */
  private String exceptionMessage = "Operation not supported for Non-DB connecting Config Manager implementation";

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void addConfigListener( ConfigListener configListener ) throws Exception {
    // Listener registration is refused as well, so no config event can reach a listener through
    // this manager.
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void removeConfigListener( ConfigListener configListener ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void addConfigListener(String configPath, ConfigListener configListener )
    throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void removeConfigListener(String configPath, ConfigListener configListener )
    throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void publishEvent( ConfigEvent configEvent ) throws Exception {
    // Publishing is refused too; with the listener methods also throwing, this manager has no
    // event path at all.
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Config loadConfig( ConfigPath path ) throws Exception {
    // The exception is unchecked, so a caller that catches Exception around a load will handle it
    // like any other load failure.
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<Config> loadConfigs( String key ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<Config> loadConfigs() throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void saveConfig( Config... configs ) throws Exception {
    // Covers the varargs form only; a call with one Config resolves to saveConfig(Config) and a
    // Set to saveConfig(Set), so all three overloads must throw.
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void saveConfig( Config config ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void saveConfig( Set<Config> configs ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void assignConfig( ConfigPath path, String userID ) throws Exception {
    // Assignment and user or group queries are refused outright rather than answering with empty
    // results.
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void unassignConfig( ConfigPath path, String userID ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void assignConfigs( Set<ConfigPath> paths, Set<String> users ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void unassignConfigs( Set<ConfigPath> paths, Set<String> users ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<String> getAssignedUsers( ConfigPath path ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<ConfigPath> getAssignedConfigPaths( String userID, String key ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public OneToManyMap<ConfigPath, String> getAssignedConfigPathToUsers( String key ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public OneToManyMap<ConfigPath, String> getAllAssignedConfigPathToUsers() throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<Config> getUsers() throws Exception {
    // getUsers() returns Configs while getUsers(String) returns names; both throw here.
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<String> getAllUsers() throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void deleteConfig( ConfigPath path ) throws Exception {
    // Delete, copy and rename are all refused, so no config path can be changed through this
    // class.
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void deleteConfig( Set<ConfigPath> configPaths ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void copyConfig( ConfigPath sourcePath, ConfigPath destinationPath ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void renameConfig( ConfigPath sourcePath, ConfigPath destinationPath ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Config loadSingleInstanceConfig( String configDescriptionKey ) throws Exception {
    // Effective, global and single instance loads are refused the same way; only members not
    // overridden here keep their inherited behavior.
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Config loadEffectiveConfig( String userOrGroup, String key ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Config loadEffectiveConfig( String userOrGroup, String key, String name ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Config loadGlobalConfig( String key ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<String> getAllGroups() throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<Config> getAllGroupConfigs() throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public Set<String> getUsers( String groupName ) throws Exception {
    throw new UnsupportedOperationException(exceptionMessage);
  }

  /**
   * Throws UnsupportedOperationException on every call to this method.
   */
  public void close() throws Exception {
    // close() also throws, so shutdown code that closes every manager must catch this or it will
    // stop at this one.
    throw new UnsupportedOperationException(exceptionMessage);
  }
}
