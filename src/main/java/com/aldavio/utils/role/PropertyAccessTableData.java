package com.aldavio.utils.role;

import java.io.Serializable;

/**
 * One property of a role's show/hide list: the property key and whether it is shown. Lists of
 * these are stored as config values (written with XMLEncoder), so the class name and the bean
 * properties "propertyKey" and "permission" must stay as they are.
 */
public class PropertyAccessTableData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String propertyKey;

    private boolean permission;

    public PropertyAccessTableData() {
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    /**
     * True when the property is shown.
     */
    public boolean isPermission() {
        return permission;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PropertyAccessTableData)) {
            return false;
        }
        PropertyAccessTableData other = (PropertyAccessTableData) obj;
        return permission == other.permission
                && (propertyKey == null ? other.propertyKey == null : propertyKey.equals(other.propertyKey));
    }

    @Override
    public int hashCode() {
        return 31 * (propertyKey == null ? 0 : propertyKey.hashCode()) + (permission ? 1 : 0);
    }

    @Override
    public String toString() {
        return propertyKey + "=" + permission;
    }
}
