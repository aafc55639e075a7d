package com.aldavio.configuration.ui.editor;

import java.util.Collection;

/**
 * This interface is used to allow a custom GUI designer to receive initialization information
 * from Control Center configuration props
 */
public interface ICustomEditorValueProvider {
    /**
     * Control Center sends a collection of values to the provider
     * 
     * @param items
     */
    void setItems(Collection<?> items);
    
    /**
     * if <tt>sort</tt> is true, then items should be sorted.
     * 
     * @param sort
     */
    void setSort(boolean sort);
    
    /**
     * If <tt>allowOnly</tt> is <tt>true</tt>, then the UI should be restricted to values provided by this provider.
     * 
     * @param allowOnly
     */
    void allowOnlyValueProviderValues(boolean allowOnly);
}
