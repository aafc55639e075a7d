package com.aldavio.configuration;

import java.util.List;

/**
 *  This interface is used for Evaluation of Cross Dependent Expressions for LINK based ConfigDescriptions.
 *
 */
public interface ILinkManager {

  void updateDependents(List<ConfigDescription> configDescriptions);

  /**
   * Dependents are returned as strings rather than as ConfigDescription objects.
   */
  List<String> getDependents(ConfigDescription configDescription);
}
