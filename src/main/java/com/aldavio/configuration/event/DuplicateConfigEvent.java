/*
 * Records a config and the config duplicated from it. The event path is the source config's key,
 * so fromConfig must not be null.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.Config;

/**
 * Defines the DuplicateConfigEvent which indicates a Config has been
 * duplicated.
 *
 */
public class DuplicateConfigEvent extends ConfigEvent {
	
	private static final long serialVersionUID = 1L;

	private Config fromConfig;
	
	private Config toConfig;
	
	public DuplicateConfigEvent(String sourceId,Config fromConfig,Config toConfig) {
		
		super(sourceId,fromConfig.getKey());
		
		this.fromConfig = fromConfig;
		
		this.toConfig = toConfig;
	}

	public Config getFromConfig() {
		return fromConfig;
	}
	
	public Config getToConfig() {
		return toConfig;
	}
}
