/*
 * Serves every wire call from the one shared object collection returned by
 * SharedObjectCollectionSource, and restricts the invoked methods to ISharedObjectCollection.
 */
package com.aldavio.configuration.web;

import com.aldavio.utils.ISharedObjectCollection;
import com.aldavio.utils.SharedObjectCollectionSource;

public class LoadSharedObjectCollectionServlet extends AppletServletCommServlet {

  private static final long serialVersionUID = 1L;

  /**
   * @see com.aldavio.configuration.web.AppletServletCommServlet#getRemoteObject(java.lang.String)
   */
  @Override
  public Object getRemoteObject( String name ) {
    // The requested name is ignored; every name resolves to the same collection.
    return SharedObjectCollectionSource.getSharedObjectCollection();
  }

  @Override
  protected Class<?> getRemoteInterface() {
    return ISharedObjectCollection.class;
  }
}
