/*
 * Reports users unassigned from ConfigPaths, one user string mapping to many paths. ConfigNotifier
 * hands it to listeners through configUnassigned.
 */
package com.aldavio.configuration.event;

import com.aldavio.configuration.ConfigPath;
import com.aldavio.library.util.OneToManyMap;

public class UnassignConfigEvent extends ConfigEvent {

    private static final long serialVersionUID = 1L;
    
    private OneToManyMap<String,ConfigPath> userToConfigPathMap;
    
    public UnassignConfigEvent(String sourceId, OneToManyMap<String,ConfigPath> userToConfigPathMap) {
        
        // An empty path means that, besides global listeners, only listeners registered under the
        // empty path receive it.
        this(sourceId,userToConfigPathMap,"");
    }
    
    
    public UnassignConfigEvent(String sourceId, OneToManyMap<String,ConfigPath> userToConfigPathMap,String path) {
        
        super(sourceId,path);
        
        this.userToConfigPathMap =userToConfigPathMap;
    }

    public OneToManyMap<String,ConfigPath> getUserToConfigPathMap() {
            
        return userToConfigPathMap;    
    }
}
