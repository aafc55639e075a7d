package com.aldavio.configuration.designer.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A field of a category in the designer: the key of the child config description it stands for,
 * with the alias, description and tooltip to show. A field may hold sub-fields.
 * <p>
 * Fields are equal when their keys are equal, whatever their display text.
 */
@XmlType(propOrder = { "key", "alias", "description", "tooltip", "fieldsList" })
@XmlAccessorType(XmlAccessType.FIELD)
public class Field extends AbstractConfigDataType {

    private static final long serialVersionUID = 0L;

    private String key;

    @XmlElement(name = "field")
    private List<Field> fieldsList = new ArrayList<Field>();

    public Field() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns the stored list of sub-fields itself, not a copy.
     */
    public List<Field> getFieldsList() {
        return fieldsList;
    }

    public void setFieldsList(List<Field> fieldsList) {
        this.fieldsList = fieldsList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Field)) {
            return false;
        }
        String otherKey = ((Field) obj).getKey();
        return key == null ? otherKey == null : key.equals(otherKey);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
