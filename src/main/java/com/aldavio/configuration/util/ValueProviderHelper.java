/*
 * Reads the allowed values of a ConfigDescription from its value provider, switching to the values
 * of an AbstractValueProvider's two-way value map when that map has entries. Every helper treats a
 * null description, a missing provider or a provider of another type as nothing mapped, and
 * isListComboBoxRenderProperty combines the map check with the description's possible values to
 * choose the list combo box renderer.
 */
package com.aldavio.configuration.util;

import com.aldavio.configuration.AbstractValueProvider;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.library.util.TwoWayMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;

public class ValueProviderHelper {

    // This should return valueProvider Values either from Value Provider or Value Map, respectively.
    public static Collection<?> getValueProviderValues(ConfigDescription cd) {
        if (cd == null) return new ArrayList<Object>();
        ValueProvider valueProvider = cd.getValueProvider();
        // With no provider the result starts as an empty list, so this method itself never returns
        // null.
        Collection<?> valueList = (valueProvider == null) ? new ArrayList<Object>() : cd.getValueProvider().getValue();
        TwoWayMap<Serializable, String> valueMap = null;
        if (valueProvider != null && valueProvider instanceof AbstractValueProvider) {
            valueMap = ((AbstractValueProvider) valueProvider).getValueMap();
            // Only a non-empty forward map replaces the provider's own values; an empty or missing
            // map leaves the provider's list in place.
            if (valueMap != null && !(valueMap.getForwardMap().isEmpty())) {
                valueList = valueMap.getReverseMap().values();
            }
        }
        return valueList;
    }

    public static boolean isValueProviderConfigured(ConfigDescription cd) {
        // A provider that returns an empty collection counts as not configured, as does a null
        // description.
        return CollectionUtils.isNotEmpty(getValueProviderValues(cd));
    }

    public static boolean isValueProviderMapConfigured(ConfigDescription cd) {
        if (cd == null) return false;
        ValueProvider valueProvider = cd.getValueProvider();
        TwoWayMap<Serializable, String> valueMap = null;
        if (valueProvider != null && valueProvider instanceof AbstractValueProvider) {
            valueMap = ((AbstractValueProvider) valueProvider).getValueMap();
        }
        // Only a non-empty forward map counts; providers that are not an AbstractValueProvider
        // never do.
        return (valueMap != null) ? MapUtils.isNotEmpty(valueMap.getForwardMap()) : false;
    }

    public static String getDisplayValue(ConfigDescription cd, Object value) {
        if (cd == null) return null;
        ValueProvider valueProvider = cd.getValueProvider();
        TwoWayMap<Serializable, String> valueMap = null;
        if (valueProvider != null && valueProvider instanceof AbstractValueProvider) {
            valueMap = ((AbstractValueProvider) valueProvider).getValueMap();
        }
        // Looks the value up by key in the two-way map and casts the result to String; null when
        // there is no description, no AbstractValueProvider or no map.
        return (valueMap != null) ? (String) ((TwoWayMap) valueMap).getByKey(value) : null;
    }

    /**
     * This method returns true if a List Combo box is required   for rendering the given property
     */
    public static boolean isListComboBoxRenderProperty(ConfigDescription cd) {
        // Unlike the other helpers this reads cd before any null check, so cd must not be null
        // here.
        String[] possibleValues = (cd.getPossibleValues() != null) ? cd.getPossibleValues() : new String[0];
        // True only when no possible values are listed and a non-empty value map exists; for
        // example, possible values {"A"} with a mapped provider gives false.
        return ArrayUtils.isEmpty(possibleValues) && isValueProviderMapConfigured(cd);
    }

}
