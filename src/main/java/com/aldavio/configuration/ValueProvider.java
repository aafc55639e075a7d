package com.aldavio.configuration;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 *
 * Interface used to implement dynamic multiple value properties -- i.e. properties that can have an array of values.
 * You should override the following methods to implement a ValueProvider:
 * <ul>
 *   <li>{@link #getValue()}
 *   <li>{@link #isSortable()}
 * </ul>
 */
public interface ValueProvider extends Serializable {

  /**
   * @return the list of values of the property
   */
  List<?> getValue();

  /**
   * @return <code>true</code> if the values of the dynamic property are sortable.
   */
  boolean isSortable();
}
