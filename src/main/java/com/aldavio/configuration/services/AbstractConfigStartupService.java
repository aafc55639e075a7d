/*
 * Base for startup services: stop does nothing, and preConfigStartup always lets startup continue.
 */
package com.aldavio.configuration.services;

public abstract class AbstractConfigStartupService implements
		IConfigStartupService {

	public void stop() {
		// Default implementation
	}

	public boolean preConfigStartup() {
		return true;
	}

}
