package com.aldavio.configuration;

import java.io.Serializable;
import java.util.List;

/**
 * Exposes the configurable properties of a component as instances of
 * {@link ConfigDescription}.
 *
 * @see ConfigDescription
 */
public interface ConfigDescriptor extends Serializable {
    /** Returns the individual property definitions */
    List<ConfigDescription> getConfigDescriptions();
}
