/*
 * Base for factories whose subclasses supply the server configuration manager lookup.
 */
package com.aldavio.configuration;

public abstract class AbstractConfigManagerFactory implements IConfigManagerFactory {

	public abstract IConfigManager lookupServerConfigManager() throws Exception;

}
