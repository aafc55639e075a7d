/*
 * Keyed reference to one property under a config path. The key combines both the path and the
 * property name.
 */
package com.aldavio.configuration.data;

import com.aldavio.configuration.ConfigPath;
import com.aldavio.library.object.AbstractKeyedObject;
import com.aldavio.library.util.Array;

import java.io.Serializable;

public class Link extends AbstractKeyedObject implements Serializable
{
   private static final long serialVersionUID = 1L;

   private ConfigPath configPath;
   private String property;

   /**
    * Leaves both fields null, so toString needs setConfigPath to be called first.
    */
   public Link() {}
   public Link(ConfigPath configPath, String property)
   {
      this.configPath = configPath;
      this.property = property;
   }

   public ConfigPath getConfigPath()
   {
      return this.configPath;
   }
   public void setConfigPath(ConfigPath configPath)
   {
      this.configPath = configPath;
   }
   public String getProperty()
   {
      return this.property;
   }
   public void setProperty(String property)
   {
      this.property = property;
   }

   @Override
   public String toString()
   {
      // Joins the description path and the property with "::"; for example, description path P and
      // property "x" give "P::x".
      return this.configPath.getConfigDescriptionPath() + "::" + this.property;
   }

   public Object getKey()
   {
      return new Array(new Object[]{configPath, property});
   }
}
