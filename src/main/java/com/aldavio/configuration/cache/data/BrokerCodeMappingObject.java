/*
 * Serializable holder for two strings, mappedValue and altTagValue, each read and written through
 * a plain getter and setter pair; the no-argument constructor leaves both null.
 */
package com.aldavio.configuration.cache.data;

import java.io.Serializable;

public class BrokerCodeMappingObject implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private String mappedValue;
  private String altTagValue;
  
  public BrokerCodeMappingObject()
  {
  }
  
  
  public String getMappedValue()
  {
    return mappedValue;
  }

  
  public void setMappedValue(String mappedValue)
  {
    this.mappedValue = mappedValue;
  }

  
  public String getAltTagValue()
  {
    return altTagValue;
  }

  
  public void setAltTagValue(String altTagValue)
  {
    this.altTagValue = altTagValue;
  }


  

}
