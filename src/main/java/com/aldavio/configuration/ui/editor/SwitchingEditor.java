/*
 * Delegates editing to a current editor held in the inherited editor field, and swaps that
 * delegate when a watched configuration value changes. setEditorSpecMap builds an Editor from each
 * EditorSpec by reflection and stores it under the value that should select it. setConfigPath
 * names the watched path, and onConfigChange then picks the stored editor whose key equals the new
 * value. Until a switch happens, the delegate is a StringEditor or the editor passed in.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.wrappers.AbstractDisplayAwareEditor;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.ui.editor.StringEditor;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class can switch and load editors depending
 * on values of some other parameters. The latter may be in the same file or in
 * another file. Consists of a map of values -> Editor instance. Also needs
 * for intializing the editors - the Editor specs or some other means to create
 * the editors.
 */

public class SwitchingEditor extends AbstractDisplayAwareEditor implements IConfigEditor, RowLocalEditor {
	public static String CLASS_NAME = SwitchingEditor.class.getName();
	public static final String CONFIG_PATH_KEY = "configPath";
	public static final String EDITOR_SPEC_MAP_KEY = "editorSpecMap";
	/**
	 * Compared with equals against the path given to onConfigChange. It stays empty until
	 * setConfigPath runs.
	 */
	String pathToListen = ""; // Config Path to listen for changes to switch
								// editors
	Map<Object, Editor> valueToEditorMap = new HashMap<Object, Editor>();
	

	public SwitchingEditor() {
		this(new StringEditor());
	}

	/**
	 * Replaces the delegate only when given an Editor; any other object, null included, is
	 * ignored.
	 */
	public void init(Object editor) {
		if (editor instanceof Editor) {
			this.editor = (Editor) editor;
		}
	}

	/**
	 * A null editor is replaced by a StringEditor, so the delegate is non-null after construction.
	 */
	public SwitchingEditor(Editor editor) {
		super(editor);
		if (this.editor == null) {
			this.editor = new StringEditor();
		}
	}
	
	/**
	 * The copy starts with a StringEditor delegate rather than this instance's current one, and
	 * watches the same path. It receives this instance's map object itself, so editors that later
	 * calls to setEditorSpecMap add on either instance appear in both.
	 */
	public RowLocalEditor getNewInstance() {
		SwitchingEditor newInstance = new SwitchingEditor();
		newInstance.setConfigPath( pathToListen);
		newInstance.setValueToEditorMap(valueToEditorMap);
		return newInstance;
	}

	public ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS getDisplayType() {
		// Return the display type of the current editor, not self.
		if (!(editor instanceof AbstractDisplayAwareEditor)) {
			return ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.NONE;
		}
		
		AbstractDisplayAwareEditor displayAwareEditor = (AbstractDisplayAwareEditor) editor;
		return displayAwareEditor.getDisplayType();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.aldavio.configuration.ui.editor.IConfigEditor#onConfigChange(java.lang.String,
	 *      java.lang.Object)
	 */
	public void onConfigChange(String configPath, Object newValue) {
		Log.debug(CLASS_NAME, "onConfigChange", "Entered OnConfigChange with config Path : " + configPath
				+ ", new value : " + newValue);
		// configPath must be non-null because equals is called on it. A change to any other path
		// leaves the delegate alone.
		if (!configPath.equals(pathToListen)) {
			Log.debug(CLASS_NAME, "onConfigChange", "No editor switch for path : " + configPath + " ; New Value : "
					+ newValue);
			return;
		}

		// The lookup uses equals and hashCode on the raw value, so a String key "1" does not match
		// an Integer 1. A value with no entry keeps the current delegate: with a map of A to X, a
		// change to A and then to B leaves X in place.
		if (valueToEditorMap.containsKey(newValue)) {
			editor = valueToEditorMap.get(newValue);
			Log.debug(CLASS_NAME, "onConfigChange", "Switching Editor to : " + editor + " for value : " + newValue);
		} else {
			Log.debug(CLASS_NAME, "onConfigChange", "No editor switch configured for value : " + newValue);
		}
	}

	public void setConfigPath(String configPath) {
		Log.debug(CLASS_NAME, "setConfigPath", "Setting Config Path to : " + configPath);
		this.pathToListen = configPath;
	}

	private void setValueToEditorMap(Map<Object, Editor> valueToEditorMap) {
		Log.debug(CLASS_NAME, "setValueToEditorMap", "Entered setValueToEditorMap with : " + valueToEditorMap);
		this.valueToEditorMap = valueToEditorMap;
	}

	/**
	 * Adds to the existing map rather than replacing it, so keys from earlier calls stay and
	 * repeated keys are overwritten. Each entry is built on its own: a failed check or a caught
	 * reflection exception skips only that entry, and the loop continues.
	 */
	public void setEditorSpecMap(Map<Object, EditorSpec> valueToEditorSpecMap) {
		Log.debug(CLASS_NAME, "setEditorSpecMap", "Entered Set Editor Spec Map with : " + valueToEditorSpecMap);
		for (Map.Entry<Object, EditorSpec> entry : valueToEditorSpecMap.entrySet()) {
			EditorSpec spec = entry.getValue();
			try {
				String editorClassName = spec.getEditorClassName();
				if (editorClassName == null) {
					Log.debug(CLASS_NAME, "setEditorSpecMap", "Invalid Editor Spec. Editor class name not specified.");
					continue;
				}
				Class editorClass = Class.forName(editorClassName);
				if (editorClass == null) {
					Log.debug(CLASS_NAME, "setEditorSpecMap", "Could not get Editor Class : " + editorClassName);
					continue;
				}
				List initParams = spec.getInitParams();
				List<Class> parameterClasses = spec.getInitParamClasses();
				Object editorObj = null;
				if (initParams != null) {
					Log.debug(CLASS_NAME, "setEditorSpecMap", "Got Init Params for editor : " + editorClassName + " : "
							+ initParams);
					// find the classes of the params
					if (parameterClasses == null) {
						// Without declared classes, each argument's runtime class is used, so
						// every argument must be non-null. getConstructor needs exact types: an
						// argument 5 gives Integer.class, which finds a constructor taking Integer
						// but not one taking int or Number.
						parameterClasses = new ArrayList<Class>();
						for (Object initParam : initParams) {
							parameterClasses.add(initParam.getClass());
						}
					}
					Log.debug(CLASS_NAME, "setEditorSpecMap", "Parameter Classes for editor : " + editorClassName
							+ " : " + parameterClasses);
					// Types and arguments are paired by position, so both lists need the same
					// length.
					if (initParams.size() != parameterClasses.size()) {
						Log.debug(CLASS_NAME, "setEditorSpecMap",
								"Param List size not matching Param Classes List size for editor :  " + editorClass
										+ ". Param List : " + initParams + "; Param Class List : " + parameterClasses);
						continue;
					}
					// Only public constructors are found. If none has exactly these types, the
					// NoSuchMethodException caught below skips the entry.
					Constructor constructor = editorClass.getConstructor(parameterClasses
							.toArray(new Class[parameterClasses.size()]));
					if (constructor == null) {
						Log.debug(CLASS_NAME, "setEditorSpecMap", "No constructor found for " + editorClass
								+ " with params : " + parameterClasses);
						continue;
					}
					// An exception thrown inside the editor's own constructor arrives as
					// InvocationTargetException and is logged like the others.
					editorObj = constructor.newInstance(initParams.toArray());
				} else {
					Log.debug(CLASS_NAME, "setEditorSpecMap", "Init Params null for editor : " + editorClassName);
					// Without arguments, the class needs an accessible no-argument constructor.
					// Otherwise InstantiationException or IllegalAccessException ends this entry.
					editorObj = editorClass.newInstance();
				}

				if (editorObj == null) {
					Log.debug(CLASS_NAME, "setEditorSpecMap", "Could not create editor instance for class : "
							+ editorClass.getName());
					continue;
				}

				if (!(editorObj instanceof Editor)) {
					Log.debug(CLASS_NAME, "setEditorSpecMap", "Constructed Editor Object is not an instance of Editor. "
							+ editorObj.getClass());
					continue;
				}
				Editor editor = (Editor) editorObj;
				
				// An optional wrapper class needs a public constructor taking exactly Editor. Its
				// result replaces the editor only if the result is itself an Editor; otherwise the
				// unwrapped editor is stored.
				String wrapperClassName = spec.getWrapperClassName();
				if ( wrapperClassName != null ) {
					Class wrapperClass = Class.forName(wrapperClassName);
					if ( wrapperClass != null ) {
						Constructor wrapperConstructor = wrapperClass.getConstructor(Editor.class);
						if ( wrapperConstructor != null ) {
							Object wrappedEditorObj = wrapperConstructor.newInstance(editor);
							if ( wrappedEditorObj instanceof Editor ) {
								editor = (Editor) wrappedEditorObj;
							}
						} else {
							Log.debug(CLASS_NAME, "setEditorSpecMap", "No Wrapper constructor with parameter type Editor for Wrapper class : " + wrapperClassName );
						}
					} else {
						Log.debug(CLASS_NAME, "setEditorSpecMap", "Wrapper class null. For Class Name : " + wrapperClassName );
					}
				}
				valueToEditorMap.put(entry.getKey(), editor);
			} catch (ClassNotFoundException cnfe) {
				Log.error(CLASS_NAME, "setEditorSpecMap", cnfe.getMessage(), cnfe);
			} catch (SecurityException e) {
				Log.error(CLASS_NAME, "setEditorSpecMap", e.getMessage(), e);
			} catch (NoSuchMethodException e) {
				Log.error(CLASS_NAME, "setEditorSpecMap", e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Log.error(CLASS_NAME, "setEditorSpecMap", e.getMessage(), e);
			} catch (InstantiationException e) {
				Log.error(CLASS_NAME, "setEditorSpecMap", e.getMessage(), e);
			} catch (IllegalAccessException e) {
				Log.error(CLASS_NAME, "setEditorSpecMap", e.getMessage(), e);
			} catch (InvocationTargetException e) {
				Log.error(CLASS_NAME, "setEditorSpecMap", e.getMessage(), e);
			}
		}
	}

	public String getCurrentEditorClassName() {
		return editor.getClass().getName();
	}

	/**
	 * Describes how to build one editor: its class name, an optional wrapper class name, and
	 * optional constructor arguments with their types. A null argument list means the no-argument
	 * constructor is used.
	 */
	public static class EditorSpec implements Serializable {
		String editorClassName;
		String wrapperClassName;
		List<Object> initParams;
		List<Class> initParamClasses;
		Map<String, Object> settersNameToParams;
		
		public EditorSpec(String editorClassName, String wrapperClassName, List<Object> initParams, List<Class> initParamClasses, Map<String, Object> setterNameToParams) {
			this.editorClassName = editorClassName;
			this.wrapperClassName = wrapperClassName;
			this.initParams = initParams;
			this.initParamClasses = initParamClasses;
			this.settersNameToParams = setterNameToParams;
		}
		
		public String getEditorClassName() {
			return editorClassName;
		}

		public String getWrapperClassName() {
			return wrapperClassName;
		}

		public List<Object> getInitParams() {
			return initParams;
		}

		public Map<String, Object> getSettersNameToParams() {
			return settersNameToParams;
		}

		public List<Class> getInitParamClasses() {
			return initParamClasses;
		}
	}

}
