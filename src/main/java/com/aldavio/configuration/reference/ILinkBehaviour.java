/*
 * Strategy that reads the compared values of a source config and a linked config, decides whether
 * the source refers to the linked config, and undoes that link by restoring the source property.
 */
package com.aldavio.configuration.reference;

import com.aldavio.configuration.Config;

import java.io.Serializable;

public interface ILinkBehaviour extends Serializable
{

    public String getSourcePropertyKey();

    public Object getSourceRestoreValue();

    public Object getSourceValue(Config sourceConfig);

    public Object extractValueFromLinkedConfig(Config linkedConfig);

    public String removeDependency(Config sourceConfig);

    public boolean sourceDependsOnLinkedConfig(Config sourceConfig, Config linkedConfig);

}
