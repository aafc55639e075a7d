package com.aldavio.configuration.services;

/**
 * Lifecycle contract for services run during config startup: the pre-check, then start, then stop.
 */
public interface IConfigStartupService {

	/**
	 * Hook that tells the config startup process whether to continue
	 * with the startup or not.
	 * 
	 * Defaults to true in AbstractConfigStartupService.
	 */
	public boolean preConfigStartup();
	
	/**
	 * Called during config startup.
	 */
	public void start();

	/**
	 * Called after config shutdown has been started.
	 */
	public void stop();
	
}
