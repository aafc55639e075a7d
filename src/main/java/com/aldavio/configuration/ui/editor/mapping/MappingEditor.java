/*
 * Edits one mapping configuration value as a grid and keeps its validation errors up to date. Each
 * editor holds a MappingData model and a MappingEditorPanel that displays it. set() loads a copy
 * of an incoming value into the panel, and get() reads the panel back, validates it and returns a
 * copy, so neither the caller nor the panel shares objects with the other. Validation keys are
 * derived only once both the parent Config and the ConfigDescription are set, whichever is set
 * first. Errors go to the ConfigEventController validation map under those keys.
 */
package com.aldavio.configuration.ui.editor.mapping;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.editor.AbstractConfigEditor;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.configuration.ui.editor.mapping.gui.DataGridModel;
import com.aldavio.configuration.ui.editor.mapping.gui.MappingEditorPanel;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;

import javax.swing.JComponent;

public class MappingEditor extends AbstractConfigEditor {
  

  
  /**
   * Current model shown by the panel; setMetadata and set replace it, and clear sets it to null.
   */
  MappingData data;
  
  MappingEditorPanel editorPanel;
  
  /**
   * Per instance, so each MappingEditor holds the keys its own initValidationProperties call set.
   */
  private String validationConfigKey;
  
  /**
   * Label stored with this editor's entry in the external validation map.
   */
  private String validationDisplayKey;
  
  /**
   * Display-name category property of the description's category, passed along with each
   * validation error.
   */
  private String validationCDCategory;
  
  /**
   * Last value given to setEditable, reapplied by set() after new data is loaded.
   */
  private boolean editable = true;
  
  
  /**
   * Only this no-argument constructor registers with DestinationEventListener; the metadata
   * constructors below do not call it.
   */
  public MappingEditor() {
    DestinationEventListener.getInstance().addListener();
  }
  
  
  /**
   * Either this setter or setConfigDescription can run first; whichever completes the pair
   * triggers initValidationProperties.
   */
  public void setParentConfig(Config parentConfig) {
    super.setParentConfig(parentConfig);
    if(parentConfig != null && configDescription != null) {
      initValidationProperties();
    }
  }

  
  public void setConfigDescription(ConfigDescription configDescription) {
    super.setConfigDescription(configDescription);
    if(parentConfig != null && configDescription != null) {
      initValidationProperties();
    }
  }

  /**
   * Both keys come from the parent's child node named by the description key, so both the parent
   * and the description must be non-null here.
   */
  private void initValidationProperties() {
    validationConfigKey = ConfigHelper.getUniqueConfigKey(parentConfig.getChild(configDescription.getKey()), null);
    validationDisplayKey = ConfigHelper.getConfigDisplayKey(parentConfig.getChild(configDescription.getKey()),
        configDescription, null);
    validationCDCategory = ConfigNodeUtil.getConfigNodeCategoryProperty(configDescription,
        configDescription.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME);    
  }

  /**
   * Builds a fresh model and panel, dropping any earlier grid. The ErrorListener revalidates the
   * whole grid on every cell change.
   */
  public void setMetadata(MetaData metadata) {
    data = new MappingData(metadata);
    editorPanel = new MappingEditorPanel(data);
    editorPanel.addValueChangeListener(new ErrorListener(metadata.getKeyColumn()));
  }



  public void setInitialData(GridData gridData) {
    // Does nothing before setMetadata has created the model, or when given null.
    if(data == null || gridData == null) {
      return;
    }
    data.setGridData(gridData);
    editorPanel.setMappingData(data);
    
  }


  /**
   * These constructors attach no ErrorListener, so validation runs only when get() is called.
   */
  public MappingEditor(MetaData metadata) {
    data = new MappingData(metadata);
    editorPanel = new MappingEditorPanel(data);
  }
  
  public MappingEditor(MetaData metadata, GridData gridData) {
    data = new MappingData(metadata,gridData);
    editorPanel = new MappingEditorPanel(data);    
  }

  /**
   * Silently ignores anything that is not MappingData. Metadata and grid are copied so edits in
   * the panel never change the caller's object.
   */
  public void set(Object value) {
    if(value == null || !(value instanceof MappingData)) {
      return;
    }
    MappingData map = (MappingData)value;
    data = new MappingData(map.getMetadata().getCopy(),map.getGridData().getCopy());
    editorPanel.setMappingData(data);   
    setEditable(editable);
  }

  public void clear() {
    data = null;
    if(editorPanel != null) {
      editorPanel.clear();
    }
  }

  public Object get() throws Exception {
    // Commits any cell still being edited so its value is part of the data read next.
    editorPanel.stopEditing();
    MappingData value = editorPanel.getMappingData();
    // Validation only records errors in the controller; the value is still returned when errors
    // exist.
    validateData();
    return new MappingData(value.getMetadata().getCopy(),value.getGridData().getCopy());    
  }
  
  private void validateData() {
    // Removes the previous entry first so that a grid which is now valid leaves no stale error
    // behind; a null result from the panel means no errors.
    ConfigEventController.getInstance().removeFromValidationMapExternal(validationConfigKey);
    String errors = editorPanel.validateData();
    if(errors != null) {
      ConfigEventController.getInstance().addToValidationMapExternal(validationConfigKey, validationDisplayKey,
          validationCDCategory, errors);
    }
  }

  public JComponent getEditorComponent() {    
    return editorPanel;
  }

  public void setEditable(boolean editable) {
   // Without a panel the call returns early, and the flag is not stored either.
   if( editorPanel ==null)
     return;
    editorPanel.setEnabled(editable);
    editorPanel.setEditable(editable);
    this.editable = editable;
  }

  public boolean isEditable() {
    // Reports the panel's enabled state rather than the stored flag, and false when there is no
    // panel.
    if (editorPanel ==null)
      return false;
    return editorPanel.isEnabled();
  }

  public String getIconPath() {
    return "/images/table.png";
  }
  
  /**
   * Ignores the old and new values and revalidates the entire grid; columnName is kept only for
   * getColumnName.
   */
  class ErrorListener implements DataGridModel.ValueChangeListener {
    
    String columnName;
    
    public ErrorListener(String columnName) {
      this.columnName = columnName;
    }
    
    @Override
    public void valueChanged(Object oldValue, Object newValue) {
      validateData();     
    }

    public String getColumnName() {
      return columnName;
    }
  }
  
}
