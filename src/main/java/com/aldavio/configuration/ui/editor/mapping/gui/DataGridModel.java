/*
 * Table model that shows a GridData as rows and a MetaData as columns. A column index selects a
 * ColumnData, whose key picks the cell out of the row and whose display name and type give the
 * header and column class. An edit rewrites the whole row and then calls the change listeners
 * registered under the edited column's key. A cell is read-only when its column's MAPPING_TYPE
 * option names another cell in the row that holds a given value.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.jidesoft.grid.AbstractMultiTableModel;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "serial" })

/*TODO -Abstract Model should handle 'Direct Mapping' */

public class DataGridModel extends AbstractMultiTableModel implements ContextSensitiveTableModel {

	GridData gridData;
	MetaData metadata;
	public interface ValueChangeListener {
		void valueChanged(Object oldValue,Object newValue);
		String getColumnName();
	}

	// Listener lists are keyed by column key, not display name; a column with no entry gets no
	// notifications.
	Map<String,List<ValueChangeListener>> valueChangeListeners= new HashMap<String,List<ValueChangeListener>> ();

	// Leaves metadata and gridData null, so setMetaData and setData must be called before the
	// table queries this model.
	public DataGridModel(){}

	// Null arguments fall back to an empty MetaData and GridData, so the row and column counts
	// start at 0.
	public DataGridModel(MetaData metadata,GridData gridData){
		this.metadata=new MetaData();
		this.gridData=new GridData();
		if (metadata!=null){
			this.metadata=metadata;
		}
		if (gridData!=null){
			this.gridData=gridData;
		}
	}
	public void setValueChangeListeners(Map<String,List<ValueChangeListener>>  listenerMap){
		if(listenerMap!=null){
			valueChangeListeners=listenerMap;
		}
	}
	public void setData(GridData data){
		gridData=data;
	}
	public void setMetaData(MetaData meta){
		this.metadata=meta;
	}

	protected GridData getData() {
		return gridData;
	}

	public MetaData.ColumnData getColumnMetaData(int index){
		return metadata.getColumMetaData(index);
	}

	// Every group reports type 0 and table index 0.
	public int getColumnType(int group) {
		return 0;
	}

	public int getTableIndex(int group) {
		return 0;
	}

	public int getRowCount() {
		return gridData.getAllRows().size();
	}

	public int getColumnCount() {
		return metadata.getColumnCount();
	}

	public Class<?> getColumnClass(int columnIndex) {

		MetaData.ColumnData colData=metadata.getColumMetaData(columnIndex);
		return colData.getType();

	}

	public String getColumnName(int column) {
		/* Display Name */
		MetaData.ColumnData colData=metadata.getColumMetaData(column);
		return colData.getDisplayName();
	}

	public boolean isCellEditable(int row, int column) {

		/* Todo - What about 2D Maps?*/
		if (hasDirectMapping(row,column)){
			return false;
		}
		return true;


	}

	@SuppressWarnings("unchecked")
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		/* TODO-Returned values from DataGridModel should be encoded before storing into structure */

		int columnCount=getColumnCount();
		GridData.Row row = gridData.getRow(rowIndex);
		MetaData.ColumnData colData=getColumnMetaData(columnIndex);
		Object oldValue = row.getColumnValue(colData.getKey());

		// Every column is written back, not just the edited one: other cells keep their value, and
		// a null becomes an empty string. For example, in a three-column row where column 1 is set
		// to "x" and column 2 was null, the row ends as its old column 0 value, "x", "".
		for (int count=0;count<columnCount;count++){
			if (count==columnIndex){
				row.addCell(colData.getKey(), aValue);
			}else{
				MetaData.ColumnData otherColData=getColumnMetaData(count);
				Object otherOldValue = row.getColumnValue(otherColData.getKey());
				row.addCell(otherColData.getKey(), (otherOldValue==null)?"":otherOldValue);
			}

		}

		// Listeners run after the row is updated and receive the value read before the write as
		// oldValue.
		List<ValueChangeListener> changeListeners=valueChangeListeners.get(colData.getKey());

		if (changeListeners==null){
			return;
		}

		for (ValueChangeListener listener :changeListeners){
			listener.valueChanged(oldValue, aValue);
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {

		GridData.Row row = gridData.getRow(rowIndex);

		MetaData.ColumnData colData=metadata.getColumMetaData(columnIndex);
		if (colData==null){
			return null;
		}
		String colKey=colData.getKey();

		Object value = row.getColumnValue(colKey);

		return value;

	}
	@Override
	public String toString() {

		return "Grid Table Model : Metadata = " + metadata + "\n Grid Data = " + gridData;
	}

	@SuppressWarnings("unchecked")
	public boolean  hasDirectMapping(int rowIndex, int columnIndex){

		// MAPPING_TYPE holds a map from a column display name to a map of cell key to required
		// value. The cell is locked when the entry for this column's display name has any cell key
		// whose value in this row equals the required value. For example, {"Target": {"kind":
		// "A"}} makes the Target column read-only in every row whose kind cell is "A".
		String columnName = getColumnName(columnIndex);
		MetaData.ColumnData colData=metadata.getColumMetaData(columnIndex);
		if (colData==null){
			return false;
		}
		Map<String,Object> alternateMap= (Map) colData.getAdditionalOptions().get(MetaData.MAPPING_TYPE);
		if (alternateMap==null || alternateMap.isEmpty()){
			return false;
		}

		for(Map.Entry<String,Object> entry:alternateMap.entrySet()){
			if (entry.getKey().equals(columnName)){
				Map<String,String> map=(Map<String, String>) entry.getValue();
				if (map!=null){
					for ( String columnDisplayName: map.keySet()){

						GridData.Row row = gridData.getRow(rowIndex);
						Object value=row.getColumnValue(columnDisplayName);
						if (map.get(columnDisplayName).equals(value)){
							return true;
						}
					}
				}
			}
		}
		return false;
	}




}
