/*
 * Resolves a destination against a broker code mapping grid, loaded by instance name through
 * MappingDataRetriever. Each row is keyed by destination; To_Column1 holds a broker code,
 * To_Column2 a mapping type and To_Column3 an alt tag. getMappingValue turns the first matching
 * row into a mapped value and alt tag. getAltTagMap reads that destination's child grid into a
 * source-to-target map when its row is an alternate mapping with an alt tag. getAltTagTargetValue
 * looks up one source value in that map. main runs sample lookups against a database.
 */
package com.aldavio.configuration.mapping;

import com.indigo.utils.StringUtils;
import com.aldavio.configuration.cache.data.BrokerCodeMappingObject;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;

import configdescriptor.BrokerCodeMapping;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class BrokerCodeDataRetriever {
    private static String CLASS_NAME = BrokerCodeDataRetriever.class.getName();

    /**
     * Returns null when there is no mapping data or no row for the destination has an empty,
     * direct or alternate type; rows with any other type are passed over.
     */
    public static BrokerCodeMappingObject getMappingValue(String mappingInstance, String destination) throws Exception {

        BrokerCodeMappingObject mappingObject = new BrokerCodeMappingObject();
        MappingData mappingData = MappingDataRetriever.getMappingData(BrokerCodeMapping.BROKERCODE_MAPPING_KEY, mappingInstance);
        if (mappingData == null) { // Should not be possible
            return null;
        }

        // Rows are checked in grid order, and the first row with a recognized type decides the
        // result.
        for (GridData.Row row : mappingData.getGridData().getAllRows()) {

            // The comparison is exact: a key of "simulator " with a trailing space does not match
            // "simulator".
            if (row.getKeyColumnValue().equals(destination)) {
                String brokerCode = (String) row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column1.getValue());
                String mappingType = (String) row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column2.getValue());
                String altTag = (String) row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column3.getValue());

                // With no type, the destination passes through unchanged and the alt tag is
                // returned as read, which may be null or empty.
                if (StringUtils.isNullOrEmpty(mappingType)) {

                    /** No direct or alternate mapping is present. */
                    mappingObject.setMappedValue(destination);
                    mappingObject.setAltTagValue(altTag);

                    return mappingObject;
                } else if (mappingType.equals(CustomMappingConsatnts.MAPPING_TYPES.DIRECT_MAPPING.getValue())) {

                    /** Mapping exists + directMapping , then check for broker code or destination */
                    String result = checkBrokerCodeOrDestination(brokerCode, destination);
                    mappingObject.setMappedValue(result);
                    // Direct mappings always report an empty alt tag, whatever To_Column3 holds.
                    mappingObject.setAltTagValue("");
                    return mappingObject;
                } else if (mappingType.equals(CustomMappingConsatnts.MAPPING_TYPES.ALTERNATE_MAPPING.getValue())) {

                    /** Mapping exists + AlternateMapping , then check for broker code or destination */
                    String result = checkBrokerCodeOrDestination(brokerCode, destination);
                    // Alternate mappings choose the mapped value the same way as direct ones but
                    // keep the row's alt tag.
                    mappingObject.setMappedValue(result);
                    mappingObject.setAltTagValue(altTag);

                    return mappingObject;
                }
            }
        }

        return null; // if no result matches
    }

    /**
     * Returns null when the alt tag map is empty or has no entry for the source; with child rows
     * ("Source","X") the source "Source" gives "X".
     */
    public static String getAltTagTargetValue(String mappingInstance, String destination, String altTagSourceValue) throws Exception {
        Map<String, String> altTagMap = getAltTagMap(mappingInstance, destination);

        if (MapUtils.isNotEmpty(altTagMap)) {
            return altTagMap.get(altTagSourceValue);
        }
        return null;
    }

    /**
     * Only the first row that has this destination, the alternate type and a non-empty alt tag
     * leads to a child grid; other matching rows are skipped.
     */
    public static Map<String, String> getAltTagMap(String mappingInstance, String destination) throws Exception {

        Map<String, String> altTagMap = new HashMap<String, String>();
        MappingData mappingData = MappingDataRetriever.getMappingData(BrokerCodeMapping.BROKERCODE_MAPPING_KEY, mappingInstance);
        if (mappingData == null) { // Should not be possible
            // MapUtils.EMPTY_MAP is an unmodifiable empty map, so callers cannot add to any empty
            // result.
            return MapUtils.EMPTY_MAP;
        }

        for (GridData.Row row : mappingData.getGridData().getAllRows()) {
            if (!row.getKeyColumnValue().equals(destination)) {
                continue;
            }

            String mappingType = (String) row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column2.getValue());
            String altTag = (String) row.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column3.getValue());

            if (!StringUtils.isNullOrEmpty(mappingType)
                    && mappingType.equals(CustomMappingConsatnts.MAPPING_TYPES.ALTERNATE_MAPPING.getValue()) && !StringUtils.isNullOrEmpty(altTag)) {

                // Child grids are held on the parent grid and keyed by destination, so the
                // destination selects the alt tag table.
                Map<String, MappingData> childMap = mappingData.getGridData().getChildMap();

                // An empty child map falls through to later rows, and in the end to the empty
                // result.
                if (MapUtils.isNotEmpty(childMap)) {
                    MappingData childMappingData = childMap.get(destination);
                    if (childMappingData == null) {
                        return MapUtils.EMPTY_MAP;
                    }
                    GridData gridData = childMappingData.getGridData();
                    if (gridData == null) {
                        return MapUtils.EMPTY_MAP;
                    }
                    for (GridData.Row childRow : gridData.getAllRows()) {
                        // Each child row maps From_Column to To_Column1. A repeated key keeps the
                        // last row: ("Source","A") then ("Source","B") gives {Source=B}.
                        String key = (String) childRow.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.From_Column.getValue());
                        String value = (String) childRow.getColumnValue(CustomMappingConsatnts.COLUMN_KEYS.To_Column1.getValue());

                        altTagMap.put(key, value);
                    }
                    return altTagMap;
                }
            }
        }
        return MapUtils.EMPTY_MAP;
    }

    /**
     * Precedence is broker code, then destination; a null or empty broker code counts as missing.
     */
    private static String checkBrokerCodeOrDestination(String brokerCode, String destination) {
        if (!StringUtils.isNullOrEmpty(brokerCode)) {
            return brokerCode;
        }
        return destination;
    }

    /**
     * Precedence is alt tag, then broker code, then destination: ("", "", "simulator") gives
     * "simulator".
     */
    private static String checkAltTagOrBrokerCodeOrDestination(String altTag, String brokerCode, String destination) {
        if (StringUtils.isNullOrEmpty(altTag)) {
            return checkBrokerCodeOrDestination(brokerCode, destination);
        }
        return altTag;
    }

    /**
     * Needs the database user and password as the first two arguments; any failure, including
     * missing arguments, is caught and printed.
     */
    public static void main(String[] args) {
        try {
            // Connection settings are set as system properties before the first lookup runs.
            System.setProperty("DB_URL", "jdbc:oracle:thin:@localhost:1521:PTS");
            System.setProperty("DB_User", args[0]);
            System.setProperty("DB_Password", args[1]);

            String mappingInstance = "test1";
            String destination = "Detaination1 ";

            System.out.println("No Mapping exists for the given destination , hence return destination, RESULT:" + getMappingValue(mappingInstance, destination));

            destination = "simulator";
            mappingInstance = "TEST2";
            System.out.println("Mapping exists and it's directMapping but broker code is blank , hence return destination, RESULT :" + getMappingValue(mappingInstance,
                    destination));

            destination = "simulator";
            mappingInstance = "TEST3";
            System.out.println("Mapping exists and it's directMapping with broker code , hence return brokerCode, RESULT :" + getMappingValue(mappingInstance, destination));

            destination = "simulator";
            mappingInstance = "TEST4";
            System.out.println("Mapping exists and it's AlternateMapping with broker code , hence return altTagvalue, RESULT :" + getMappingValue(mappingInstance, destination));

            destination = "simulator";
            mappingInstance = "TEST5";
            System.out.println("Mapping exists and it's AlternateMapping with broker code , hence return brokercode (if altTagvalue is blank), RESULT :"
                    + getMappingValue(mappingInstance, destination));

            destination = "simulator";
            mappingInstance = "TEST6";
            System.out.println("Mapping exists and it's AlternateMapping but broker code is blank , hence return destination (if altTagvalue is blank), RESULT :"
                    + getMappingValue(mappingInstance, destination));

            mappingInstance = "TEST4";
            destination = "simulator";
            System.out.println("RESULT : " + getAltTagMap(mappingInstance, destination));

            System.out.println("RESULT : " + getAltTagTargetValue(mappingInstance, destination, "Source"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
