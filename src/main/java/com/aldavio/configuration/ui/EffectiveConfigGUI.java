/*
 * Builds a view of the effective configuration for one user or group and one config key, with an
 * optional instance. init fetches the effective config structure, derives the effective config
 * from it, and wraps both in a ConfigDescriptionPropertyPane together with the background color
 * map. getEffectiveConfigUIComponent puts that pane above a color legend. The colors come from the
 * "System Configuration" node when it holds Color values, and otherwise from the built-in
 * defaults.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.library.util.OneToManyMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class EffectiveConfigGUI {

	private Config effectiveConfig;
	private ConfigDescriptionPropertyPane propertyPane;
	/**
	 * These defaults are used when the system configuration gives no Color for the matching key.
	 */
	public final Color DEFAULT_USER_PROPERTY_COLOR = Color.GREEN;
	public final Color DEFAULT_GROUP_PROPERTY_COLOR = Color.YELLOW;	
	public final Color DEFAULT_MULTIPLE_GROUP_PROPERTY_COLOR = Color.CYAN;
	private String userorGroupName;
	private String key;
	private String instance;

	public EffectiveConfigGUI (String userorGroupName, String key) throws Exception{
		this(userorGroupName, key, null);
	}

	/**
	 * The name and the key are both required, and the instance may be null.
	 */
	public EffectiveConfigGUI (String userorGroupName, String key, String instance) throws Exception{
		if(userorGroupName != null && key != null) {
			this.userorGroupName = userorGroupName;
			this.key = key;
			this.instance = instance;
			init();
		} else {
			throw new Exception("Cannot launch Effective Config GUI. Reason : Config Description key not available");
		}
	}

	private void init() throws Exception {
		OneToManyMap<String, GlobalPropertiesManager.GlobalPropertyConfigObject> configStructure = GlobalPropertiesManager.getEffectiveConfigStructure(userorGroupName, key, instance);
		// The effective config is computed from the same structure that is then passed to the
		// pane, so both describe one snapshot.
		effectiveConfig = GlobalPropertiesManager.getEffectiveConfig(userorGroupName, key, instance, configStructure);
		ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(key);
	    propertyPane = new ConfigDescriptionPropertyPane(effectiveConfig, cd, configStructure, getEffectiveConfigGUIColorMap()); 
	}

	public JComponent getEffectiveConfigUIComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getColorDefPanel(),BorderLayout.SOUTH);
		panel.add(propertyPane.getPropertyPane(),BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createTitledBorder(""));
		return panel;
	}

	private Component getColorDefPanel() {
		Map<String, Color> colorMap = getEffectiveConfigGUIColorMap();
		Map<String, Color> map = new LinkedHashMap<String, Color>();
		 // Legend labels are the map keys without the " background" suffix, so each label shows
		 // the color that the pane uses.
		 map.put("User Property", colorMap.get("User Property background"));
		 map.put("Group Property", colorMap.get("Group Property background"));
	     map.put("Multiple Group Property", colorMap.get("Multiple Group Property background"));
		return new LegendPanel(map);
	}

	public Map<String, Color> getEffectiveConfigGUIColorMap(){
		Color USER_PROPERTY_COLOR = null;
		Color GROUP_PROPERTY_COLOR = null;
		Color MULTIPLE_GROUP_PROPERTY_COLOR = null;
		Map<String, Color> map = new LinkedHashMap<String, Color>();

		try {
			Config systemConfiguration = ConfigCollectionManager.getInstance().getNonConfigDescriptionCollection().lookupByConfigPath(new ConfigPath("/System Configuration", "System Configuration"));
			if(systemConfiguration != null) {
				Object userPropertyColorObject = systemConfiguration.getValue("User Property background");
				// A value that is present but not a Color is ignored, so the default is used for
				// that key.
				if(userPropertyColorObject != null && userPropertyColorObject instanceof Color)
					USER_PROPERTY_COLOR = (Color) userPropertyColorObject;

				Object groupPropertyColorObject = systemConfiguration.getValue("Group Property background");
				if(groupPropertyColorObject != null && groupPropertyColorObject instanceof Color)
					GROUP_PROPERTY_COLOR = (Color) groupPropertyColorObject;

				Object multipleGroupPropertyColorObject = systemConfiguration.getValue("Multiple Group Property background");
				if(multipleGroupPropertyColorObject != null && multipleGroupPropertyColorObject instanceof Color)
					MULTIPLE_GROUP_PROPERTY_COLOR = (Color) multipleGroupPropertyColorObject;
			}
		} catch (RuntimeException e) {
			Log.error(getClass().getName(), "getEffectiveConfigGUIColorMap", "In valid color sequence : " + e);
			Log.logException(5, e);
		}
		
		// The map always holds all three keys, in a fixed order, with a stored color or a default.
		map.put("User Property background", USER_PROPERTY_COLOR != null ? USER_PROPERTY_COLOR : DEFAULT_USER_PROPERTY_COLOR);
		map.put("Group Property background", GROUP_PROPERTY_COLOR != null ? GROUP_PROPERTY_COLOR : DEFAULT_GROUP_PROPERTY_COLOR);
		map.put("Multiple Group Property background", MULTIPLE_GROUP_PROPERTY_COLOR != null ? MULTIPLE_GROUP_PROPERTY_COLOR : DEFAULT_MULTIPLE_GROUP_PROPERTY_COLOR);
		
		return map;
	}
}
