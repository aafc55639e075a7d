/*
 * Converts Config trees to and from XStream XML. On export, marshal looks up the config's
 * description through the manager, writes the config's own properties, then writes one "config"
 * element per child. Flags such as readonly, userdefined and global are written only when they
 * differ from the description's defaults. On import, unmarshal fills the Config and
 * ConfigDescription passed to the constructor from the element's children. It then adds described
 * children that were not imported and runs the description's import handlers. The static helpers
 * read single property nodes, chain the handlers and check values against allowed lists;
 * conversion and validation failures go to the shared validation map instead of stopping the
 * import.
 */
package com.aldavio.configuration.util.importexport;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.util.ConfigDescriptorUtil;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.util.StringUtils;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * An instance carries state. unmarshal fills the config given at construction, and marshal
 * replaces the description field on every call, so an instance made for import is bound to one
 * target config.
 */
public class ConfigConverter implements Converter
{

	/**
	 * Used by unmarshal. marshal overwrites it with the description found for each exported
	 * config.
	 */
	private ConfigDescription cd = null;
	/**
	 * Target of unmarshal; addToConfig also reads it to detect duplicate child keys.
	 */
	private Config config = null;
    private IConfigManager configManager;
	
	/**
	 * Suited to export only: with no target or description, unmarshal's asserts fail when
	 * assertions are enabled.
	 */
	public ConfigConverter(IConfigManager configManager)
	{
        this(null, null, configManager);
	}

	public ConfigConverter(ConfigDescription cd, Config config, IConfigManager configManager)
	{
		assert configManager != null;
		this.cd = cd;
		this.config = config;
        this.configManager = configManager;
	}

	/**
	 * Exact class match, so subclasses of Config are not handled by this converter.
	 */
	public boolean canConvert(Class type)
	{
		return type.equals(Config.class);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		Config config = (Config) source;

        try
        {
            // A lookup that throws aborts the export with only the message kept; a null result is
            // handled below with a warning.
            cd = configManager.getConfigDescription(config.getKey());
        }
        catch(Exception e)
        {
            Log.error(ConfigConverter.class.getName(), "marshal",
                    "Unable to load Config Description with Key: " + config.getKey());

            throw new RuntimeException(e.getMessage());
        }

        if (cd == null)
        {
            Log.warning(ConfigConverter.class.getName(), "marshal",
                    "Unable to load Config Description with Key: " + config.getKey());
            // Nothing is written for this config: no properties and no children.
            return;
        }
		
		// Defaults come from the description, so marshalProperties writes a flag only when the
		// config has moved away from it.
		Config defaultConfig = ConfigHelper.getDefaultConfig(null, cd);
		
		marshalProperties(config, cd, defaultConfig, writer, context);

		List<Config> childConfigs = config.getChildren();
		
		// Indexes getChildren up to getChildCount, so the list must hold at least that many
		// entries.
		for (int i = 0; i < config.getChildCount(); i++)
		{
			Config childConfig = childConfigs.get(i);
			
			ConfigDescription childConfigDescription = cd.getChild(childConfig.getKey());

			// When config description is not available, create temporary config description
			if (childConfigDescription == null)
			{
				// Undescribed children export as String-typed with no stored defaults beyond those
				// this description yields.
				childConfigDescription = new ConfigDescription();
				childConfigDescription.setKey(childConfig.getKey());            // configuration key
				childConfigDescription.setType(String.class);				
			}			
			
			Config defaultChildConfig = ConfigHelper.getDefaultConfig(null, childConfigDescription);			
			
			// Import reads back only the key attribute; displayname is informational.
			writer.startNode("config");
			if (childConfig.getKey() != null)
			{
				writer.addAttribute("key", childConfig.getKey());
                
                String displayName = ConfigNodeUtil.getDisplayName(childConfigDescription);
                
                // The display name is omitted when it equals the key, keeping the XML shorter.
                if(displayName != null && !childConfig.getKey().equals(displayName))
                {
                    writer.addAttribute("displayname", displayName);
                }
			}

			marshalProperties(childConfig, childConfigDescription, defaultChildConfig, writer, context);
			writer.endNode();
		}
	}
	
	/**
	 * iterate over each property defined in Config, and export
	 *
	 * @param config
	 * @param cd
	 * @param defaultConfig
	 * @param writer
	 * @param context
	 */
	static void marshalProperties(Config config, ConfigDescription cd, Config defaultConfig, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		// With a null defaultConfig, readonly, userdefined and global are never written; value,
		// permissions and attributes are written whenever present. Example: default readonly
		// false, config readonly true gives a readonly node holding true.
		if (defaultConfig != null && defaultConfig.isReadOnly() != config.isReadOnly())
		{
			writer.startNode("readonly");
			context.convertAnother(config.isReadOnly());
			writer.endNode();
		}

		if (defaultConfig != null && defaultConfig.isUserDefined() != config.isUserDefined())
		{
			writer.startNode("userdefined");
			context.convertAnother(config.isUserDefined());
			writer.endNode();
		}
		
		if (config.getValue() != null)
		{
			writer.startNode("value");
			// The runtime class name lets getValueType rebuild the same type on import instead of
			// falling back to the description's type.
			writer.addAttribute("type", config.getValue().getClass().getName());			
			
			// A table description wins even when the value itself is a Config.
			if (cd.isTableConfigDescription())
			{
				context.convertAnother(config.getValue(), new ConfigTableConverter(cd));
			}
			else if (config.getValue() instanceof Config)
			{
				context.convertAnother(config.getValue(), new NestedConfigConverter());
			}
			else
			{			
				context.convertAnother(config.getValue());
			}
			
			writer.endNode();
		}

		if (config.getPermissions() != null)
		{
			writer.startNode("permissions");
			context.convertAnother(config.getPermissions());
			writer.endNode();
		}

		if (defaultConfig != null && defaultConfig.isGlobal() != config.isGlobal())
		{
			writer.startNode("global");
			context.convertAnother(config.isGlobal());
			writer.endNode();
		}

		Map<String, Serializable> attributeMap = config.getAttributeMap();
        if(MapUtils.isNotEmpty(attributeMap))
        {
            // Written as attribute/value pairs in the layout unmarshalProperties reads; each entry
            // value must be non-null because its class name is written.
            for (Map.Entry<String, Serializable> entry : attributeMap.entrySet())
            {
                writer.startNode("attribute");
                writer.addAttribute("key", entry.getKey());

                writer.startNode("value");
                writer.addAttribute("type", entry.getValue().getClass().getName());
                context.convertAnother(entry.getValue());
                writer.endNode();
                writer.endNode();
            }
        }		
	}

	/**
	 * Each child node of the element is entered with moveDown, and every path must leave it with
	 * exactly one moveUp before the next iteration.
	 */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		assert config != null;
		assert cd != null;

		// The id is trimmed before it is stored.
		String configId = reader.getAttribute("id");

		// Reuse the config id when one is given
		if (configId != null)
		{
			config.setId(configId.trim());
		}

		String nodeName = null;

		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			nodeName = reader.getNodeName();
			
			// Assignments have no config description here; stop reading at that node
			if ("assignments".equalsIgnoreCase(nodeName))
			{
				// Nodes after the assignments node are not read.
				break;
			}
			
			// unmarshalProperties moves up by itself when it handles the node
			if (!nodeName.equalsIgnoreCase("config") && unmarshalProperties(nodeName, config, cd, reader, context))
			{
				// Handled property nodes were already left by unmarshalProperties, so skipping the
				// moveUp below keeps the reader depth right. Unknown node names fall through and
				// are simply ignored.
				continue;
			}

			if ("config".equals(nodeName))
			{
				String key = reader.getAttribute("key");
				Config childConfig = null;
				// A described key builds a typed child; otherwise a UDF child is built if allowed;
				// otherwise the element's content is skipped.
				ConfigDescription childCd = cd.getChild(key);
				if(childCd != null)
				{
                    childConfig = new Config();
					childConfig.setKey(childCd.getKey());

					// The child is attached before its properties are read, so the duplicate check
					// only sees siblings read earlier.
					addToConfig(childCd, childConfig);
					
					while (reader.hasMoreChildren())
					{
						reader.moveDown();
						nodeName = reader.getNodeName();
						// Unhandled nodes inside a child, including nested config elements, are
						// left here and ignored.
						if (!unmarshalProperties(nodeName, childConfig, childCd, reader, context))
						{
							reader.moveUp();
						}
					}
				}
				else if (cd.isSupportUDFs())
				{
					// support for UDFs, when child config description is not found
					// but importing child, with config description with type String						
					childCd = new ConfigDescription();
					// The UDF description has no key; the child takes its key from the XML and its
					// value type from the type attribute when present.
					childCd.setType(String.class);
					
					childConfig = new Config();
                    childConfig.setKey(key);

                    addToConfig(childCd, childConfig);

                    while (reader.hasMoreChildren())
                    {
                        reader.moveDown();
                        nodeName = reader.getNodeName();
                        if (!unmarshalProperties(nodeName, childConfig, childCd, reader, context))
                        {
                            reader.moveUp();
                        }
                    }
				}
				else
				{
					// Only logged; nothing is added to the validation map for this key.
					Log.error(ConfigConverter.class.getName(), "unmarshal", key + " doesn't exist in configdescriptor (or) udf's is not supported for this config");						
				}
			}
			
			// Leaves the config node or the ignored node entered at the top of the loop.
			reader.moveUp();
		}
		
		// Runs before the handlers so they see the complete child set.
		addMissingChildrenInConfig(config, cd);
		
		// Apply the configured import handlers to the config node
		Config convertedConfig = getConvertedConfig(cd, config);

		if (convertedConfig != null)
		{
			// Replaces the field too, so later calls on this instance work on the handler result.
			config = convertedConfig;
		}
		
		return config;
	}

	/**
	 * 
	 * One can define multiple config elements with same key, which is wrong 
	 * and it is important that we identify these duplicate elements and notify the user.
	 * 
	 * @param childCd
	 * @param childConfig
	 */
	private void addToConfig(ConfigDescription childCd, Config childConfig)
	{
		if (childConfig != null)
		{
			// Looks up the key in the target config. The duplicate is still added below, so the
			// config ends with both children and the validation map records the earlier one.
			Config duplicateConfig = config.getChild(childConfig.getKey());
			
			// if duplicate child config is found
			// add to validation map
			if(duplicateConfig != null)
			{				
				String validationMessage = childConfig.getKey() + " is duplicated";				
				Log.error(ConfigConverter.class.getName(), "unmarshal", validationMessage);
				ConfigImportExportUtility.addToValidationMap(ConfigHelper.getUniqueConfigKey(duplicateConfig, null), 
						ConfigHelper.getConfigDisplayKey(duplicateConfig, childCd, null), validationMessage);
			}
			
			config.addChild(childConfig);			
		}	
	}

	/**
	 * 
	 * Adds child configs that are described but missing from the imported config.
	 * For global config descriptions only required children are added, and only
	 * when the config itself is global. Otherwise every missing child is added,
	 * with the default value for children that are not required.
	 * 
	 * @param config
	 * @param cd
	 */
	private void addMissingChildrenInConfig(Config config, ConfigDescription cd)
	{
		if(cd.isGlobal())
		{
			if(config.isGlobal())
			{
				for (ConfigDescription childCd : cd.getChildren())
				{
					if (config.getChild(childCd.getKey()) == null && childCd.isRequired())
					{
						Config childConfig = new Config();
						childConfig.setKey(childCd.getKey());
						config.addChild(childConfig);
					}
				}				
			}
		}
		// multi-instance global configs whose id contains "!" get no children added
		else
		{			
			// Requires a non-null id on the config.
			if(cd.isMultiInstanceGlobal() && config.getId().contains("!"))
				return;
			
			// Example: description children a and b, b optional with default "x", import has only
			// a; b is added with value "x". A required b would be added with no value.
			for (ConfigDescription childCd : cd.getChildren())
			{
				if (config.getChild(childCd.getKey()) == null)
				{
					Config childConfig = new Config();
					childConfig.setKey(childCd.getKey());
					
					if(!childCd.isRequired())
					{
						childConfig.setValue(childCd.getDefaultValue());
					}
					
					config.addChild(childConfig);
				}
			}
		}
		
	}

	/**
	 * Returns true when the node was recognised and the reader has been moved back up out of it;
	 * false leaves the reader inside the node for the caller. Names match case-insensitively
	 * except "attribute".
	 */
	static boolean unmarshalProperties(String nodeName, Config config, ConfigDescription cd,
			HierarchicalStreamReader reader, UnmarshallingContext context, boolean isTrimRequired)
	{
		
		if ("readonly".equalsIgnoreCase(nodeName))
		{
			config.setReadOnly((Boolean)context.convertAnother(config, Boolean.class));
			reader.moveUp();
			return true;
		}

		if ("userdefined".equalsIgnoreCase(nodeName))
		{
			config.setUserDefined((Boolean)context.convertAnother(config, Boolean.class));
			reader.moveUp();
			return true;
		}
		if ("attribute".equals(nodeName))
		{
			String attributeName = reader.getAttribute("key");

			// Expects a first child named value; any other child leaves the attribute stored with
			// a null value. The two moveUps leave the inner node and then the attribute node.
			reader.moveDown();

			Serializable value = null;

			if (reader.getNodeName().equals("value"))
			{
				String valueType = reader.getAttribute("type");
				if (valueType != null)
				{
					Class type = null;
					try
					{
						type = Class.forName(valueType);
					}
					catch (ClassNotFoundException e)
					{
						Log.error("ConfigConverter", "unmarshalProperties", "Error while trying to determine the class type" + e);
					}
					value = (Serializable) context.convertAnother(reader.getValue(), type);
				}
			}

			reader.moveUp();
			config.addAttribute(attributeName, value);
			reader.moveUp();
			return true;
		}

		if ("global".equalsIgnoreCase(nodeName))
		{
			config.setGlobal((Boolean)context.convertAnother(config, Boolean.class));
			reader.moveUp();
			return true;
		}

		if ("value".equalsIgnoreCase(nodeName))
		{
			// The value is converted, trimmed, passed through handlers on a copy and handed to
			// validateConfigValue, which sets it. Any failure is recorded in the validation map,
			// the config value stays unset, and the node is still consumed.
			Object value = null;
			
			try
			{
				if(cd.isTableConfigDescription())
				{
					value = context.convertAnother(config, cd.getType(), new ConfigTableConverter(cd, config));					
				}
				else
				{
					// A type attribute overrides the description's type; an unknown class name
					// throws and is caught by the general handler below.
					Class<?> valueClass = getValueType(cd, reader);
					
					if (valueClass.equals(Config.class))
					{
						value = context.convertAnother(config, Config.class, new NestedConfigConverter());
					}
					else 
					{
						value = context.convertAnother(config, valueClass);
					}
				}
				
				// trim String config values
				if (isTrimRequired && value != null && value instanceof String)
				{
					value = ((String) value).trim();
				}
				
				// Handlers get a copy so the target config is not changed by them; only the
				// resulting value is kept.
				Config copy = config.copy();
				copy.setValue(value);
				
				// once the Config Value, is identified, lets use this value, to call handlers, 
				// so that the replacements can be done based on application of handlers. 
				// This value is used temporarily to augment and the Config value will still be set
				// at config node 
				Config convertedConfig = getConvertedConfig(cd, copy);
				if (convertedConfig != null)
				{
					value = convertedConfig.getValue();
				}
				
				validateConfigValue(cd, config, value);
			}
			catch (ConversionException e) 
			{
				Log.error("ConfigConverter", "unmarshalProperties" , e.getMessage());
				// Reported against the description's type rather than the converter's message.
				ConfigImportExportUtility.addToValidationMap(ConfigHelper.getUniqueConfigKey(config, null), 
						ConfigHelper.getConfigDisplayKey(config, cd, null), "type " + cd.getType() +" is expected");
			}
			catch (Exception e) 
			{
				Log.error("ConfigConverter", "unmarshalProperties" , e.getMessage());
				ConfigImportExportUtility.addToValidationMap(ConfigHelper.getUniqueConfigKey(config, null), 
						ConfigHelper.getConfigDisplayKey(config, cd, null), e.getMessage());
			}
			
			reader.moveUp();
			return true;
		}

		if ("permissions".equalsIgnoreCase(nodeName))
		{
			config.setPermissions((Permissions)context.convertAnother(config, Permissions.class));
			reader.moveUp();
			return true;
		}

		return false;
	}

	/**
	 * Default entry point: string values are trimmed.
	 */
	static boolean unmarshalProperties(String nodeName, Config config, ConfigDescription cd,
			HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return unmarshalProperties(nodeName, config, cd, reader, context, true);		
	}

	/**
	 * Chains the handlers: the first gets the original config and each later one gets the previous
	 * result, so A then B gives B(A(config)). A handler returning null makes the next one start
	 * from the original again. An empty list yields null, and any exception discards partial
	 * results and returns null, which callers treat as no conversion.
	 */
	private static Config getConvertedConfig(ConfigDescription cd, Config config)
	{
		Config convertedConfig = null;

		try
		{
			List<IConfigImportHandler> handlerList = ConfigDescriptorUtil.getConfigDesriptionImportHandlerList(cd);
			if (handlerList == null)
			{
				return null;
			}

			Iterator<IConfigImportHandler> handlerIterator = handlerList.iterator();
			while (handlerIterator.hasNext())
			{
				if (convertedConfig == null)
				{
					convertedConfig = handlerIterator.next().handleImport(cd, config);
				}
				else
				{
					convertedConfig = handlerIterator.next().handleImport(cd, convertedConfig);
				}
			}
		}
		catch (Exception e)
		{
			Log.error(ConfigConverter.class.getName(), "unmarshalProperties", "Failed converting the config : " + e.getMessage());
			convertedConfig = null;
		}

		return convertedConfig;
	}

	/**
	 * Uses the description's type unless the node names a class; Class.forName failures propagate
	 * to the caller.
	 */
	private static Class<?> getValueType(ConfigDescription cd, HierarchicalStreamReader reader) throws Exception
	{
		Class<?> type = cd.getType();

		String valueType = reader.getAttribute("type");
		if (valueType != null)
		{
			type = Class.forName(valueType);
		}

		return type;
	}
	
	
	/**
	 * Checks the value against the possible or provided values of the config
	 * description and sets it, or a default, on the config.
	 * 
	 * @param cd
	 * @param config
	 * @param value
	 * @throws Exception if the value is not one of the expected values
	 */
	static void validateConfigValue(ConfigDescription cd, Config config, Object value) throws Exception
	{
		// Checks run in order: empty string rule, possible values, value provider, empty list
		// fallback, plain assignment. Each path sets the value or throws.
		if (cd == null)
		{
			return;
		}
		
		if (cd.getType() != null)
		{
			if (cd.getType() == String.class)
			{				
				// Example: value "", no possible values and a provider that returns an empty list;
				// the config value becomes null instead of "".
				if ("".equals(value) && ArrayUtils.isEmpty(cd.getPossibleValues()) && 
						cd.getValueProvider() != null && cd.getValueProvider().getValue().isEmpty())
				{
					config.setValue(null);
					return;
				}
			}
		}
		
		String[] possibleValuesArray = cd.getPossibleValues();
		
		if (StringUtils.notNullOrEmpty(possibleValuesArray))
		{
			List<String> possibleValues = Arrays.asList(possibleValuesArray);
			
			if (!possibleValues.isEmpty())
			{					
				// A missing value takes the alphabetically first possible value, e.g. {"b","a"}
				// gives "a".
				if (value == null)
				{
					Collections.sort(possibleValues);
					config.setValue(possibleValues.get(0));
					return;
				}
				
				// When values are not editable, anything outside the list throws, and the caller
				// records the message in the validation map.
				if(!cd.isEditableValues() && !possibleValues.contains(value))							
				{
					String message = config.getKey() + ", invalid value retrieved : " 
							+ value + ", expected values : " + possibleValues;
					
					Log.error("ConfigConverter", "getChildConfig", message);
					throw new Exception(message);
				}
					
				config.setValue(value);
				return;
			}
		}
		
		ValueProvider valueProvider = cd.getValueProvider();
		
		if (valueProvider != null)
		{
			List<?> providedValues = valueProvider.getValue();
			if (!providedValues.isEmpty())
			{				
				if (value == null)
				{					
					// A missing value takes the first provided value in provider order, without
					// sorting.
					config.setValue(providedValues.get(0));
					return;					
				}
				
				if(!cd.isEditableValues())	
				{					
					if(value instanceof List)
					{
						List actualValues = (List) value;
						// Every list element must be a provided value. Example: value [a, z]
						// against provided [a, b] leaves [z] and throws.
						Collection errorValues = CollectionUtils.subtract(actualValues, providedValues);
						
						if(!errorValues.isEmpty())
						{
							String message = config.getKey() + ", Invalid values retrieved : " 
									+ errorValues + ", expected values : " + providedValues;
							throw new Exception(message);
						}
					}
					
					if(!(value instanceof List) && !providedValues.contains(value))
					{
						// An empty string falls back to the description default if it is allowed,
						// else to the first provided value, sorted first for String types; any
						// other unlisted value throws.
						if(value instanceof String && StringUtils.nullOrEmpty((String) value))
						{
							Object defaultValue = cd.getDefaultValue();
							if(defaultValue != null && providedValues.contains(defaultValue))
							{
								config.setValue(defaultValue);
							}
							else
							{
								// empty value: String types take the first value in sorted order
								providedValues.get(0);
								if(cd.getType().equals(String.class))
								{
									List<String> providedStringValues = (List<String>) providedValues;
									Collections.sort(providedStringValues);
									config.setValue(providedStringValues.get(0));
								}
								else
								{
									config.setValue(providedValues.get(0));
								}								
							}
							
							return;
						}
						
						String message = config.getKey() + ", invalid value retrieved : " 
								+ value + ", expected values : " + providedValues;
							
							throw new Exception(message);						
					}					
				}
				
				config.setValue(value);
				return;
			}
		}
		
		
		// if we have edge case, where the config value is null and type with 
		// specified config description Type parameterized type is a List, then we 
		// will set List as config value instead of null
		if(List.class.equals(cd.getType()) && value == null)
		{
			// A List-typed config with no value gets an empty list instead of null.
			config.setValue(new LinkedList());
			return;
		}
		
		// With no constraints the converted value is stored as is, including null.
		config.setValue(value);				
	
	}
}
