/*
 * Holds one editable row of the plugin access table: a plugin's display name and class name, a
 * role name, a permission name, an optional display path and a flag for a plugin that cannot be
 * loaded. The class name and the flag are fixed by the constructor, while the other fields can be
 * changed by their setters. Equality, hashing and cloning cover all six fields, so an edited row
 * no longer equals its earlier clone.
 */
package com.aldavio.utils.role.ui;

/**
 * One row of the plugin access table editor: a plugin, a role and the role's permission (as the
 * Permission name).
 */
public class PluginAccessTableData implements Cloneable {

    private String pluginDisplayName;

    /**
     * Final with no setter, so pointing a row at another plugin means building a new row.
     */
    private final String pluginClassName;

    private String role;

    private String permission;

    /**
     * The constructor leaves this null, so it stays null until setPluginDisplayPath is called.
     */
    private String pluginDisplayPath;

    private final boolean pluginUnavailable;

    /**
     * @param pluginUnavailable true when the plugin class cannot be loaded here
     */
    public PluginAccessTableData(String pluginDisplayName, String pluginClassName, String role, String permission,
            boolean pluginUnavailable) {
        this.pluginDisplayName = pluginDisplayName;
        this.pluginClassName = pluginClassName;
        this.role = role;
        this.permission = permission;
        this.pluginUnavailable = pluginUnavailable;
    }

    public String getPluginDisplayName() {
        return pluginDisplayName;
    }

    public void setPluginDisplayName(String pluginDisplayName) {
        this.pluginDisplayName = pluginDisplayName;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPluginDisplayPath() {
        return pluginDisplayPath;
    }

    public void setPluginDisplayPath(String pluginDisplayPath) {
        this.pluginDisplayPath = pluginDisplayPath;
    }

    public boolean isPluginUnavailable() {
        return pluginUnavailable;
    }

    /**
     * Object.clone copies every field, and each field is a String or a boolean, so setters on the
     * copy leave the original untouched; the covariant return type spares callers a cast.
     */
    @Override
    public PluginAccessTableData clone() {
        try {
            return (PluginAccessTableData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Any field that differs, the display path and flag included, makes two rows unequal. Because
     * settable fields take part, a row changed after it was put in a hash-based set or map is no
     * longer found there.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PluginAccessTableData)) {
            return false;
        }
        PluginAccessTableData other = (PluginAccessTableData) obj;
        return pluginUnavailable == other.pluginUnavailable && same(pluginDisplayName, other.pluginDisplayName)
                && same(pluginClassName, other.pluginClassName) && same(role, other.role)
                && same(permission, other.permission) && same(pluginDisplayPath, other.pluginDisplayPath);
    }

    /**
     * Folds the five strings in equals' field order, with null counting 0, and then the flag. With
     * every string null and the flag true, result goes 1, 31, 961 and on to 28629151, and the
     * return is 31 * 28629151 + 1 = 887503682.
     */
    @Override
    public int hashCode() {
        int result = 1;
        for (String field : new String[] { pluginDisplayName, pluginClassName, role, permission, pluginDisplayPath }) {
            result = 31 * result + (field == null ? 0 : field.hashCode());
        }
        return 31 * result + (pluginUnavailable ? 1 : 0);
    }

    /**
     * Two rows can print alike yet differ in class name, display path or the unavailable flag.
     */
    @Override
    public String toString() {
        return pluginDisplayName + "|" + role + "|" + permission;
    }

    /**
     * Null-tolerant string equality used by equals.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
