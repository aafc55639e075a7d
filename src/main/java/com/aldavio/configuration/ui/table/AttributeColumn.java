/*
 * Holds the settings of one editable table column: display name, backing key, value type, allowed
 * choice values with their selection mode, dependencies, width, editability and optional custom
 * editor and renderer. Most members are plain accessors, but two derive values. setValues may
 * prepend an empty choice depending on the current selection mode, so the mode must be set first,
 * and the default value is created lazily from the type when none was set.
 */
package com.aldavio.configuration.ui.table;

import com.jidesoft.grid.EditorContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.collections.MapUtils;

public class AttributeColumn implements Serializable {
  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_TIME_FORMAT = "HH:mm";

  private String columnName;
  private String actualKey;
  /**
   * Starts as the JIDE default editor context until setEditorContext replaces it.
   */
  private EditorContext editorContext = EditorContext.DEFAULT_CONTEXT;
  private Class<?> type;
  private boolean enumeration;
  private boolean setTimeOnly = false;
  private boolean isKeyColumn = false;
  private boolean required = false;
  private Serializable defaultValue;
  private int columnWidth;
  private String description;
  private boolean isEditable;
  /**
   * Empty until setValues runs, so callers get a zero-length array rather than null.
   */
  private String[] values = new String[0];
  /**
   * Starts as an empty map; setDependencies may replace it with null, which hasDependencies treats
   * as having none.
   */
  private Map<String, List<String>> dependencies = new HashMap<String, List<String>>();
  /**
   * Read by setValues at call time, so changing the mode afterwards does not add or remove the
   * leading empty choice.
   */
  private ValueSelectionMode selectionMode = ValueSelectionMode.SINGLE_SELECTION;
  private TableCellEditor customEditor;
  private TableCellRenderer customRenderer;

  public TableCellEditor getCustomEditor() {
    return customEditor;
  }

  public void setCustomEditor(TableCellEditor customEditor) {
    this.customEditor = customEditor;
  }

  public TableCellRenderer getCustomRenderer() {
    return customRenderer;
  }

  public void setCustomRenderer(TableCellRenderer customRenderer) {
    this.customRenderer = customRenderer;
  }

  /**
   * @return the name
   */
  public String getColumnName()
  {
    return columnName;
  }

  public ValueSelectionMode getSelectionMode() {
    return selectionMode;
  }

  /**
   * Named differently from its getter; it must be called before setValues for the mode to affect
   * the stored values.
   */
  public void setItemSelectionMode(ValueSelectionMode mode) {
    this.selectionMode = mode;
  }

  /**
   * @param columnName the name to set
   */
  public void setColumnName(String columnName)
  {
    this.columnName = columnName;
  }

  /**
   * @param actualKeyName the actual key to set
   */
  public void setActualKey(String actualKeyName)
  {
    this.actualKey = actualKeyName;
  }

  /**
   * @return the actual key
   */
  public String getActualKey()
  {
    return actualKey;
  }

  /**
   * @return the type
   */
  public Class<?> getType()
  {
    return type;
  }

  /**
   * @param type the type to set
   */
  public void setType(Class<?> type)
  {
    this.type = type;
  }

  /**
   * @return the enumeration
   */
  public boolean isEnumeration()
  {
    return enumeration;
  }

  /**
   * @param enumeration the enumeration to set
   */
  public void setEnumeration(boolean enumeration)
  {
    this.enumeration = enumeration;
  }

  /**
   * @return the required
   */
  public boolean isRequired()
  {
    return required;
  }

  /**
   * @param required the required to set
   */
  public void setRequired(boolean required)
  {
    this.required = required;
  }

  /**
   * @return the defaultValue
   */
  public Serializable getDefaultValue()
  {
    // Creates and keeps the type-based default on first use; for Date this fixes the value at the
    // time of that first call rather than each call.
    if (defaultValue == null) {
      defaultValue = createDefaultValue();
    }
    return defaultValue;
  }

  /**
   * @param defaultValue the defaultValue to set
   */
  public void setDefaultValue(Serializable defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  /**
   * @return the values
   */
  public String[] getValues()
  {
    return values;
  }

  /**
   * @param values the values to set
   */
  public void setValues(String... values)
  {
    // values that already start with an empty entry are kept as given
    if (values[0].trim().equals("")) {
      this.values = values;

    } else {
      // single selection gets a leading empty choice
      List<String> valuesList = new ArrayList<String>();
      // Copies into a mutable list because Arrays.asList gives a fixed-size view that cannot take
      // the inserted entry; at least one value must be passed, since values[0] is read before
      // this.
      valuesList.addAll(Arrays.asList(values));
      // Example: ("A","B") becomes ("","A","B") under single selection and stays ("A","B") under
      // multiple selection, while a first entry of only whitespace such as " " counts as empty and
      // prevents any prepend.
      if (selectionMode == ValueSelectionMode.SINGLE_SELECTION) {
        valuesList.add(0, "");
      }
      this.values = valuesList.toArray(new String[] {});
    }
  }

  /**
   * @return the columnWidth
   */
  public int getColumnWidth()
  {
    return columnWidth;
  }

  /**
   * @param columnWidth the columnWidth to set
   */
  public void setColumnWidth(int columnWidth)
  {
    this.columnWidth = columnWidth;
  }

  public boolean isSetTimeOnly() {
    return setTimeOnly;
  }

  public void setSetTimeOnly(boolean setTimeOnly) {
    this.setTimeOnly = setTimeOnly;
  }

  public boolean isKeyColumn() {
    return isKeyColumn;
  }

  public void setIsKeyColumn(boolean isKeyColumn) {
    this.isKeyColumn = isKeyColumn;
  }

  public void setEditorContext(EditorContext context) {
    editorContext = context;
  }

  public EditorContext getEditorContext()
  {
    return editorContext;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public void setDependencies(Map<String, List<String>> dependencies)
  {
    this.dependencies = dependencies;
  }

  public Map<String, List<String>> getDependencies()
  {
    return dependencies;
  }

  public boolean hasDependencies()
  {
    // MapUtils.isEmpty is true for both null and empty maps, so either counts as no dependencies.
    return !(MapUtils.isEmpty(dependencies));
  }

  public void setEditable(boolean isEditable) {
    this.isEditable = isEditable;
  }

  public boolean isEditable() {
    return isEditable;
  }

  private Serializable createDefaultValue()
  {
    // Types are matched by identity against the wrapper classes, so a primitive class such as
    // int.class or a null type falls through to the empty string.
    if (type == Date.class) {
      return new Date();
    }

    if (type == Boolean.class) {
      return false;
    }

    if (type == Integer.class) {
      return 0;
    }

    if (type == Float.class) {
      return 0F;
    }
    if (type == Double.class) {
      return 0D;
    }

    if (type == Long.class) {
      return 0L;
    }

    return "";
  }

}
