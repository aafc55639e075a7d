/*
 * Base for the config event types. It records a source id, a path that ConfigNotifier matches
 * exactly against path-registered listeners, and a localEvent flag.
 */
package com.aldavio.configuration.event;

import java.util.EventObject;

public class ConfigEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    
    private String sourceId;

    private String path;
    
    private boolean localEvent;
    
    public ConfigEvent(String sourceId) {
        
        this(sourceId,"");
    }
    
    public ConfigEvent(String sourceId,String path) {
        this(sourceId,path,false);
    }
    
    public ConfigEvent(String sourceId,String path,boolean localEvent) {
        // EventObject rejects a null source and does not serialize it, so sourceId is kept in its
        // own field to survive transport as a JMS object message.
        super(sourceId);
        this.sourceId = sourceId;
        this.path = path;
        this.localEvent =localEvent;
    }

    public String getSourceId() {
        return sourceId;
    }
    
    public boolean isLocalEvent() {
        return localEvent;
    }

    public String getPath() {
        return path;
    }
    
    public void setLocalEvent(boolean localEvent) {
        this.localEvent = localEvent;
    }
}
