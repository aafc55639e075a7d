/*
 * Holds the permission sets granted on one config, in three maps keyed by group, user and role
 * name, each name mapping to a set of PERMISSION values, and names the built-in groups and users
 * as string constants. The class only stores the maps; nothing here checks or combines them.
 */
package com.aldavio.configuration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class defines the Permissions that can be associated with each CONFIG object,
 * held per group, per user and per role.
 * This class also defines the default groups and users.
 */

public class Permissions implements Serializable {

  private static final long serialVersionUID = 1L;
  public enum PERMISSION {
    READ,MODIFY,CREATE,DELETE,ASSIGN,UN_ASSIGN,NO_ACCESS,ALL_ACCESS
  };

  /**
   * Starts empty; serializing this object also serializes each set placed in these maps, so each
   * of them must itself be serializable.
   */
  private Map<String, Set<PERMISSION>> groupPermissions = new HashMap<String, Set<PERMISSION>>();
  private Map<String, Set<PERMISSION>> userPermissions = new HashMap<String, Set<PERMISSION>>();
  private Map<String, Set<PERMISSION>> rolesPermissions = new HashMap<String, Set<PERMISSION>>();

  public interface GROUPS {
    String ADMIN  = "ADMIN";
    String CLIENT = "CLIENT";
    String GLOBAL = "GLOBAL";
  }

  public interface USERS {
    String INDIGO    = "indigo";
    String ALDAVIO  = "aldavio";
  }

  public Map<String, Set<PERMISSION>> getGroupPermissions() {
    return groupPermissions;
  }

  /**
   * Replaces the map by reference; passing null makes the getter return null afterwards.
   */
  public void setGroupPermissions(Map<String, Set<PERMISSION>> groupPermissions) {
    this.groupPermissions = groupPermissions;
  }

  public Map<String, Set<PERMISSION>> getUserPermissions() {
    return userPermissions;
  }

  public void setUserPermissions(Map<String, Set<PERMISSION>> userPermissions) {
    this.userPermissions = userPermissions;
  }

  public Map<String, Set<PERMISSION>> getRolesPermissions() {
    return rolesPermissions;
  }
  public void setRolesPermissions(Map<String, Set<PERMISSION>> rolesPermissions) {
    this.rolesPermissions = rolesPermissions;
  }

}
