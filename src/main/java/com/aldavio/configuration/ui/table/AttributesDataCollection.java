package com.aldavio.configuration.ui.table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of values. In table terms column 0 is the row number, and table column c is kept at list
 * index c - 1.
 */
public class AttributesDataCollection implements Serializable {
  private static final long serialVersionUID = 0L;
  /** Rows of column values **/
  private List<List<Serializable>> propertyValuesList = new ArrayList<List<Serializable>>();

  public AttributesDataCollection() {
  }

  /**
   * Null is ignored. The given list itself becomes the data and is not copied.
   */
  public void setData(List<List<Serializable>> newData)
  {
    if (newData != null)
    {
      synchronized (this) 
      {
        this.propertyValuesList = newData;
      }
    }
  }

  /**
   * adds a new row to the data structure
   * 
   * @param values The row details
   */
  
  public void addRow(Serializable... values)
  {
    synchronized (this) {
      // Each row gets its own list, so later writes to the passed array do not reach it.
      List<Serializable> valueList = new ArrayList<Serializable>();
      for (Serializable value : values) {
        valueList.add(value);
      }
      propertyValuesList.add(valueList);
    }
  }

  /**
   * Removes a specific record from the data structure
   * 
   * @param rowIndex The row to be deleted
   * @return True if the record was deleted false otherwise
   */
  
  public boolean removeRow(int rowIndex)
  {
    synchronized (this) 
    {
      // An index out of range leaves the data unchanged and returns false.
      if (rowIndex >= 0 && propertyValuesList.size() > rowIndex) 
      {
        propertyValuesList.remove(rowIndex);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the values for the specified row
   * 
   * @param rowIndex The row to request
   * @return A List of values for the specific row, or null if the row does not exist
   */
  
  public List<Serializable> getRow(int rowIndex)
  {
    synchronized (this) 
    {
      // Returns the stored row itself, so changes to it change this collection.
      return (rowIndex >= 0 && propertyValuesList.size() > rowIndex)
      ? propertyValuesList.get(rowIndex)
      : null;
    }
  }

  /**
   * Clears the entire data structure
   */
  public void clear()
  {
    synchronized (this)
    {
      propertyValuesList.clear();
    }
  }

  /**
   * Returns the number of rows in the dataset
   * 
   * @return The number of rows as an int
   */
  public int getRowCount()
  {
    return propertyValuesList.size();
  }

  public List<List<Serializable>> getRows()
  {
    return propertyValuesList;
  }

  /**
   * Sets a new object at the specified location
   * 
   * @param value The new object to be set
   * @param rowIndex The row to be modified
   * @param columnIndex The column to be modified
   */
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
      // Column 0 shows the row number and cannot be written.
      if (columnIndex == 0)
      {
        return;
      }

      // For example, table column 3 is list index 2.
      int dataColumn = columnIndex - 1;
      synchronized (this)
      {
        List<Serializable> list = getRow(rowIndex);

        if (list != null) {

          if (dataColumn < list.size()) {
            list.set(dataColumn, (Serializable) value);
          }
          else
          {
            // Past the end the row is padded with nulls up to dataColumn. For a row of size 1,
            // columnIndex 5 stores the value at index 4.
            while (list.size() < dataColumn)
            {
              list.add(null);
            }
            list.add((Serializable)value);
          }
        }
      }
    }

  /**
   * Returns the object at the specified position
   * 
   * @param rowIndex The row being queried
   * @param columnIndex The column being queried
   * @return The object located at this point
   */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      if (columnIndex == 0) {
        // Returns the index even when no such row exists.
        return rowIndex;
      }

      int dataColumn = columnIndex - 1;
      synchronized (this) 
      {
        List<Serializable> row = getRow(rowIndex);

        if (row != null) {
          return (dataColumn >= 0 && row.size() > dataColumn) ? row.get(dataColumn) : null;
        } else {
          return null;
        }
      }
    }

  /**
   * Displays a reduced form of data - only the given column of every row, each value in
   * brackets and the rows separated by commas.
   * 
   * @param displayValueColumn The column whose values are shown
   * @return A formatted string containing the column value of every row
   */
    public String getDisplayData(int displayValueColumn)
    {
      if (propertyValuesList.size() == 0) {
        return "";
      }

      StringBuffer buf = new StringBuffer();
      int rowIndex = 0;

      synchronized (this) 
      {
        for (List<Serializable> row : propertyValuesList) 
        {
          int columnIndex = 0;

          for (Serializable object : row) {

            // displayValueColumn is a raw list index, with no offset, unlike getValueAt. Rows
            // [x,a] and [y,b] with column 1 give "[a],[b]". A row too short adds nothing but still
            // gets its comma.
            if (columnIndex == displayValueColumn) 
            {
              buf.append("[");
              if (object instanceof String[])
              {
                buf.append(StringUtilities.buildDisplayValue((String[])object));
              }
              else
              {
                buf.append(String.valueOf(object));
              }
              buf.append("]");
              break;
            }
            columnIndex++;
          }

          if (rowIndex + 1 < propertyValuesList.size()) {
            buf.append(",");
          }
          rowIndex++;
        }
      }

      return buf.toString();
    }

    @Override
    public String toString() 
    {
      StringBuilder builder = new StringBuilder("Collection contains: [");
      int rowIndex = 0;

      for (List<Serializable> row : propertyValuesList)
      {
        // Rows are written back to back with no separator, as in "Row 0: [0 = x][1 = a]Row 1:
        // ...".
        builder.append(MessageFormat.format("Row {0}: ", rowIndex));
        int colIndex = 0;

        for (Serializable value : row)
        {
          builder.append("[");
          builder.append(MessageFormat.format("{0} = {1}", colIndex, value));

          builder.append("]");
          colIndex++;
        }
        rowIndex++;
      }

      builder.append("]");
      return builder.toString();
    }

    /**
     * @return a copy of the propertyValuesList
     */
    public List<List<Serializable>> getPropertyValuesList() 
    {
      // Row lists are copied, but the values in them are shared with this collection.
      List<List<Serializable>> copy = new ArrayList<List<Serializable>>();
      synchronized (this) 
      {
        for (List<Serializable> row : propertyValuesList) 
        {
          List<Serializable> rowCopy = new ArrayList<Serializable>();
          rowCopy.addAll(row);
          copy.add(rowCopy);
        }
      }

      return copy;
    }

    /**
     * @param propertyValuesList the propertyValuesList to set
     */
    public void setPropertyValuesList(List<List<Serializable>> propertyValuesList) 
    {
      // The given list is stored as is, not copied.
      this.propertyValuesList = propertyValuesList;
    }

    /**
     * Locks this object, which the other methods lock on too.
     */
    private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
      stream.defaultWriteObject();
    }

    private synchronized void readObject(ObjectInputStream stream)
    throws IOException,
    ClassNotFoundException {

      stream.defaultReadObject();
    }
}
