package com.aldavio.configuration.web;

import java.rmi.Remote;

public interface ServerProxy extends Remote {
  /**
   * Returns the name of the Authenticated user
   * 
   * @return
   */
  public String getSessionUser();
}
