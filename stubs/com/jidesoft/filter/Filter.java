/* Stand-in for the commercial JIDE class com.jidesoft.filter.Filter: a small working replacement built on Swing and jide-oss. */
package com.jidesoft.filter;

/**
 * Decides whether a value is hidden.
 *
 * @param <T> the type of the values
 */
public interface Filter<T> {

    /** True when the value is filtered out (not shown). */
    boolean isValueFiltered(T value);
}
