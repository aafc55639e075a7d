/*
 * RMI remote interface: login prepares a server-side manager for database credentials, then
 * execute runs a described call for a user.
 */
package com.aldavio.configuration.webstart;

import com.indigo.utils.WireMethod;

import java.rmi.Remote;

public interface ConfigService extends Remote {
  public void login(String dbURL, String dbUser, String dbPassword) throws Exception;

  public Object execute(String userName, WireMethod method) throws Throwable;
}
