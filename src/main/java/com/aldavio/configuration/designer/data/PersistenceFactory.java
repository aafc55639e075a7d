/*
 * Always returns a new FilePersistence, so callers share no cache.
 */
package com.aldavio.configuration.designer.data;

public class PersistenceFactory {
   public static DesignDataPersistence getDataPersistence() {
      return new FilePersistence();
   }
}
