/*
 * Builds a read-only table of a config description's default values and shows it in a dialog. The
 * constructor first resolves the default config: from preferences for global descriptions in
 * preferences mode, otherwise from the description itself. It then picks the required and optional
 * row background colors. Next it turns each default child that has a matching child description
 * into a property, and finally builds the pane whose renderers use those colors. Properties hold
 * no value of their own: DefaultValueProperty reads it live from defaultConfig by name, and
 * nothing can be edited.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.grid.PasswordCellRenderer;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.preferences.ConfigPreferencesManager;
import com.aldavio.configuration.ui.table.CustomPropertyPane;
import com.aldavio.configuration.ui.table.renderer.PropertiesColorRenderer;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.themes.ThemeFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the default values of a config description in a read-only property dialog.
 */
public class ConfigDescriptionDefaultValuesGUI {
	
  /**
   * The current dialog. It is null before the first showInDialog call and after the user closes
   * the window; showInDialog reads it to carry the previous size over.
   */
  private JDialog dialog;
  private ConfigDescription cd;
  private Set<Property> properties;
  private Config defaultConfig;
  private CustomPropertyPane propertyPane;
  /**
   * These theme colors are kept as they are in preferences mode and in a dark theme. In a light
   * theme they stay only when System Configuration holds no Color for the matching key.
   */
  private Color optionalPropertyBackGroundColor = ThemeFactory.getThemeManager().getOptionalConfigdescriptionBackgroundColor();
  private Color requiredPropertyBackGroundColor = ThemeFactory.getThemeManager().getMandatoryConfigdescriptionBackgroundColor();
  /**
   * Used only when loading the default config from preferences.
   */
  private Config config;  

  public ConfigDescriptionDefaultValuesGUI(ConfigDescription cd, Config config) throws Exception {
    assert cd != null;
    this.cd = cd;
    this.config = config;
    // Order matters here: initProperties walks defaultConfig's children, and createPropertyPane
    // hands the background colors to the renderer, so both must be set first.
    defaultConfig = retrieveDefaultConfig();
    retrieveDefaultValuesColorProperties();
    initProperties();
	createPropertyPane();
  }

  private Config retrieveDefaultConfig() throws Exception {
	Config defaultConfig;
	ConfigManagerFactory.getInstance().getConfigManager();
	// Global descriptions in preferences mode take their defaults from the preferences store,
	// relative to the given config; every other case uses the description's own default config.
	if (cd.isGlobal() && ConfigManagerStartup.getInstance().isPreferencesMode()) {
		defaultConfig = ConfigPreferencesManager.getDefaultConfig(cd, config);
	} else {
		defaultConfig = cd.getDefaultConfig();
	}
	
	return  defaultConfig;
  }
  
	private void retrieveDefaultValuesColorProperties() {
		// In preferences mode the colors from the field initialisers are kept.
		if (ConfigManagerStartup.getInstance().isPreferencesMode()) {
			return;
		}
		if (ThemeFactory.isDark()) {
			requiredPropertyBackGroundColor = ThemeFactory.getThemeManager().getMandatoryConfigdescriptionBackgroundColor();
			optionalPropertyBackGroundColor = ThemeFactory.getThemeManager().getOptionalConfigdescriptionBackgroundColor();
		} else {
			// In a light theme the colors can be overridden by values of the System Configuration
			// entry. A missing entry, a missing value or a non-Color value leaves the theme color
			// in place.
			Config systemConfiguration = ConfigCollectionManager.getInstance().getNonConfigDescriptionCollection().lookupByConfigPath(
					new ConfigPath("/System Configuration","System Configuration"));
			if (systemConfiguration != null) {
				Object requiredPropertyBackgroundColor = systemConfiguration.getValue("Required Property Background");
				if (requiredPropertyBackgroundColor != null && requiredPropertyBackgroundColor instanceof Color) {
					this.requiredPropertyBackGroundColor = (Color)requiredPropertyBackgroundColor;
				}
				
				Object optionalPropertyBackgroundColor = systemConfiguration.getValue("Optional Property Background");
				if (optionalPropertyBackgroundColor != null && optionalPropertyBackgroundColor instanceof Color) {
					this.optionalPropertyBackGroundColor = (Color)optionalPropertyBackgroundColor;
				}
			}
		}
	}
  
  private void createPropertyPane() {
    // The model gets a list copy of the properties. isCellEditable is false for every cell, which
    // together with DefaultValueProperty.setValue doing nothing keeps the pane read-only.
    propertyPane = new CustomPropertyPane(properties, new PropertyTableModel<Property>(new ArrayList<Property>(properties)) {
  		private static final long serialVersionUID = 1L;

  		@Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
      }
    });
    propertyPane.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    propertyPane.getPropertyPane().setShowDescription(false);
    
    propertyPane.setBorder(BorderFactory.createTitledBorder(""));
    propertyPane.getTable().setTableStyleProvider(null);
    propertyPane.getTable().setDefaultCellRenderer(new PropertiesColorRenderer(cd,propertyPane.getModel(),requiredPropertyBackGroundColor,optionalPropertyBackGroundColor,false));
  }

  private void initProperties() {
    properties = new LinkedHashSet<Property>();

    ConfigDescription child;
    // A default child with no matching child description gets no row. For example, a default child
    // "retries" appears only if cd.getChild("retries") is not null.
    for (Config childConfig : defaultConfig.getChildren()) {
      child = cd.getChild(childConfig.getKey());
      if (child != null) {
    	Property prop = getDefaultValueProperty(child,childConfig);
        properties.add(prop); 
      }
    }
  }

  public void showInDialog(JComponent parent) {
    Dimension size = null;
    // A dialog still open is disposed and its size remembered, so calling again reopens at the
    // size the user left it.
    if (dialog != null) {
      size = dialog.getSize();
      dialog.dispose();
    }
    dialog = new JDialog(SwingUtilities.getWindowAncestor(parent));
    dialog.setTitle("Default Values : "+ConfigNodeUtil.getDisplayName(cd));
    dialog.setLayout(new BorderLayout());
    dialog.add(propertyPane,BorderLayout.CENTER);
    // The dialog is centered while it has the pane's preferred size; a remembered size is applied
    // only after centering.
    dialog.setSize(propertyPane.getPreferredSize());
    MultiMonitorUtilities.centerComponent(dialog);
    if (size != null) {
      dialog.setSize(size);
    }    
    
    // A JDialog built on a window owner is modeless, so setVisible returns at once. Closing
    // disposes the dialog and clears the field, so the next call starts again at the preferred
    // size.
    dialog.setVisible(true);
    dialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dialog.dispose();
        dialog = null;
      }
    });
  }
  
  private Property getDefaultValueProperty(ConfigDescription childCd, Config childConfig) {
    String description = ConfigNodeUtil.getConfigNodeProperty(childCd, ConfigConstants.CONFIGNODE_PROPERTIES.DESCRIPTION);
    String displayName = ConfigNodeUtil.getDisplayName(childCd);
    String categoryName = ConfigNodeUtil.getConfigNodeCategoryProperty(childCd, childCd.getCategory(), ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME);
    Property property = new DefaultValueProperty(childConfig.getKey(), ConfigUIUtil.removeHTML(description), childCd.getType(), categoryName, childCd.isObfuscate());
    property.setDisplayName(displayName);
    return property;
  }
    
  /**
   * Every read looks up defaultConfig by the property name, so the value reflects that config's
   * current children.
   */
  class DefaultValueProperty extends Property {
    private static final long serialVersionUID = 1L;
    private boolean isObfuscate;

    public DefaultValueProperty(String key, String description, Class<?> type, String category,boolean isObfuscate) {
      super(key, description, type, category);
      this.isObfuscate = isObfuscate;
    }

    @Override
    public Object getValue() {
      // For example, a property named "timeout" returns
      // defaultConfig.getChild("timeout").getValue(), or null when that child is absent.
      Config childConfig = defaultConfig.getChild(getName());
      if (childConfig != null) {
    	return childConfig.getValue();  
      } else {
    	return null;
      }
    }
        
    @Override
    public void setValue(Object value) { }

    public boolean hasValue() {
      return defaultConfig.getChild(getName()) != null;
    }
    
    public TableCellRenderer getTableCellRenderer() {
      if (isObfuscate) {
        ConfigDescription childCd = cd.getChild(getName());
        PasswordCellRenderer passwordCellRenderer = (PasswordCellRenderer) ConfigUIUtil.getPasswordRenderer(childCd);
        passwordCellRenderer.setText((String) getValue());
        return passwordCellRenderer;
      } else if (Color.class.equals(getType())) {

          // Color properties draw a new ColorComboBox with the default color selected on each
          // render. When the value is missing or not a Color, an empty combo in a top panel is
          // shown instead.
          TableCellRenderer listCellRenderer = new TableCellRenderer() {              
              public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){              	
                Object childValue = getValue();
                if (childValue != null && childValue instanceof Color) {
                	Color color = (Color)childValue;
                	
                    ColorComboBox combo = new ColorComboBox();
                    combo.setSelectedItem(color);

                    return combo;
                }
                else {
                  return JideSwingUtilities.createTopPanel(new ColorComboBox());
                }
              }
          };
          
          // The custom renderer is wrapped so required and optional rows still get their
          // background colors.
          return new PropertiesColorRenderer(listCellRenderer,cd,propertyPane.getModel(),requiredPropertyBackGroundColor,optionalPropertyBackGroundColor,false);       
      } else {
        return new PropertiesColorRenderer(cd,propertyPane.getModel(),requiredPropertyBackGroundColor,optionalPropertyBackGroundColor,false);
      }
    }
  }
}
