/*
 * Converts a Config tree to and from XML through XStream. marshal writes a config element with key
 * and id attributes, lets ConfigConverter.marshalProperties write the properties, then writes each
 * child wrapped as a child element holding a config element. Grandchildren and deeper levels are
 * handed back to the XStream context with a new instance of this converter, which enters marshal
 * again. unmarshal reads the same shape: it steps into the first element, builds a Config from a
 * config element, offers each non-config element to ConfigConverter.unmarshalProperties, and reads
 * child elements through the context.
 */
package com.aldavio.configuration.util.importexport;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * Converter implementation for Config class.
 */
public class NestedConfigConverter implements Converter {


  @Override
  public boolean canConvert(Class type) {
    // Uses equals rather than isAssignableFrom, so only the exact Config class matches and
    // subclasses do not.
    return type.equals(Config.class);
  }


  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Config config = (Config) source;

    writer.startNode("config");

    if (config.getKey() != null) {
      writer.addAttribute("key", config.getKey());
    }
    if (config.getId() != null) {
      writer.addAttribute("id", config.getId());
    }

    // A fresh Config is passed to marshalProperties as a baseline next to the source; at the top
    // level it has no key, whereas addChildren copies the child's key into its baseline.
    Config defaultConfig = new Config();

    ConfigDescription cd = new ConfigDescription();
    // add all the properties
    ConfigConverter.marshalProperties(config, cd, defaultConfig, writer, context);

    // Children are written after the properties and before the config element is closed, so they
    // nest inside it.
    addChildren(config, writer, context);

    writer.endNode();// end of config node
  }


  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    Config config = null;
    String nodeName = null;

    // With no element to read, null is returned and the reader is never moved.
    if (!reader.hasMoreChildren()) {
      return config;
    }

    // move to the first child.
    reader.moveDown();
    // read the node name
    nodeName = reader.getNodeName();

    if ("config".equals(nodeName)) {
      config = new Config();
      // Extract the id from the config node
      String configId = reader.getAttribute("id");
      if (configId != null) {
        config.setId(configId);
      }

      // Extract the key from the config node
      String configKey = reader.getAttribute("key");
      if (configKey != null) {
        config.setKey(configKey);
      }

      while (reader.hasMoreChildren()) {
        reader.moveDown();
        nodeName = reader.getNodeName();

        // a non-config child element may be a property of the config
        if (!nodeName.equalsIgnoreCase("config")) {
          // A true result means the element was taken as a property; the rest of this iteration,
          // including the child check and the moveUp below, is skipped.
          if (ConfigConverter.unmarshalProperties(nodeName, config, new ConfigDescription(), reader, context)) {
            continue;
          }
        }
        if ("child".equals(reader.getNodeName())) {
          Config childConfig = new Config();
          // A new instance of this converter reads the child element by stepping into its inner
          // config element; a result that is not a Config is dropped.
          Object obj = context.convertAnother(childConfig, Config.class, new NestedConfigConverter());
          if (obj instanceof Config) {
            config.addChild((Config) obj);
          }
        }
        reader.moveUp();
      }
    }
    // move back after reading the node
    reader.moveUp();
    return config;
  }


  private void addChildren(Config config, HierarchicalStreamWriter writer, MarshallingContext context) {
    List<Config> childConfigs = config.getChildren();
    // null children are skipped
    for (int i = 0; i < config.getChildCount(); i++) {
      Config childConfig = childConfigs.get(i);
      if (childConfig != null) {
        writer.startNode("child");

        // write config node
        writer.startNode("config");

        if (childConfig.getKey() != null) {
          writer.addAttribute("key", childConfig.getKey());
        }
        if (childConfig.getId() != null) {
          writer.addAttribute("id", childConfig.getId());
        }

        Config defaultConfig = new Config();
        // Unlike the top-level baseline, a child's baseline carries the child's key.
        defaultConfig.setKey(childConfig.getKey());

        List<Config> nestedChildConfigs = childConfig.getChildren();
        ConfigDescription cd = new ConfigDescription();
        // add all the properties
        ConfigConverter.marshalProperties(childConfig, cd, defaultConfig, writer, context);

        for (int j = 0; j < childConfig.getChildCount(); j++) {
          Config nestedChildConfig = nestedChildConfigs.get(j);
          if (nestedChildConfig == null) {
            continue;
          }
          // write child node
          writer.startNode("child");
          // Deeper levels go back through the context into marshal, which writes its own config
          // element inside this child element.
          context.convertAnother(nestedChildConfig, new NestedConfigConverter());
          writer.endNode();// end of child node
        }
        writer.endNode();// end of config node
        writer.endNode();// end of the child node
      }
    }
  }
}
