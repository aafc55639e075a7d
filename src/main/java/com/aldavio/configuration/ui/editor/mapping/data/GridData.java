/*
 * Stores the rows of a mapping grid, plus nested MappingData looked up by a row's key-column
 * value. Each Row keeps a column-to-value map, the name of its key column and an optional error
 * message. Rows added through setData or addRow take the grid's key column. GridRowSorter puts
 * rows with errors first, and getCopy duplicates rows together with the child entries for the
 * current keys.
 */
package com.aldavio.configuration.ui.editor.mapping.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GridData implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Name of the column whose value identifies a row and indexes childMap.
   */
  String keyColumn;

  List<Row> rows;

  /**
   * Nested mappings indexed by a row's key value, in insertion order.
   */
  Map<String, MappingData> childMap;

  public GridData() {
    rows = new LinkedList<Row>();
    childMap = new LinkedHashMap<String, MappingData>();
  }

  public List<Row> getRows() {
    return rows;
  }

  public void setRows(List<Row> rows) {
    this.rows = rows;
  }

  public Map<String, MappingData> getChildMap() {
    return childMap;
  }

  public void setChildMap(Map<String, MappingData> childMap) {
    this.childMap = childMap;
  }

  /**
   * Sets only the key column, leaving rows and childMap null until their setters are called.
   */
  public GridData(String keyColumn) {
    this.keyColumn = keyColumn;
  }

  public GridData(List<Row> rows) {
    this.rows = rows;
  }

  public GridData(List<Row> rows, Map<String, MappingData> childMap) {
    this.rows = rows;
    this.childMap = childMap;
  }

  /**
   * Compares rows and children by their toString text, so a row's error message and the order of
   * entries both count. For example, two grids with identical cells differ if one row carries an
   * error.
   */
  public boolean equals(Object other) {
    if (other == null || !(other instanceof GridData)) {
      return false;
    }
    GridData otherData = (GridData) other;
    boolean equals = true;
    if (rows != null) {
      List<Row> otherRows = otherData.getAllRows();
      if (otherRows == null) {
        return false;
      }
      equals = rows.toString().equals(otherRows.toString());
    }
    else {
      equals = (otherData.getRows() == null);
    }
    if (!equals) {
      return false;
    }

    if (childMap != null) {
      Map<String, MappingData> otherChildMap = otherData.getChildMap();
      if (otherChildMap == null) {
        return false;
      }
      equals = (childMap.toString().equals(otherChildMap.toString()));
    }
    else {
      equals = (otherData.getChildMap() == null);
    }

    return equals;
  }

  /**
   * Uses the same toString texts as equals, so grids that are equal hash the same.
   */
  public int hashCode() {
    return rows.toString().hashCode() ^ childMap.toString().hashCode();
  }

  /**
   * Appends to the existing rows; earlier rows are not cleared.
   */
  public void setData(List<Map<String, Object>> data) {
    for (Map<String, Object> rowData : data) {
      Row row = new Row(rowData);
      row.setKeyColumn(keyColumn);
      rows.add(row);
    }
  }

  public void addRow(Map<String, Object> rowData) {
    Row row = new Row(rowData);
    row.setKeyColumn(keyColumn);
    rows.add(row);
  }

  public void addRow(Row row) {
    row.setKeyColumn(keyColumn);
    rows.add(row);
  }

  public void addChild(String key, MappingData child) {
    childMap.put(key, child);
  }

  public Map<String, MappingData> getChildren() {
    return childMap;
  }

  /**
   * Uses the keyColumn argument rather than the grid's, and stores the child under that row's key
   * value, which must be a String.
   */
  public void addRowWithChild(Map<String, Object> rowData, MappingData child, String keyColumn) {
    Row row = new Row(rowData);
    row.setKeyColumn(keyColumn);
    rows.add(row);
    childMap.put((String) row.getKeyColumnValue(), child);
  }

  public void addRows(List<Map<String, Object>> data, String keyColumn) {
    for (Map<String, Object> rowData : data) {
      Row row = new Row(rowData);
      row.setKeyColumn(keyColumn);
      rows.add(row);
    }
  }

  public Row getRow(int index) {
    return rows.get(index);
  }

  public List<Row> getAllRows() {
    return rows;
  }

  public String getKeyColumn() {
    return keyColumn;
  }

  public void setKeyColumn(String keyColumn) {
    this.keyColumn = keyColumn;
  }

  public void deleteRow(int rowIndex) {
    rows.remove(rowIndex);
  }

  /**
   * Rows are collected first because removing by index one at a time would shift later indices.
   * Row does not override equals, so removeAll matches by identity; for example, {0,2} on [a,b,c]
   * leaves [b].
   */
  public void deleteRows(int[] indices) {
    List<Row> rowsToDelete = new ArrayList<Row>();
    for (int i : indices) {
      rowsToDelete.add(rows.get(i));
    }
    rows.removeAll(rowsToDelete);
  }

  /**
   * Only rows are removed; childMap entries stay.
   */
  public void clear() {
    rows.clear();
  }

  public String toString() {
    return rows.toString();
  }

  public void sort() {
    Collections.sort(rows, new GridRowSorter());
  }

  /**
   * An empty grid counts as empty valued.
   */
  public boolean allRowsEmptyValued() {
    boolean emptyValued = true;
    for (GridData.Row row : rows) {
      if (!row.isEmptyValued()) {
        emptyValued = false;
        break;
      }
    }
    return emptyValued;
  }

  /**
   * A row that lacks the column counts the same as one holding null.
   */
  public boolean columnEmpty(String columnKey) {
    boolean colEmpty = true;
    for (GridData.Row row : rows) {
      Object value = row.getColumnValue(columnKey);
      if (value != null) {
        colEmpty = false;
        break;
      }
    }
    return colEmpty;
  }

  public static class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    String keyColumn;

    Map<String, Object> rowData;

    String error;

    public Row() {
      rowData = new LinkedHashMap<String, Object>();
    }

    public Row(Map<String, Object> rowData) {
      this.rowData = rowData;
    }

    /**
     * The cell map is new and each List value is copied into a new ArrayList, but the list
     * elements and all other values are shared with the original.
     */
    public Row getCopy() {
      Row row = new Row();
      row.setKeyColumn(this.keyColumn);
      row.setError(this.error);
      Map<String, Object> rowData = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, Object> entry : this.rowData.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (value instanceof List) {
          List list = (List) value;
          value = new ArrayList(list);
        }
        rowData.put(key, value);
      }
      row.setRowData(rowData);
      return row;
    }

    public Map<String, Object> getRowData() {
      return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
      this.rowData = rowData;
    }

    public void addCell(String colName, Object data) {
      rowData.put(colName, data);
    }

    public Map<String, Object> getData() {
      return rowData;
    }

    public String getKeyColumn() {
      return keyColumn;
    }

    public Object getKeyColumnValue() {
      return rowData.get(keyColumn);
    }

    public void setKeyColumn(String keyColumn) {
      this.keyColumn = keyColumn;
    }

    public Object getColumnValue(String colName) {
      return rowData.get(colName);
    }

    /**
     * A row with zero or one cell counts as empty valued: only a key cell gives true, while a key
     * plus one value gives false.
     */
    public boolean isEmptyValued() {
      if (rowData.size() > 1) {
        return false;
      }
      else {
        return true;
      }
    }

    public boolean isEmpty() {
      return rowData.isEmpty();
    }

    /**
     * Both null and "" mean no error.
     */
    public boolean hasError() {
      return StringUtils.isNotEmpty(error);
    }

    public String getError() {
      return error;
    }

    public void setError(String error) {
      this.error = error;
    }

    public void clearErrors() {
      this.error = null;
    }

    /**
     * Includes the error text, which equals on GridData relies on.
     */
    public String toString() {
      return "\n" + rowData.toString() + "; error : " + error;
    }

  }

  // Rows with errors sort first, then rows are ordered by their String key value.
  public static class GridRowSorter implements Comparator<Row> {

    
    /**
     * Rows with errors sort before rows without. Rows whose key is not a String sort before rows
     * with a String key and compare equal to each other, so Collections.sort keeps their order.
     */
    @Override
    public int compare(Row row1, Row row2) {
      if(!row1.hasError() && row2.hasError()) {
        return 1;
      }
      if(row1.hasError() && !row2.hasError()) {
        return -1;
      }
      Object key1 = row1.getKeyColumnValue();
      Object key2 = row2.getKeyColumnValue();
      System.out.println("key 1 = " + key1 + "; key2 = " + key2);
      if (!(key1 instanceof String) && !(key2 instanceof String)) {
        return 0;
      }
      if (!(key1 instanceof String)) {
        return -1;
      }
      if (!(key2 instanceof String)) {
        return 1;
      }
      // Plain String order, so it is case-sensitive: "B" sorts before "a".
      return ((String) key1).compareTo((String) key2);
    }
  }

  /**
   * Rows are copied with Row.getCopy, while the child MappingData objects are shared. Only keys of
   * current rows are carried over, so a child without a row is dropped, and a row without a child
   * gets a null entry.
   */
  public GridData getCopy() {
    List<Row> newRows = new ArrayList<Row>();
    Map<String, MappingData> childMap = new LinkedHashMap<String, MappingData>();
    for (Row row : rows) {
      newRows.add(row.getCopy());
      String key = (String) row.getKeyColumnValue();
      childMap.put(key, this.childMap.get(key));
    }
    GridData copy = new GridData(newRows, childMap);
    copy.setKeyColumn(keyColumn);
    return copy;
  }

  /**
   * Clears the error on each row; resorting afterwards then orders purely by key.
   */
  public void clearErrors() {
    for (GridData.Row row : rows) {
      row.clearErrors();
    }
  }
}
