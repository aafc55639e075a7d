package com.aldavio.configuration.designer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The designer's view of one top-level config description: its key, the alias shown for it and
 * its categories in display order, each with its fields.
 * <p>
 * Nodes are equal when their keys are equal, so an edited copy still matches its original after
 * its alias or categories changed.
 */
@XmlType(propOrder = { "key", "aliasName", "categories" })
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigNode implements Serializable {

    private static final long serialVersionUID = 0L;

    private String key;

    private String aliasName;

    @XmlElement(name = "category")
    private List<Category> categories = new ArrayList<Category>();

    public ConfigNode() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * Returns the stored list itself; callers insert into it in place.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Keeps the given list as is, without copying it.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConfigNode)) {
            return false;
        }
        String otherKey = ((ConfigNode) obj).getKey();
        return key == null ? otherKey == null : key.equals(otherKey);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return aliasName != null ? aliasName : key;
    }
}
