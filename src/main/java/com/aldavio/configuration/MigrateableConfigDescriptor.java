package com.aldavio.configuration;

import java.util.List;

/**
 * A ConfigDescriptor whose old configs can be migrated to a new format.
 */
public interface MigrateableConfigDescriptor extends ConfigDescriptor {
 /**
  * Migrates the old config to the new ConfigDescription or Property changes and
  * returns a new Config that represents results of the migration.
  *
  * @param oldConfigDescList List of Old ConfigDescriptions
  * @return List of New Configs with Old Configs migrated to New Configs Format.
  */
 List<Config> getMigratedConfigList( List<ConfigDescription> oldConfigDescList );

 /**
  * Indicates if migration process is already done for ConfigDescriptor or not.
  * Once migration is done for a ConfigDescriptor then this method must always return <code>true</code>
  * no matter how many times the migration method is called.
  *
  * @return <code>true</code> if migration is done for given ConfigDescriptor.
  */
 boolean isMigrationDone();
}
