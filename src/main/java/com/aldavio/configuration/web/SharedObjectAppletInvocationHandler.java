/*
 * Preset handler that sends calls under the name SharedObjectCollection to the shared object
 * collection servlet URL, reusing all call routing from AppletInvocationHandler.
 */
package com.aldavio.configuration.web;

public class SharedObjectAppletInvocationHandler extends AppletInvocationHandler {


  public static final String SHARED_OBJECT_COLLECTION_NAME = "SharedObjectCollection";

  public SharedObjectAppletInvocationHandler() {
    super(SHARED_OBJECT_COLLECTION_NAME, ConfigAppletProcessUtil.getSharedObjectCollectionServletUrl());
  }
}
