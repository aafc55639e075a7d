/*
 * Picks and builds the Swing-style Editor used to edit one ConfigDescription value. getEditor
 * tries three sources in order: an explicit editor class name, then an EditorProperty handled
 * reflectively by getModifiedEditor, then a type-based choice in getPrimitiveEditor.
 * getModifiedEditor constructs the editor, optionally calls init, hands it value-provider items
 * and then calls a matching setter for each remaining property. getDisplayOption reuses getEditor
 * only to decide how a custom editor is shown. All working methods are static, so the lazily
 * created singleton holds no state.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.DateEditor;
import com.aldavio.configuration.ui.editor.ICustomEditorValueProvider;
import com.aldavio.configuration.ui.editor.NumberEditor;
import com.aldavio.configuration.ui.editor.PasswordFieldEditor;
import com.aldavio.configuration.ui.editor.wrappers.AbstractDisplayAwareEditor;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.BooleanEditor;
import com.aldavio.library.ui.editor.ColorEditor;
import com.aldavio.library.ui.editor.ComboBoxEditor;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.ListEditor;
import com.aldavio.library.ui.editor.StringEditor;
import com.aldavio.library.util.Util;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ConfigEditorFactory {

	private static ConfigEditorFactory instance;
	
	/**
	 * Reserved key in an EditorProperty's properties map; its value is cast to Class[] and picks
	 * the constructor, and the property-setting loop skips it.
	 */
	public static final String editorConstructorParamClasses = "ConstructorParamClasses";
	/**
	 * Reserved key whose value is cast to Object[] and passed as constructor arguments; it is
	 * needed together with the Class[] key, because either one alone falls back to the no-argument
	 * constructor.
	 */
	public static final String editorConstructorParams = "ConstructorParams";
	
	/**
	 * Lazy creation is synchronized so concurrent first calls cannot produce two instances.
	 */
	public static synchronized ConfigEditorFactory getInstance() {
		if (instance == null){
			instance = new ConfigEditorFactory();
		}
		
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public static Editor getEditor(ConfigDescription cd) throws Exception {
		Util.assertNotNull(cd);
		if (cd.getKey() == null)
			throw new RuntimeException("Failed retreiving Editor for the config description, Reason: config key not configured");

		// An explicit editor class name wins over both the EditorProperty and the type-based
		// choice, and is built only through its no-argument constructor.
		String editorClassName = cd.getEditorClassName();
		if (editorClassName != null) {
			Class<? extends Editor> cls = (Class<? extends Editor>) Class.forName(editorClassName);
			return (Editor) cls.newInstance();
		}

		EditorProperty editorProperty = cd.getEditorProperty();
		if (editorProperty != null) {
			// getModifiedEditor returns null when the property has a blank class name, so callers
			// of getEditor can receive null.
			return getModifiedEditor(editorProperty, cd);
		} else {
			return getPrimitiveEditor(cd);
		}

	}

	public static Editor getPrimitiveEditor(ConfigDescription cd) throws Exception {
		// A null possible-values array is replaced by an empty one so that both branches below can
		// test it with ArrayUtils.isEmpty and wrap it with Arrays.asList.
		String possibleValues[] = (cd.getPossibleValues() != null) ? cd.getPossibleValues(): new String[0];
		List<?> valueList = null;
		
		if(cd.getType().equals(List.class)){
			// For List types a present but empty provider list still selects the value-provider
			// editor, while a null provider leaves valueList null.
			valueList = cd.getValueProvider() == null ? null : cd.getValueProvider().getValue();
			if (!ArrayUtils.isEmpty(possibleValues) || valueList != null) {
				return getValueProviderEditor(cd, Arrays.asList(possibleValues), valueList);
			}
		}
		else{
			// For other types the provider list must be non-empty; for example, an Integer setting
			// with possible values {"1","2"} gets a ComboBoxEditor here rather than a
			// NumberEditor.
			valueList = cd.getValueProvider() == null ? new ArrayList<Object>() : cd.getValueProvider().getValue();
			if (!ArrayUtils.isEmpty(possibleValues) || (valueList != null && !valueList.isEmpty())){
				return getValueProviderEditor(cd, Arrays.asList(possibleValues), valueList);
			}
		}

		// Reached only when no possible or provider values apply; the wrapper classes checked
		// below are final, so isAssignableFrom matches only the wrapper itself or its primitive.
		if (String.class.isAssignableFrom(cd.getType())){
			return getStringEditor(cd);
		}
		else if (Boolean.class.isAssignableFrom(cd.getType()) || boolean.class.isAssignableFrom(cd.getType())){
			return new BooleanEditor();
		}
		else if (Double.class.isAssignableFrom(cd.getType()) || double.class.isAssignableFrom(cd.getType())){
			return new NumberEditor(Double.class);
		}
		else if (Long.class.isAssignableFrom(cd.getType()) || long.class.isAssignableFrom(cd.getType())){
			return new NumberEditor(Long.class);
		}
		else if (Integer.class.isAssignableFrom(cd.getType()) || int.class.isAssignableFrom(cd.getType())){
			return new NumberEditor(Integer.class);
		}
		else if(cd.getType().equals(Date.class)){
			return new DateEditor();
		}
		else if(cd.getType().equals(List.class)){
			return new ListEditor(null,true,true);
		}
		else if(cd.getType().equals(Color.class)){
			return new ColorEditor("Modify", true);
		}
		else{
			throw new RuntimeException("Invalid Config Description, Config Description Type : " + cd.getType() + ", Key : " + cd.getKey());
		}
	}

	public static Editor getModifiedEditor(EditorProperty editorProperty) throws Exception{
		return getModifiedEditor(editorProperty,null);
	}

	/**
	 * cd may be null; it is used only to supply value-provider items.
	 */
	public static Editor getModifiedEditor(EditorProperty editorProperty,ConfigDescription cd) throws Exception {
		Log.debug(ConfigEditorFactory.class.getName(), "getModifiedEditor", "Entered Get Modified Editor with editor property : "+ editorProperty);
		Editor editor = null;
		String editorClassName = null;
		Map<String, Object> properties = editorProperty.getProperties();
		try{
			editorClassName = editorProperty.getEditorClassName();
			// A blank class name is not treated as an error; it yields null so no custom editor is
			// used.
			if (editorClassName == null || editorClassName.trim().length() == 0) {
				Log.info(ConfigEditorFactory.class.getName(), "getModifiedEditor", "Cannot create member editor for property : " + editorProperty + ". Editor class name is not specified.");
				// Just left the editor to be no custom editor. Not throwing an exception here
				return null;
			}
			Class editorClass = Class.forName(editorClassName);

			Class[] constructorParamClasses = null;
			Object[] constructorParams = null;
			if (properties != null){
				constructorParamClasses = (Class[]) properties.get(editorConstructorParamClasses);
				constructorParams = (Object[]) properties.get(editorConstructorParams);
			}
			
			//Create instance
			if (constructorParamClasses != null && constructorParams != null){
				Constructor constructor = editorClass.getDeclaredConstructor(constructorParamClasses);
				if (constructor == null) {
					String message = "Editor could not be created for the Editor Property : " + editorProperty + 
							". Could not find constructor for editor taking parameters : " + Arrays.asList(constructorParamClasses);
					Log.debug(ConfigEditorFactory.class.getName(), "getModifiedEditor", message);
					throw new Exception(message);
				}
				try{
					editor = (Editor) constructor.newInstance(constructorParams);	
				}catch (Throwable t) {
					String message = "Editor could not be created for the Editor Property : " + editorProperty + ". Reason : " + t.getMessage();
					throw new Exception(message, t);
				}
				
			}
			else{
				// Instantiation failures are swallowed here so that the null check below can throw
				// the message from builde explaining the constructor keys.
				try{
					editor = (Editor)editorClass.newInstance();
				}catch (InstantiationException e) {
				}catch (IllegalAccessException e) {
				}
				if (editor == null) {
					String message = builde(editorProperty, editorClassName);
					Log.debug(ConfigEditorFactory.class.getName(), "getModifiedEditor", message);
					throw new Exception(message);
				}	
			}
				
			//Initialize Editor if possible
			if (editorProperty.hasEditorInitParam()){
				// Init failures are only logged, so a partly initialised editor is still
				// configured and returned.
				try{
					editor.init(editorProperty.getEditorInitParam());
				}catch (Throwable t) {
					Log.error(ConfigEditorFactory.class.getName(),"getModifiedEditor","Could not initialize the following editor with the init param passed : "
								+ editorClassName + " : init param passed : "+ editorProperty.getEditorInitParam(),t);
				}
			}	
			
			//Set value provider
			if(ICustomEditorValueProvider.class.isAssignableFrom(editorClass)&& cd != null && cd.getValueProvider() != null
					&& cd.getValueProvider().getValue() != null && !cd.getValueProvider().getValue().isEmpty()){
					Log.info(ConfigEditorFactory.class.getName(), "getModifiedEditor", "Setting value provider values for the editor" +editorClass.getName());
					((ICustomEditorValueProvider)editor).setSort(cd.getValueProvider().isSortable());
					((ICustomEditorValueProvider)editor).setItems(cd.getValueProvider().getValue());
					((ICustomEditorValueProvider)editor).allowOnlyValueProviderValues(cd.isAllowOnlyProviderValues());
				}
			
			if (properties == null || properties.isEmpty()){
				Log.info(ConfigEditorFactory.class.getName(), "getModifiedEditor", "No Properties Defined for editor class : " + editorProperty.getEditorClassName());
				return editor;
			}

			// Set properties if any one by one.
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				// The constructor keys were already used above and have no setters, so they are
				// skipped rather than reported as invalid.
				if (entry.getKey().equals(editorConstructorParamClasses) || entry.getKey().equals(editorConstructorParams))
					continue;
				boolean methodExists = false;
				String key = entry.getKey();
				Object value = entry.getValue();
				// Null values are skipped rather than passed to a setter.
				if (value == null)
					continue;
				String modifiedKey = StringUtils.capitalize(key);
				// A key such as "editable" becomes "setEditable"; the match against public methods
				// ignores case, and the first one found in getMethods order is invoked with the
				// raw value.
				String methodName = "set"+ modifiedKey;
				Method meth[] = editorClass.getMethods();
				for (Method m : meth) {
					String mName = m.getName();
					if (mName.equalsIgnoreCase(methodName)) {
						methodExists = true;
						m.invoke(editor, value);
						break;
					}
				}
				// A property with no matching setter aborts the whole build instead of being
				// ignored.
				if (!methodExists) {
					String message = "Property passed {" + modifiedKey + "} for editor " + editor.getClass().getName() + " is invalid!";
					Log.error("ConfigDescriptionGUICreator","getModifiedEditor", message);
					throw new Exception(message);
				}
			}
		}catch (InvocationTargetException e) {
			Log.logException(5, e);
			// Reflection wraps setter failures, so the setter's own exception is unwrapped before
			// rethrowing.
			throw new Exception(e.getTargetException());

		} catch (ClassNotFoundException e) {
			Log.logException(5, e);
			throw new Exception("Editor class : " + editorClassName + " not found!");

		} catch (Exception e) {
			// Every other exception, including the ones thrown above for missing setters or
			// constructors, is logged and rethrown unchanged.
			Log.logException(5, e);
			throw e;
		}

		if (editor == null) {
			throw new Exception("Failed retreving Editor for "+ editorProperty.getEditorClassName());
		}
		return editor;
	}


	public static  Editor getListEditor(ConfigDescription cd){
		// Requires a List-typed description; otherwise a RuntimeException is thrown.
		if (!List.class.equals(cd.getType())) {
			throw new RuntimeException("Invaild CD, confg description type is not provided");
		}
		List<?> valueList = cd.getValueProvider() == null ? null : cd.getValueProvider().getValue();
		ListEditor.ListEditorSpec listEditorSpec = new ListEditor.ListEditorSpec();
		listEditorSpec.setDefaultSelection(null);
		// One editable flag controls both editing and reordering of list entries.
		listEditorSpec.setEditable(cd.isEditableValues());
		listEditorSpec.setExportable(true);
		listEditorSpec.setListOrderable(cd.isEditableValues());
		listEditorSpec.setSelectMultiple(cd.isSelectMultiple());
		// Provider values stay editable only when the description does not restrict input to
		// provider values.
		listEditorSpec.setValueProviderValuesEditable(!cd.isAllowOnlyProviderValues());

		if (cd.isValueProviderAvailable()) {
			// The default value is used as the initial items only when it is a List and a value
			// provider is available.
			if (cd.getDefaultValue() instanceof List) {
				List defaultItems = (List) cd.getDefaultValue();
				listEditorSpec.setItems(defaultItems);
			}
		
			listEditorSpec.setValueproviderValues(valueList);
		}
		return new ListEditor(listEditorSpec);
	}

	@SuppressWarnings("unchecked")
	private static Editor getValueProviderEditor(ConfigDescription cd, List<?> possibleValues, List<?> valueList){
		// Dispatches on type: List settings get a ListEditor and every other type gets a
		// ComboBoxEditor.
		if(cd.getType().equals(List.class)){
			return getListEditor(cd, possibleValues, valueList);
		}
		else
			return getComboEditor(cd, possibleValues, valueList);
	}

	@SuppressWarnings("rawtypes")
	private static Editor getComboEditor(ConfigDescription cd, List<?> possibleValues, List<?> valueList){
		if (possibleValues.isEmpty() && valueList.isEmpty()){
			UIUtils.showMessage(0, "Error!", "Both possible values and value provider values cannot be passed to a combo box ", null);
		}		
	
		// Without a provider the combo box is not sorted.
		boolean isSortable = cd.getValueProvider() != null ? cd.getValueProvider().isSortable() : false;
		// Let possible values be preferred over value provider values.
		if (!possibleValues.isEmpty()) {
			return new ComboBoxEditor((Collection) possibleValues, cd.isEditableValues(),isSortable);
		}
		else
			return new ComboBoxEditor((Collection) valueList, cd.isEditableValues(), isSortable);
	}
	
	@SuppressWarnings("rawtypes")
	private static Editor getListEditor(ConfigDescription cd, List<?> possibleValues, List<?> valueList){
		// Unlike the public overload, this builds the ListEditor from the positional constructor,
		// passing possible values first and provider values in the sixth argument.
		return new ListEditor((Collection) possibleValues, cd.isSelectMultiple(), cd.isEditableValues(),
			(Collection) null, true, (Collection) valueList, !cd.isAllowOnlyProviderValues());
	}

	private static Editor getStringEditor(ConfigDescription cd){
		if (cd.isObfuscate()) {
			
			Object customProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DONT_ENCRYPT_PASSWORD.getKey());
			Object maskingCustomProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey());
			PasswordFieldEditor passwordFieldEditor = null;
			
			// Boolean.valueOf accepts only "true" in any case, so a property of "yes" still yields
			// the default PasswordFieldEditor().
			if ((customProperty != null) && Boolean.valueOf(customProperty.toString()).booleanValue()) {
				passwordFieldEditor = new PasswordFieldEditor(false);
			}
			else{
				passwordFieldEditor = new PasswordFieldEditor();
			}
			
			// The masking pattern is applied only when the custom property is a String; other
			// types are ignored.
			if ((maskingCustomProperty != null) && (maskingCustomProperty instanceof String)) {
				passwordFieldEditor.setMaskingPattern((String) maskingCustomProperty);
			}
			
			return passwordFieldEditor;
		} 
		else {
			return new StringEditor() {

				@Override
				public Object get() throws Exception {
					// StringUtils.isEmpty covers both null and "", so a cleared field is reported
					// as null rather than an empty string.
					String result = (String) super.get();
					if (StringUtils.isEmpty(result)) {
						return null;
					}
					return result;
				}
			};
		}
	}

	/**
	 * Builds the error text that tells the user which two property keys supply constructor classes
	 * and arguments.
	 */
	private static String builde(EditorProperty editorProperty,	String editorClassName) {
		return
		"Editor could not be created for the Editor Property : "+editorProperty+". The editor class does not have a public no-arguments constructor. "+
		"In such cases the editor property should contain 2 keys : "+editorConstructorParamClasses+" and "+editorConstructorParams+
		" values being list of classes that the constructor takes, and list of objects to pass in to the constructor.";
	}
	
	public static ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS getDisplayOption(ConfigDescription configDescription){
		ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS displayOption = ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.NONE;
		try{
			// An editor is created just to read its display type; any failure while building it
			// leaves the result at NONE.
			Editor editor = getEditor(configDescription);
			if(editor instanceof AbstractDisplayAwareEditor){
				AbstractDisplayAwareEditor displayAwareEditor = (AbstractDisplayAwareEditor) editor;
				displayOption = displayAwareEditor.getDisplayType();
			}
			// Precedence is the editor's own display type, then the dialog property, then the
			// pop-up property; for example, both properties true gives DIALOG.
			if(displayOption.equals(ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.NONE)){
				Object displayEditorAsDialogCustomProperty = configDescription.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG.getKey());
				if(displayEditorAsDialogCustomProperty != null && PropertyFile.isTrue(displayEditorAsDialogCustomProperty.toString())){
					displayOption = ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG;
				}
				if(displayOption.equals(ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.NONE)){
					Object displayEditorAsPopupCustomProperty = configDescription.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey());
					if(displayEditorAsPopupCustomProperty != null && PropertyFile.isTrue(displayEditorAsPopupCustomProperty.toString())){
						displayOption = ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.POPUP;
					}
				}
			}
		}
		catch (Exception e) {
			// Errors are logged without rethrowing, so callers always receive an option, NONE at
			// worst.
			Log.error(ConfigEditorFactory.class.getSimpleName(), "getDisplayOption", "Error while getting the editor for config description : " + configDescription.getKey());
		}
		return displayOption;
	}
}
