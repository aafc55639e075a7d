/*
 * Pairs a MetaData column description with the GridData holding the row values, plus an optional
 * child mapping. It is the value type the mapping editor reads and writes. Equality and hashing
 * use only metadata and grid, so the child is ignored.
 */
package com.aldavio.configuration.ui.editor.mapping.data;

import java.io.Serializable;
import java.util.List;

public class MappingData implements Serializable {

  private static final long serialVersionUID = 1L;

  private MetaData metadata;

  private GridData gridData;

  private MappingData child;

  /**
   * Null arguments fall back to empty MetaData or GridData, so the getters return non-null after
   * this constructor.
   */
  public MappingData(MetaData metaData, GridData gridData) {
    this.metadata = new MetaData();
    this.gridData = new GridData();
    if (metaData != null) {
      this.metadata = metaData;
    }
    if (gridData != null) {
      this.gridData = gridData;
    }
  }

  /**
   * Keeps metaData as given, even when it is null, and starts with an empty grid.
   */
  public MappingData(MetaData metaData) {
    this.metadata = metaData;
    this.gridData = new GridData();
  }

  public MappingData() {
    this.metadata = new MetaData();
    this.gridData = new GridData();
  }

  public MetaData getMetadata() {
    return metadata;
  }

  public void setMetadata(MetaData metadata) {
    this.metadata = metadata;
  }

  public GridData getGridData() {
    return gridData;
  }

  public void setGridData(GridData gridData) {
    this.gridData = gridData;
  }

  public MappingData getChild() {
    return child;
  }

  public void setChild(MappingData child) {
    this.child = child;
  }

  /**
   * Ignores child, so two mappings with the same columns and rows are equal whatever their
   * children.
   */
  public boolean equals(Object other) {
    if (other == null || !(other instanceof MappingData)) {
      return false;
    }
    MappingData data = (MappingData) other;
    return (metadata.equals(data.getMetadata()) && gridData.equals(data.getGridData()));
  }

  public int hashCode() {
    int result = 17;
    result = 31 * result + (metadata == null ? 0 : metadata.hashCode());
    result = 31 * result + (gridData == null ? 0 : gridData.hashCode());
    return result;
  }

  public String toString() {
    List<MetaData.ColumnData> columns = metadata.getColumnData();
    StringBuffer buffer = new StringBuffer("Mapping Data : Columns = ");
    for (MetaData.ColumnData cData : columns) {
      buffer.append(cData.getDisplayName()).append(", ");
    }
    // Replaces the trailing ", " with "; ". Columns A and B with three rows give "Mapping Data :
    // Columns = A, B; Size = 3;". With no columns it replaces "= " instead, giving "Mapping Data :
    // Columns ; Size = 0;" for an empty grid.
    buffer.replace(buffer.length() - 2, buffer.length(), "; ");
    buffer.append("Size = ");
    if (gridData == null || gridData.getRows() == null) {
      buffer.append("0");
    }
    else {
      buffer.append(gridData.getRows().size());
    }
    buffer.append(";");
    return buffer.toString();
  }
}
