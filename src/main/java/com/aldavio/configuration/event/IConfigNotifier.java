/*
 * Lets callers register or remove config listeners, either globally or for one exact path, and
 * publish config events. Each operation may throw on subscription or publish failure.
 */
package com.aldavio.configuration.event;

public interface IConfigNotifier {

    public void addConfigListener(ConfigListener configListener) throws Exception;
    
    public void removeConfigListener(ConfigListener configListener) throws Exception;
    
    public void addConfigListener(String configPath,ConfigListener configListener) throws Exception;
    
    public void removeConfigListener(String configPath,ConfigListener configListener) throws Exception;
    
    public void publishEvent(ConfigEvent configEvent) throws Exception;

}
