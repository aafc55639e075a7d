/*
 * Describes the columns of an editable mapping grid: a MetaData holds an ordered list of
 * ColumnData entries plus a header, a footer and a flatten flag, and remembers the key of the
 * first column flagged as key column. That key is derived whenever a list is handed over through
 * the list constructor or setColumnData, so the flags must be set on the columns before the list
 * is passed in. Columns are found by position or by a linear search on key. Copies are built
 * column by column, and equality and hashing of a MetaData depend on its columns alone.
 */
package com.aldavio.configuration.ui.editor.mapping.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MetaData implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Key of the key column, taken from the first column flagged as key column
	 */
	String keyColumn;
	String header;
	String footer;

	/**
	 * Keys into a column's additionalOptions map. COLUMN_HEADER_TOOL_TIP is filled by
	 * AlternateMapping.createMetaData, and MAPPING_TYPE holds the per-column map read by
	 * DataGridModel.hasDirectMapping.
	 */
	public static final String TOOL_TIP="TOOL_TIP";
	public static final String COLUMN_HEADER_TOOL_TIP="COLUMN_HEADER_TOOL_TIP";
	public static final String MAPPING_TYPE="MAPPING_TYPE";

	/**
	 * Defaults to true and is carried over by getCopy, but plays no part in equals or hashCode.
	 */
	boolean flattenFileData=true;


	/**
	 * Overrides the derived key directly; a later setColumnData call replaces it again if the new
	 * list has a flagged column.
	 */
	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	/* Note -ADD VALIDATION that there is only one Key column */
	List<ColumnData> columnData= new ArrayList<ColumnData>();


	public MetaData(){
	}

	/**
	 * Keeps the caller's list itself, not a copy, then takes the first column whose flag is set.
	 * With no flagged column keyColumn stays null, and with several flagged columns only the first
	 * counts. A null list fails in the loop.
	 */
	public  MetaData(List<ColumnData> colData){
		columnData=colData;
		/* Todo - Throw exception if multiple key columns, or none */
		for (ColumnData data :columnData){
			if (data.getIsKeyColumn()){
				keyColumn=data.getKey();
				break;
			}
		}

	}
	public List<ColumnData> getColumnData() {
		return columnData;
	}


	/**
	 * Runs the same scan as the list constructor, but if the new list has no flagged column the
	 * previous keyColumn is kept rather than cleared.
	 */
	public void setColumnData(List<ColumnData> columnData) {
		this.columnData = columnData;
		/* Todo - Throw exception if multiple key columns, or none */
		for (ColumnData data :columnData){
			if (data.getIsKeyColumn()){
				keyColumn=data.getKey();
				break;
			}
		}

	}

	/**
	 * Describes one column: key picks its cell out of a row, displayName and type give the table
	 * header and column class, and the maps carry configuration and editor settings. Each map
	 * starts empty from every constructor, so its getter returns null only if a setter stored
	 * null.
	 */
	public static class ColumnData  implements Serializable {
		private static final long serialVersionUID = 1L;
		String key;
		String displayName;
		Class type;
		int position;
		String nameConfigLabel;
		Map<String,String> nameConfigProperties;
		String typeConfigLabel;
		Map<String,String> typeConfigProperties;
		Map<String,Class> columnTypeOptions;
		Map<String, Object> additionalOptions;

		String editorClassName;
		Map<String,Object> editorProperties;

		boolean editorPopUp=true;

		boolean isKeyColumn;
		/* Todo-Format, Editable, resisable, moveable etc */

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public ColumnData(){
			nameConfigProperties = new HashMap();
			typeConfigProperties = new HashMap();
			columnTypeOptions = new HashMap();
			editorProperties = new HashMap();
			additionalOptions = new HashMap<String, Object>();
		}
		/**
		 * Chains to the no-argument constructor first so the maps exist before the fields are
		 * filled.
		 */
		public ColumnData(String key,String displayName,Class type) {
			this();
			this.key=key;
			this.displayName=displayName;
			this.type=type;
		}
		public ColumnData(String key,String displayName,Class type,String nameConfigLabel,String typeConfigLabel){
			this(key, displayName, type);
			this.nameConfigLabel=nameConfigLabel;
			this.typeConfigLabel=typeConfigLabel;
		}
		public void setNameConfigLabel(String nameConfigLabel) {
			this.nameConfigLabel = nameConfigLabel;
		}
		public void setTypeConfigLabel(String typeConfigLabel) {
			this.typeConfigLabel = typeConfigLabel;
		}
		public Map<String, Class> getColumnTypeOptions() {
			return columnTypeOptions;
		}
		public void setColumnTypeOptions(Map<String, Class> columnTypeOptions) {
			this.columnTypeOptions = columnTypeOptions;
		}
		public Map<String, Object> getAdditionalOptions() {
			return additionalOptions;
		}
		public void setAdditionalOptions(Map<String, Object> additionalOptions) {
			this.additionalOptions = additionalOptions;
		}


		public int getPosition() {
			return position;
		}
		public String getNameConfigLabel() {
			return nameConfigLabel;
		}
		public String getTypeConfigLabel() {
			return typeConfigLabel;
		}
		public Map<String, String> getNameConfigProperties() {
			return nameConfigProperties;
		}
		public void setNameConfigProperties(Map<String, String> nameConfigProperties) {
			this.nameConfigProperties = nameConfigProperties;
		}
		public Map<String, String> getTypeConfigProperties() {
			return typeConfigProperties;
		}
		public void setTypeConfigProperties(Map<String, String> typeConfigProperties) {
			this.typeConfigProperties = typeConfigProperties;
		}

		public void setPosition(int position) {
			this.position = position;
		}
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		public void setType(Class type) {
			this.type = type;
		}
		public String getEditorClassName() {
			return editorClassName;
		}
		public void setEditorClassName(String editorClassName) {
			this.editorClassName = editorClassName;
		}
		public Map<String, Object> getEditorProperties() {
			return editorProperties;
		}
		public void setEditorProperties(Map<String, Object> editorProperties) {
			this.editorProperties = editorProperties;
		}
		/**
		 * isIsKeyColumn and getIsKeyColumn return the same flag; this file reads it through
		 * getIsKeyColumn.
		 */
		public boolean isIsKeyColumn() {
			return isKeyColumn;
		}
		public boolean getIsKeyColumn() {
			return isKeyColumn;
		}
		public void setIsKeyColumn(boolean isKeyColumn) {
			this.isKeyColumn = isKeyColumn;
		}
		public boolean isEditorPopUp() {
			return editorPopUp;
		}
		public void setEditorPopUp(boolean editorPopUp) {
			this.editorPopUp = editorPopUp;
		}
		public String getKey() {
			return key;
		}
		public String getDisplayName() {
			return displayName;
		}
		public Class getType() {
			return type;
		}

		@Override
		public boolean equals(Object other) {

			// key and type must be non-null on this side. The nullable fields displayName, the
			// labels and editorClassName must be null on both sides or equal.
			if ((other == null) || (other instanceof MetaData.ColumnData == false)){
				return false;
			}

			MetaData.ColumnData otherData =(MetaData.ColumnData) other;

			if (!key.equals(otherData.getKey())){
				return false;
			}

			if (!type.equals(otherData.getType())){
				return false;
			}

			if (displayName==null ? otherData.getDisplayName()!=null : !displayName.equals(otherData.getDisplayName())){
				return false;
			}

			if (isKeyColumn != otherData.getIsKeyColumn()){
				return false;
			}

			if (nameConfigLabel==null ? otherData.getNameConfigLabel()!=null : !nameConfigLabel.equals(otherData.getNameConfigLabel())){
				return false;
			}

			if (typeConfigLabel==null ? otherData.getTypeConfigLabel()!=null : !typeConfigLabel.equals(otherData.getTypeConfigLabel())){
				return false;
			}

			// The map comparisons call equals on this side's maps, so none of these four maps may
			// be null here; position, editorPopUp and editorProperties are never compared.
			if (!nameConfigProperties.equals(otherData.getNameConfigProperties())){
				return false;
			}

			if (!typeConfigProperties.equals(otherData.getTypeConfigProperties())){
				return false;
			}

			if (!columnTypeOptions.equals(otherData.getColumnTypeOptions())){
				return false;
			}

			if (!additionalOptions.equals(otherData.getAdditionalOptions())){
				return false;
			}

			if (editorClassName==null ? otherData.getEditorClassName()!=null : !editorClassName.equals(otherData.getEditorClassName())){
				return false;
			}

			return true;

		}

		@Override
		public int hashCode() {

			/* Todo - Tune the calculation */
			int hashCode = key.hashCode();

			if (type!=null)
				hashCode = hashCode^type.hashCode();

			if (displayName!=null)
				hashCode = hashCode^displayName.hashCode();

			if (nameConfigLabel!=null)
				hashCode = hashCode^nameConfigLabel.hashCode();

			if (typeConfigLabel!=null)
				hashCode = hashCode^typeConfigLabel.hashCode();

			if (nameConfigProperties!=null)
				hashCode = hashCode^nameConfigProperties.hashCode();

			if (typeConfigProperties!=null)
				hashCode = hashCode^typeConfigProperties.hashCode();

			if (columnTypeOptions!=null)
				hashCode = hashCode^columnTypeOptions.hashCode();

			if (additionalOptions!=null)
				hashCode = hashCode^additionalOptions.hashCode();

			if (editorClassName!=null)
				hashCode = hashCode^editorClassName.hashCode();

			return hashCode;

		}

		public void setKey(String key) {
			this.key = key;
		}

		/**
		 * Scalar fields are copied, but the four option maps and editorProperties are passed by
		 * reference, so the copy and the original share the same map objects and a put on one
		 * shows in the other. position is not set and starts at 0 in the copy.
		 */
		public ColumnData getCopy(){

			ColumnData copy = new ColumnData(key, displayName,type, nameConfigLabel, typeConfigLabel);
			copy.setNameConfigProperties(nameConfigProperties);
			copy.setTypeConfigProperties(typeConfigProperties);
			copy.setColumnTypeOptions(columnTypeOptions);
			copy.setAdditionalOptions(additionalOptions);
			copy.setIsKeyColumn(isKeyColumn);
			copy.setEditorClassName(editorClassName);
			copy.setEditorPopUp(editorPopUp);
			copy.setEditorProperties(editorProperties);
			return copy;

		}

		@Override
		public String toString() {
			return "\n ColumnData : key="+key+"; displayName="+displayName+"; type="+type+"; isKey="+isKeyColumn;
		}

	}

	public String getKeyColumn() {
		return keyColumn;
	}

	/**
	 * Delegates to List.get, so an index outside 0 to size minus 1 throws instead of returning
	 * null.
	 */
	public ColumnData getColumMetaData(int index){
		return columnData.get(index);
	}


	/**
	 * Compares each column's key to the argument in list order and returns the first match, or
	 * null when none matches; every column key must be non-null.
	 */
	public ColumnData getColumMetaData(String key){
		/* Todo- Use a Map for faster access if required */
		for (ColumnData colData : columnData){
			if (colData.getKey().equals(key)){
				return colData;
			}
		}
		return null;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public boolean isFlattenFileData() {
		return flattenFileData;
	}

	public void setFlattenFileData(boolean flattenFileData) {
		this.flattenFileData = flattenFileData;
	}

	@Override
	public boolean equals(Object other) {
		// Only the column lists are compared, element by element with ColumnData.equals; header,
		// footer and flattenFileData are ignored, which matches hashCode.
		if ((other == null) || (other instanceof MetaData == false)){
			return false;
		}

		MetaData otherData=(MetaData) other;
		return columnData.equals(otherData.getAllColumnsMetadata());


	}

	@Override
	public int hashCode() {
		return columnData.hashCode();
	}

	/**
	 * Read-only view over the live list; changes made to the same list through getColumnData show
	 * through it.
	 */
	public List<ColumnData> getAllColumnsMetadata(){
		return Collections.unmodifiableList(columnData);
	}

	public int getColumnCount(){
		return columnData.size();
	}

	@Override
	public String toString() {

		return "Key Column="+keyColumn +"; " + columnData.toString();


	}

	/**
	 * The new list goes through the list constructor, so the copy derives keyColumn again from the
	 * column flags instead of copying the field; a key set only through setKeyColumn is not
	 * carried over.
	 */
	public MetaData getCopy() {

		List<ColumnData> colDataListCopy = new ArrayList<ColumnData>();
		for (ColumnData colData : columnData){

			colDataListCopy.add(colData.getCopy());
		}

		MetaData copy = new MetaData(colDataListCopy);
		copy.setHeader(getHeader());
		copy.setFooter(getFooter());
		copy.setFlattenFileData(flattenFileData);
		return copy;
	}

}
