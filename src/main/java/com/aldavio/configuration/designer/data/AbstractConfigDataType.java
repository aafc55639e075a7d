package com.aldavio.configuration.designer.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The display text the designer keeps for a category or a field: the alias shown instead of the
 * name, a description and a tooltip. In the XML these appear as elements of the category or field.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractConfigDataType implements Serializable {

    private static final long serialVersionUID = 0L;

    private String alias;

    private String description;

    private String tooltip;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
