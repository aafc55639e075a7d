/*
 * Adapts an AttributesDataCollection to a JIDE multi-table model for Swing tables, putting a
 * read-only row number column at index 0 ahead of the columns described by the AttributeColumn
 * list. The constructor builds the name list, the class map and the editor-context map, and
 * records the key columns. It then registers the model as its own listener, so every fired event
 * rebuilds a composite key for each row from that row's key cells. Row-changing methods re-post
 * themselves to the event dispatch thread when called from elsewhere. Column add and delete update
 * the descriptor list, the lookups and every row together.
 */
package com.aldavio.configuration.ui.table;

import com.indigo.utils.Log;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.AbstractMultiTableModel;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.TableModelWrapperUtils;

import java.awt.EventQueue;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * An AttributesTableModel exposes an AttributesDataCollection as a table model, with a leading row number column,
 * so that the attributes can be displayed in JTables.
 *
 */
public class AttributesTableModel extends AbstractMultiTableModel implements ContextSensitiveTableModel, TableModelListener {
	private static final long serialVersionUID = 0L;

	/**
	 * Appended after each key cell value in getCompositeKey; the last one is cut off again.
	 */
	private static String compositeKeySaperator = "|";

	private static final String COUNT_COLUMN_NAME = "#";
	/**
	 * Shared by all instances; the constructor reads only its name, for the leading row number
	 * column.
	 */
	private static final AttributeColumn countColumn = new AttributeColumn();
	static {
		countColumn.setType(Integer.class);
		countColumn.setColumnName(COUNT_COLUMN_NAME);
	}
	
	/**
	 * Index 0 is the row number column, so index n > 0 names tableColumns entry n-1;
	 * getColumnName, getColumnClass and getEditorContextAt all resolve through this list.
	 */
	private List<String> columnNames = new ArrayList<String>();
	private Map<String, Class<?>> columnClassMap = new HashMap<String, Class<?>>();
	/**
	 * Keyed by column name, so columns with equal names share one class and one editor context.
	 */
	private Map<String, EditorContext> contextMap = new HashMap<String, EditorContext>();
	private AttributesDataCollection dataCollection = new AttributesDataCollection();
	
	private List<AttributeColumn> tableColumns;
	// Map<Index, CompositeKey>
	private Map<Integer, String> compositeKeys = new HashMap<Integer, String>();

	// Indexed from 1 so that we can be used with getValueAt.
	private List<String> keyColumnNames = new ArrayList<String>();
	/**
	 * One-based positions of the key columns in tableColumns, matching the counter in
	 * getCompositeKey; for example, key columns at list positions 0 and 2 give [1, 3].
	 */
	private List<Integer> keyColumnIndices = new ArrayList<Integer>();

	/**
	 * Create the model for the given columns.
	 * 
	 */
	public AttributesTableModel( List<AttributeColumn> columns )
	{
		// The list is kept rather than copied, so addColumn and deleteColumn here also change the
		// caller's list.
		tableColumns = columns;

		// set count column which adds a row number to first column
		String countColumnName = countColumn.getColumnName();
		contextMap.put( countColumnName, new EditorContext( "Count" ) );
		columnNames.add( countColumnName );
		columnClassMap.put( countColumnName, Integer.class );

		// add other columns from descriptors
		for ( AttributeColumn column : columns )
		{
			String columnName = column.getColumnName();
			columnNames.add( columnName );
			columnClassMap.put( columnName, column.getType() );
			if ( column.isKeyColumn() )
			{
				setKeyColumnName( columnName );
			}
			
			EditorContext context = column.getEditorContext();
	        if (context == null)
	        	context = new EditorContext( columnName );
	        
			contextMap.put( columnName, context );
		}

		// Runs after the loop so that every key column name is already known.
		setKeyColumnIndices();
		// Because the model listens to itself, every event it fires, including those from
		// setDataCollection, addRow and setValueAt, refreshes compositeKeys.
		addTableModelListener( this );
	}

	public void setDataCollection( final AttributesDataCollection collection )
	{
		// ensure working only within AWT Event Dispatching Thread
		if ( !EventQueue.isDispatchThread() )
		{
			// Off the dispatch thread, the call is re-posted with the same collection and returns
			// at once, so the replacement happens after the caller has moved on.
			EventQueue.invokeLater( new Runnable()
			{
				public void run()
				{
					setDataCollection( collection );
				}
			} );
			return;
		}

		this.dataCollection = collection;
		this.fireTableDataChanged();
	}
	
	public void setDataCollection( List<List<Serializable>> newData )
	{
		AttributesDataCollection newCollection = new AttributesDataCollection();
		newCollection.setData( newData );
		
		setDataCollection( newCollection );
	}
	
	/**
	 * Returns the row at the given index.
	 * 
	 */
	public List<Serializable> getRow( int rowIndex )
	{
		return dataCollection.getRow( rowIndex );
	}

	/**
	 * Keys rows by their 0-based position, so when rows are removed or inserted the whole map is
	 * rebuilt rather than patched.
	 */
	private void initializeCompositeKeys( AttributesDataCollection data )
	{
		int index = 0;
		compositeKeys.clear();
		for ( List<Serializable> row : data.getRows() )
		{
			compositeKeys.put( index, getCompositeKey( row ) );
			index++;
		}
	}

	public AttributesDataCollection getSelectedObjects()
	{
		return dataCollection;
	}

	public void addRow()
	{
		// ensure work within AWT Event Dispatching Thread.
		if ( !EventQueue.isDispatchThread() )
		{
			EventQueue.invokeLater( new Runnable()
			{
				public void run()
				{
					addRow();
				}
			} );
			return;
		}

		List<Serializable> rowValueList = new ArrayList<Serializable>();

		// Adds one default per descriptor column, in order; the row number column has no stored
		// cell.
		for ( AttributeColumn column : tableColumns )
		{
			Serializable defaultValue = column.getDefaultValue();
			rowValueList.add( defaultValue );
		}

		if ( dataCollection != null )
		{
			// If there is no collection, the built row is dropped and no event is fired.
			dataCollection.addRow( rowValueList.toArray( new Serializable[ 0 ] ) );
			this.fireTableDataChanged();
		}
	}

	/**
	 * Remove row from the table.
	 * 
	 * @param rowIndices
	 */
	public void removeRow( final int... rowIndices )
	{
		// ensure work with AWT Event Dispatching Thread.
		if ( !EventQueue.isDispatchThread() )
		{
			EventQueue.invokeLater( new Runnable()
			{
				public void run()
				{
					removeRow( rowIndices );
				}
			} );
			return;
		}

		if ( dataCollection != null )
		{
			// Reverses the caller's array in place, so ascending indices such as [1, 3] delete row
			// 3 before row 1 and index 1 still points at the intended row.
			ArrayUtils.reverse( rowIndices );
			for ( int rowIndex : rowIndices )
			{
				dataCollection.removeRow( rowIndex );
			}
			this.fireTableDataChanged();
		}
	}
	

	/**
	 * Returns true if the data table contains the column.
	 * 
	 * @param columnName
	 * 
	 * @return True if the column exists.
	 */
	public boolean containsColumn( String columnName )
	{
		return columnNames.contains( columnName );
	}

	/**
	 * Returns All data columns.
	 * 
	 * @return The column names.
	 */
	public List<String> getColumnNames()
	{
		return columnNames;
	}

	/**
	 * Add a new column into the data table.
	 * 
	 * @param columnName
	 */
	public void addColumn( String columnName )
	{
	    if ((columnName == null) || (StringUtils.isEmpty( columnName )))
	        return;

	    AttributeColumn newCol = new AttributeColumn();
        newCol.setColumnName( columnName );
        newCol.setType( String.class );

        tableColumns.add( newCol );

        columnNames.add( columnName );
		columnClassMap.put( columnName, newCol.getType() );
		
        EditorContext context = newCol.getEditorContext();
        if (context == null)
            context = new EditorContext( columnName );
        
		this.contextMap.put( columnName, context );
		
		// add new col to the data.
		if ( dataCollection != null )
		{
		    // Each existing row gets a one-space string, so every row stays as long as the column
		    // list.
		    for ( int rowIndex = 0; rowIndex < dataCollection.getRowCount(); rowIndex++ )
		        dataCollection.getRow( rowIndex ).add( new String( " " ) );
		}

        // The structure event makes views rebuild their columns; the data event then refreshes the
        // cells and, through tableChanged, the composite keys.
        fireTableStructureChanged();
        fireTableDataChanged();
	}

	/**
	 * Delete a column from the data table. Remove the column for the column name passed.
	 * 
	 * @param columnName
	 */
	public void deleteColumn( String columnName )
	{
        if ((columnName == null) || (StringUtils.isEmpty( columnName )))
            return;

        // Counts from 0 in tableColumns, which matches the position in a stored row because rows
        // hold no row number cell; if no name matches, it ends equal to tableColumns.size().
        int colIndex = 0;
        AttributeColumn colToDelete = null;
        
        for ( AttributeColumn col : tableColumns )
        {
            if ( col.getColumnName().equals( columnName ) )
            {
                // get index of the column to be deleted.
                colToDelete = col;
                break;
            }
            ++colIndex;
        }

        // delete col vals from the data.
        if ( dataCollection != null )
        {
            for ( int rowIndex = 0; rowIndex < dataCollection.getRowCount(); rowIndex++ )
            {
                List<Serializable> row = dataCollection.getRow( rowIndex );
                // Only rows long enough to have a cell at that position lose one.
                if ( row.size() > colIndex )
                    row.remove( colIndex );
            }
        }
        
        if (colToDelete != null) {
        	tableColumns.remove( colToDelete );
    		columnNames.remove( columnName );
    		columnClassMap.remove( columnName );
    		this.contextMap.remove( columnName );
    		keyColumnNames.remove( columnName );
    		// Rebuilt from scratch because the removal shifts every later column's position down
    		// by one.
    		keyColumnIndices.clear();
    		setKeyColumnIndices();
        }

        fireTableStructureChanged();
        fireTableDataChanged();
	}
	
	public void clear()
	{
		// ensure work with AWT Event Dispatching Thread.
		if ( !EventQueue.isDispatchThread() )
		{
			EventQueue.invokeLater( new Runnable()
			{
				public void run()
				{
					clear();
				}
			} );
			return;
		}

		this.dataCollection.clear();
		this.fireTableDataChanged();
	}

	public int getColumnCount()
	{
		return columnNames.size();
	}

	public int getRowCount()
	{
		return ( dataCollection != null ) ? dataCollection.getRowCount() : 0;
	}

	public Object getValueAt( int rowIndex, int columnIndex )
	{
		if ( columnIndex == 0 )
			return TableModelWrapperUtils.getRowAt( this, rowIndex ) + 1;

		// The column index is passed on unchanged, still including the offset of the row number
		// column.
		return ( dataCollection != null ) ? dataCollection.getValueAt( rowIndex, columnIndex ) : null;
	}

	public Class<?> getColumnClass( int columnIndex )
	{
		String columnName = getColumnName( columnIndex );
		return columnClassMap.get( columnName );
	}

	public String getColumnName( int column )
	{
		return columnNames.get( column );
	}

	public boolean isCellEditable( int rowIndex, int columnIndex )
	{
		// The row number column is computed, so only data columns accept edits.
		if ( columnIndex == 0 )
			return false;

		return true;
	}

	private void setKeyColumnName( String columnName )
	{
		// Names are appended, so a repeated key name is stored twice.
		keyColumnNames.add( columnName );
	}

	private void setKeyColumnIndices()
	{
		int index = 1;
		for ( AttributeColumn col : tableColumns )
		{
			if ( keyColumnNames.contains( col.getColumnName() ) )
			{
				keyColumnIndices.add( index );
			}
			index++;
		}
	}

	/**
	 * Set new value at.
	 */
	public void setValueAt( Object value, int rowIndex, int columnIndex )
	{
		if ( columnIndex == 0 )
			return;

		try
		{
			if ( dataCollection != null )
			{
				// As in getValueAt, the table column index is handed to the collection without
				// shifting.
				dataCollection.setValueAt( value, rowIndex, columnIndex );
				fireTableCellUpdated( rowIndex, columnIndex );
			}
		}
		catch ( Exception e )
		{
			// A failure is logged rather than rethrown, and no update event is fired for that
			// cell.
			Log.error( this.getClass().getName(), "setValueAt", e.getMessage() );
		}
	}

	public Map<Integer, String> getCompositeKeys()
	{
		return compositeKeys;
	}

	private String getCompositeKey( List<Serializable> row )
	{
		StringBuilder keyBuilder = new StringBuilder();
		// Starts at 1 so that it matches the one-based keyColumnIndices.
		int col = 1;

		for ( Serializable cell : row )
		{
			if ( keyColumnIndices.contains( col ) )
			{
				// A null key cell adds an empty string, so it still takes its place before the
				// separator.
				keyBuilder.append( cell != null ? cell.toString() : "" );
				keyBuilder.append( compositeKeySaperator );
			}
			col++;
		}

		// Example: key cells "A" and "B" build "A|B|", which is cut at the last separator to
		// "A|B". With no key columns, or with a single empty key ("|"), the index is -1 or 0 and
		// the result is "".
		int index = keyBuilder.lastIndexOf( compositeKeySaperator );
		if ( index > 0 )
		{
			return keyBuilder.substring( 0, index );
		}
		else
		{
			return "";
		}
	}

	public int getColumnType( int columnIndex )
	{
		// the row number column is a header column, all others are regular columns
		return ( columnIndex <= 0 ) ? 1 : 0;
	}

	public int getTableIndex( int columnIndex )
	{
		// Every column belongs to table 0.
		return 0;
	}

	public Class<?> getCellClassAt( int rowIndex, int columnIndex )
	{
		return getColumnClass( columnIndex );
	}

    public EditorContext getEditorContextAt( int rowIndex, int columnIndex ) {
        String columnName = getColumnName( columnIndex );
        return contextMap.get( columnName );
    }
    
	public ConverterContext getConverterContextAt( int row, int column )
	{
		// No cell has a converter context.
		return null;
	}

	public void tableChanged( TableModelEvent e )
	{
		// Rebuilt in full on every event, including single-cell updates, at a cost that grows with
		// the row count.
		initializeCompositeKeys( dataCollection );
	}

	public AttributeColumn getTableColumn( String column )
	{
		// Returns the first column whose name matches, or null if none does.
		for ( AttributeColumn attrColumn : tableColumns )
		{
			if ( attrColumn.getColumnName().equals( column ) )
				return attrColumn;
		}

		return null;
	}
}
