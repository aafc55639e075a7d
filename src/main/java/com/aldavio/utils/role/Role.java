package com.aldavio.utils.role;

import java.io.Serializable;

/**
 * A user role, identified by its name alone. Two roles are equal when their names are equal
 * (case-sensitive), so a new Role("ADMIN") finds the ADMIN entry of any map or list. It travels
 * inside user profiles over RMI, hence Serializable.
 */
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Role)) {
            return false;
        }
        String otherName = ((Role) obj).name;
        return name == null ? otherName == null : name.equals(otherName);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
