package com.aldavio.configuration.util.table.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents one row of full data. Regardless of if the row has a key, all data
 * is stored keyed by column name. If the table is set up to use a key column,
 * then the value stored in that column is used as a key for the RowData object
 * when stored in the table itself.
 */
public class RowData {

    /**
     * The Config.id value of the config representing this row.
     */
    protected String key = "";

    /*
     * A map containing all of the cell data.
     */
    protected Map<String, Object> cellData = new LinkedHashMap<String, Object>();

    /**
     * Creates an empty row. Cells keep insertion order, and that order fixes the order of values
     * in the row's key.
     */
    public RowData() {

    }

    /**
     * Returns the value of a given column for this object.
     * 
     * @param colName
     * @return
     */
    public Object getValue(String colName) {
        // Returns null both for a missing column and for a column stored as null.
        return this.cellData.get(colName);
    }

    /**
     * Returns the key for this row.
     * 
     * @return
     */
    public String getKey() {
        return key;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.cellData.toString();
    }

}
