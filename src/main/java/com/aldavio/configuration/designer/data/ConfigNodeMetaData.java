package com.aldavio.configuration.designer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the designer data, as stored in configDesigner.xml: the config nodes in display order
 * and a free text telling when the data was last applied or exported.
 */
@XmlRootElement(name = "configNodeMetaData")
@XmlType(propOrder = { "lastModified", "configNodeList" })
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigNodeMetaData implements Serializable {

    private static final long serialVersionUID = 0L;

    private String lastModified;

    @XmlElement(name = "configNode")
    private List<ConfigNode> configNodeList = new ArrayList<ConfigNode>();

    public ConfigNodeMetaData() {
    }

    /**
     * Keeps the given list as is, without copying it.
     */
    public ConfigNodeMetaData(List<ConfigNode> configNodeList) {
        this.configNodeList = configNodeList;
    }

    public List<ConfigNode> getConfigNodeList() {
        return configNodeList;
    }

    public void setConfigNodeList(List<ConfigNode> configNodeList) {
        this.configNodeList = configNodeList;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
