/*
 * Builds the one ConfigDescription that holds the system-wide display settings: five color
 * properties and one boolean, each named by a constant from the nested interfaces and given a
 * default from DEFAULT_VALUES. getConfigDescriptions is the entry point; it calls
 * getSystemConfigurationCD, which sets the key and flags and then has createSystemConfigurations
 * add the properties.
 */
package com.aldavio.configuration;

import com.aldavio.themes.ThemeFactory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * This class defines ConfigDescription for creation of System Config Properties.
 */
public class SystemConfiguration {
  private static final long serialVersionUID = 1L;
  /**
   * Key of the description, with a leading slash; the node name below is the same text without it.
   */
  public static final String SYSTEM_CONFIGURATION = "/System Configuration";
  public static final String SYSTEM_CONFIGURATION_NODE_NAME = "System Configuration";

  /**
   * Default for each property, paired by field name with the name constants in the interfaces
   * below.
   */
  public interface DEFAULT_VALUES {
    public static final Color USER_PROPERTY_COLOR = Color.GREEN;
    public static final Color GROUP_PROPERTY_COLOR = Color.YELLOW;
    public static final Color MULTIPLE_GROUP_PROPERTY_COLOR = Color.CYAN;
    /**
     * These two defaults are read from the theme manager once, when this interface is first
     * initialized, not each time a description is built.
     */
    public static final Color REQUIRED_PROPERTY_BACKGROUND = ThemeFactory.getThemeManager().getMandatoryConfigdescriptionBackgroundColor();
    public static final Color OPTIONAL_PROPERTY_BACKGROUND = ThemeFactory.getThemeManager().getOptionalConfigdescriptionBackgroundColor();
    public static final boolean SHOW_UNOVERRIDDEN_PROPERTIES_PROPERTY_PANE = false;
  }

  public interface GLOBAL_CONFIG_GUI_PROPERTIES {
    public static final String SHOW_UNOVERRIDDEN_PROPERTIES_PROPERTY_PANE = "Show unoverridden Properties propertypane";
  }

  public interface CONFIG_COLOR_PROPERTIES {
    public static final String REQUIRED_PROPERTY_BACKGROUND = "Required Property Background";
    public static final String OPTIONAL_PROPERTY_BACKGROUND = "Optional Property Background";
  }

  public interface EFFECTIVE_CONFIG_COLOR_PROPERTIES {
    public static final String USER_PROPERTY_COLOR = "User Property background";
    public static final String GROUP_PROPERTY_COLOR = "Group Property background";
    public static final String MULTIPLE_GROUP_PROPERTY_COLOR = "Multiple Group Property background";
  }

  /**
   * Returns a new list holding one newly built description on every call, so separate callers
   * never share an instance.
   */
  public List<ConfigDescription> getConfigDescriptions() {
    List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();
    configDescriptions.add(getSystemConfigurationCD());
    return configDescriptions;
  }

  private ConfigDescription getSystemConfigurationCD() {
    ConfigDescription systemConfigurationCD = new ConfigDescription();
    systemConfigurationCD.setKey(SYSTEM_CONFIGURATION);
    // Only one config of this description may exist, it cannot be assigned, and UDF support is
    // turned off.
    systemConfigurationCD.setMultipleInstances(false);
    systemConfigurationCD.setAssignability(ConfigDescription.USER_ASSINABILITY.UN_ASSIGNABLE);
    systemConfigurationCD.setSupportUDFs(false);
    createSystemConfigurations(systemConfigurationCD);
    return systemConfigurationCD;
  }

  private void createSystemConfigurations(ConfigDescription systemConfigurationCD) {
    // Each color call passes a name constant, a section label, its default color and a description
    // text; these first three share the "Effective Config Properties" section.
    systemConfigurationCD.addColorFieldConfigDescription(EFFECTIVE_CONFIG_COLOR_PROPERTIES.USER_PROPERTY_COLOR, "Effective Config Properties",
        SystemConfiguration.DEFAULT_VALUES.USER_PROPERTY_COLOR, "Color for User Property", false, null);
    systemConfigurationCD.addColorFieldConfigDescription(EFFECTIVE_CONFIG_COLOR_PROPERTIES.GROUP_PROPERTY_COLOR, "Effective Config Properties",
        SystemConfiguration.DEFAULT_VALUES.GROUP_PROPERTY_COLOR, "Color for Group Property", false, null);
    systemConfigurationCD.addColorFieldConfigDescription(EFFECTIVE_CONFIG_COLOR_PROPERTIES.MULTIPLE_GROUP_PROPERTY_COLOR, "Effective Config Properties",
        SystemConfiguration.DEFAULT_VALUES.MULTIPLE_GROUP_PROPERTY_COLOR, "Color for Property present in Multiple Groups", false, null);

    // Unlike the three above, these two defaults come from the theme rather than fixed colors.
    systemConfigurationCD.addColorFieldConfigDescription(CONFIG_COLOR_PROPERTIES.REQUIRED_PROPERTY_BACKGROUND, "Config Color Properties",
        SystemConfiguration.DEFAULT_VALUES.REQUIRED_PROPERTY_BACKGROUND, "Background Color for Required Properties", false, null);
    systemConfigurationCD.addColorFieldConfigDescription(CONFIG_COLOR_PROPERTIES.OPTIONAL_PROPERTY_BACKGROUND, "Config Color Properties",
        SystemConfiguration.DEFAULT_VALUES.OPTIONAL_PROPERTY_BACKGROUND, "Background Color for Optional Properties", false, null);

    // The default is passed as a literal false, matching
    // DEFAULT_VALUES.SHOW_UNOVERRIDDEN_PROPERTIES_PROPERTY_PANE; changing one without the other
    // makes them disagree.
    systemConfigurationCD.addBooleanConfigDescription(GLOBAL_CONFIG_GUI_PROPERTIES.SHOW_UNOVERRIDDEN_PROPERTIES_PROPERTY_PANE, false,
        "Show Unoverridden Properties for Overridden(User/Group) Configs", "Global Config Properties", false);
  }
}
