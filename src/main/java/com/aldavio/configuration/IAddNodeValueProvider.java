package com.aldavio.configuration;

import java.util.List;

/**
 * Value that provides list for add node this will give values to customize list
 * for add node dialog
 * 
 * 
 */
public interface IAddNodeValueProvider {

    /**
     * This method yields list of values to be populated in add node dialog
     * 
     * @return - List of values
     */
    public List<?> getValues();
    
    /**
     * This method yields mapping name for each value this is required when
     * mapping is for example Date:object while displaying the dialog this
     * mapping name is displayed against object <b><i>Note: null check for
     * mapping should be taken care at extended class</i></b>
     * 
     * @return String - Mapping Name for the value
     */
    public String getName();
}
