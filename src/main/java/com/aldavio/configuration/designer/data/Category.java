package com.aldavio.configuration.designer.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A category of a config node in the designer: its alias is the category name, and it holds the
 * fields shown under it, in order.
 * <p>
 * Categories are equal when their aliases are equal, so a category built from code matches the
 * one of the same name read from the XML.
 */
@XmlType(propOrder = { "alias", "description", "tooltip", "fieldsList" })
@XmlAccessorType(XmlAccessType.FIELD)
public class Category extends AbstractConfigDataType {

    private static final long serialVersionUID = 0L;

    @XmlElement(name = "field")
    private List<Field> fieldsList = new ArrayList<Field>();

    public Category() {
    }

    /**
     * Returns the stored list itself; callers add to it and reorder it in place.
     */
    public List<Field> getFieldsList() {
        return fieldsList;
    }

    /**
     * Keeps the given list as is, without copying it.
     */
    public void setFieldsList(List<Field> fieldsList) {
        this.fieldsList = fieldsList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Category)) {
            return false;
        }
        String alias = getAlias();
        String otherAlias = ((Category) obj).getAlias();
        return alias == null ? otherAlias == null : alias.equals(otherAlias);
    }

    @Override
    public int hashCode() {
        return getAlias() == null ? 0 : getAlias().hashCode();
    }

    @Override
    public String toString() {
        return getAlias();
    }
}
