/*
 * Base class for config editors. It holds the owning Config, an optional parent editor and the
 * ConfigDescription, and supplies default hooks: config changes are ignored, the icon and display
 * flag are null, and startup validation passes. Property writes climb the chain of parent editors.
 * The user and group questions are answered by GlobalPropertiesManager from the parent config.
 */
package com.aldavio.configuration.ui.editor;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;

/**
 * Abstract config editor implements config event listener and defines api for the implementations
 * 
 * It also defines api implementations that satisfies validations done at ui layer
 */
public abstract class AbstractConfigEditor extends AbstractPropertyEditor implements IConfigEditor {

	protected Config parentConfig;

	protected String iconPath;

	protected Boolean displayValue;

	protected AbstractConfigEditor parentConfigDescriptionEditor;

	protected ConfigDescription configDescription;

	public void onConfigChange(String configPath, Object newValue) {
		// noop
	}

	public void setParentConfig(Config parentConfig) {
		this.parentConfig = parentConfig;
	}

	public void setParentConfigDescriptionEditor(AbstractConfigEditor parentConfigDescriptionEditor) {
		this.parentConfigDescriptionEditor = parentConfigDescriptionEditor;
	}

	public AbstractConfigEditor getParentConfigDescriptionEditor() {
		return parentConfigDescriptionEditor;
	}

	public Config getParentConfig() {
		return parentConfig;
	}

	public String getIconPath() {
		return null;
	}

	public Boolean shouldDisplayCellValue() {
		return null;
	}

	/**
	 * Each editor hands the write to its parent until one overrides this. At the top of the chain,
	 * where there is no parent, the value is dropped.
	 */
	public void setPropertyValue(String cdKey, Object value) {
		if (parentConfigDescriptionEditor != null) {
			parentConfigDescriptionEditor.setPropertyValue(cdKey, value);
		}
	}

	public void setConfigDescription(ConfigDescription configDescription) {
		this.configDescription = configDescription;
	}

	public boolean validateOnStartup() {
		return true;
	}

	/**
	 * These three checks read parentConfig, so setParentConfig must be called first for a
	 * meaningful answer.
	 */
	public boolean isParentUser() {
		return GlobalPropertiesManager.isUserConfig(parentConfig);
	}

	public boolean isParentGroup() {
		return GlobalPropertiesManager.isGroupConfig(parentConfig);
	}

	public String getParentUserGroupName() {
		return GlobalPropertiesManager.getUserOrGroupName(parentConfig);
	}
}
