package com.aldavio.configuration.event;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ui.tree.ConfigTreeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Listens for config creates and deletes in Administration->Admin Roles then navigates to the Roles node in the tree
 * so that the admin role properties will be seen straight away.
 * 
 *
 */
public class GenericConfigListener extends ConfigListenerAdapter {

	private static final long serialVersionUID = 1L;

	private static GenericConfigListener instance;
	
	AdminRolesCache adminRolescache = new AdminRolesCache();
	
	private GenericConfigListener(){
		//so we know if its an edit or is a new admin role added
		Set<Config> exsitingAdminRoles = new HashSet();
    	try{
    		exsitingAdminRoles = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Administration/Admin Roles");
    	}catch(Exception ex){
    		Log.error(this.getClass().getName(), "GenericConfigListener", "Unable to get admin role configs");
    	}
    	for(Config config: exsitingAdminRoles){
    		adminRolescache.addToCache(config.getId());
    	}
	}
	
	/*
	 * Used to determine if the admin role saved is a new instance,
	 * to then navigate to the Roles node to edit the role properties.
	 */
	public class AdminRolesCache {

		List<String> cache = new ArrayList<String>();

		public void addToCache(String newRole) {
			cache.add(newRole);
		}

		public List<String> getCache() {
			return cache;
		}

		public void removeFromCache(String instanceName) {
			cache.remove(instanceName);
		}
		
		public void clear(){
			cache.clear();
		}
	}

	
	public static GenericConfigListener getInstance(){
		if(instance == null){
			instance = new GenericConfigListener();
		}
		return instance;
	}
	
	public void register(){
	    try {
			ConfigManagerFactory.getInstance().getConfigManager().addConfigListener(this);
		} catch (Exception e) {
			Log.error("GenericConfigListener", "register", e);
		}
	}
	
	public void unRegister(){
		try {
			ConfigManagerFactory.getInstance().getConfigManager().removeConfigListener(this);
		} catch (Exception e) {
			Log.error("GenericConfigListener", "unRegister", e);
		}
	}
	
	public void configSaved(final SaveConfigEvent saveEvent) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	handleConfigSaved(saveEvent);
            }
        });
	}
	
	public void configDeleted(final DeleteConfigEvent deleteEvent) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				handleConfigDeleted(deleteEvent);
			}
		});
	}
	
	protected void handleConfigSaved(SaveConfigEvent saveEvent) {
        
        for(Config config : saveEvent.getConfigs()) {
            //on admin role add - but only if the admin role does not already exist!
            if("/Administration/Admin Roles".equals(config.getKey())){
            	String savedAdminRole = config.getId();
            	List<String> adminRoles = adminRolescache.getCache();
            	if(adminRoles.isEmpty() || !adminRoles.contains(savedAdminRole)){
            		adminRolescache.addToCache(savedAdminRole);
            		//select the roles node - to edit the role immediately for access
            		ConfigTreeUtils.navigateToConfigDescriptionNode("/Roles");
            	}
           }
       }
    }
	
	protected void handleConfigDeleted(DeleteConfigEvent deleteEvent) {

        Set<ConfigPath> deletedConfigPaths = deleteEvent.getConfigPaths();
        if(deletedConfigPaths!=null && !deletedConfigPaths.isEmpty()){
        	for(ConfigPath path : deletedConfigPaths){
        		adminRolescache.removeFromCache(path.getInstanceName());
        		//current deleted path is in administration->Admin Roles
        		if("/Administration/Admin Roles".equals(path.getConfigDescriptionPath())){
        			//select the roles node
        			ConfigTreeUtils.navigateToConfigDescriptionNode("/Roles");
        		}
        	}
        }
    }
	
}
