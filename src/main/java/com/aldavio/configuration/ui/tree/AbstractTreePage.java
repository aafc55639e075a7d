/*
 * Base for config tree pages whose tree label, through toString, is their getPageName value.
 */
package com.aldavio.configuration.ui.tree;

/**
 * Abstract Implementation of IConfigTreePage
 */
public abstract  class AbstractTreePage implements IConfigTreePage
{
    
    /**
     * @see com.aldavio.configuration.ui.tree.IConfigTreePage#getPageName()
     */
    public String toString()
    {
        return getPageName();
    }
    
}
