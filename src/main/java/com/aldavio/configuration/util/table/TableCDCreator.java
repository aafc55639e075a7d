package com.aldavio.configuration.util.table;

import com.indigo.utils.Log;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.ValueProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Utility class for creating the configDescription for the table values and the table control.
 */
public class TableCDCreator {
  /**
   * Columns whose description could not be built come back null and are left out, so the list can
   * be shorter than the column data.
   */
  public static List<ConfigDescription> getTableColumns(TableMetadata metadata) {
    List<ConfigDescription> columnCDs = new ArrayList<ConfigDescription>();
    for (Object[] colData : metadata.getColumnData()) {
      ConfigDescription cd = getColumnCD(colData, metadata);
      if (cd != null) {
        columnCDs.add(cd);
      }
    }
    return columnCDs;
  }


  /**
   * Creates a ConfigDescription for the specified tableMetadata and returns it. After creation,
   * this CD can be inserted into any main config.
   * 
   * @param cdKey
   * @param metadata
   */
  public static ConfigDescription createMainConfig(String cdKey, TableMetadata metadata) {
    ConfigDescription cd = new ConfigDescription();
    cd.setKey(cdKey);
    cd.setMultipleInstances(false);
    cd.setSupportUDFs(false);
    insertTableCD(cd, metadata, true);
    return cd;
  }


  /**
   * Inserts a table within the main CD for the specified metadata. Returns the configDescription of
   * table object that was inserted
   * 
   * @param mainCD
   * @param metadata
   * @param inline
   */
  public static ConfigDescription insertTableCD(ConfigDescription mainCD, TableMetadata metadata, boolean inline) {
    // With no main description, nothing is inserted and null is returned.
    if (mainCD == null) {
      return mainCD;
    }

    List<ConfigDescription> columnCDs = getTableColumns(metadata);

    ConfigDescription tableCD = mainCD.addTableConfigDescription(metadata.getKey(), columnCDs, metadata.getKeyColumns());
    if (inline) {
      tableCD.setIsInlineComponent(true);
    }
    return tableCD;
  }


  /**
   * Creates a CD for a column using the specified metaData
   * 
   * @param colData the meta data for a column. The array has column Key, type, description,
   *        category, default value,required status, isEditable status, dropdown possible values as
   *        array strings.
   * @param metaData the metadata of entire table
   * @return the CD for the column
   */
  public static ConfigDescription getColumnCD(Object[] colData, TableMetadata metaData) {
    // Slots 0 to 2 (key, type, description) are required. The optional slots 3 to 7 default to no
    // category, no default value, not required, editable, and no dropdown values. With fewer than
    // three entries the code throws ArrayIndexOutOfBoundsException, which is not caught here.
    try {
      ConfigDescription colCd = new ConfigDescription();
      String key = (String) colData[0];

      Class type = (Class) colData[1];
      String desc = (String) colData[2];

      String category = null;
      if (colData.length > 3) {
        category = (String) colData[3];
      }
      Object defaultVal = null;
      if (colData.length > 4) {
        defaultVal = colData[4];
      }

      boolean required = false;
      if (colData.length > 5) {
        required = (Boolean) colData[5];
      }

      boolean editable = true;
      if (colData.length > 6) {
        editable = (Boolean) colData[6];
      }

      String[] dropDownValues = null;
      if (colData.length > 7) {
        dropDownValues = (String[]) colData[7];
      }

      EditorProperty editorProperty = metaData.getEditorProperty(key);
      colCd = ConfigDescriptionFactory
          .createConfigDescription(key, type, category, defaultVal, desc, required, metaData.getValidator(key), false,
              false);
      colCd.setEditorProperty(editorProperty);

      // A value provider from the metadata takes priority over the dropdown values in slot 7.
      ValueProvider vp = metaData.getValueProvider(key);
      if (vp != null) {
        colCd.setValueProvider(vp);
      } else if (dropDownValues != null) {
        colCd.setValueProvider(new ValueProviderImpl(dropDownValues));
      }

      colCd.setEditableValues(editable);

      // This is set on every column before the metadata's own custom properties are applied.
      colCd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);

      Map<ConfigDescription.CUSTOM_PROPERTY, Object> customProperties = metaData.getCustomProperties(key);
      if (customProperties != null) {
        for (Map.Entry<ConfigDescription.CUSTOM_PROPERTY, Object> entry : customProperties.entrySet()) {
          colCd.addCustomProperty(entry.getKey().getKey(), entry.getValue());
        }
      }
      return colCd;
    } catch (ClassCastException cce) {
      Log.error("", "", "Incorrect types encountered. Failed making CD for column data : " + colData);
    }
    return null;
  }

  public static class ValueProviderImpl implements ValueProvider {
    List<String> possibleValues;


    /**
     * Arrays.asList gives a fixed-size view backed by the given array, so later writes to that
     * array show up in getValue().
     */
    public ValueProviderImpl(String[] possibleValues) {
      this.possibleValues = Arrays.asList(possibleValues);
    }


    @Override
    public List<?> getValue() {
      return possibleValues;
    }


    @Override
    public boolean isSortable() {
      return true;
    }
  }
}
