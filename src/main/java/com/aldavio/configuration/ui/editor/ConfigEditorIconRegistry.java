package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.data.ConfigConstants;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ConfigEditorIconRegistry implements IConfigIconRegistry{

    /**
     * Created on the first getInstance() call. The maps are static and are filled from
     * EditorProperties by the constructor.
     */
    private static ConfigEditorIconRegistry editorIconRegistry;
    
    private static Map<String,Icon> editorIconMap;
    
    private static Map<String,Boolean> editorDisplayValueMap;

    /**
     * initialize icons for editor here
     */
    private ConfigEditorIconRegistry(){
        editorIconMap=new HashMap<String, Icon>();
        editorDisplayValueMap=new HashMap<String, Boolean>();
        for(ConfigConstants.EditorProperties ep:ConfigConstants.EditorProperties.values()){
            // Editor classes whose image path is null or fails to load get a null icon, and
            // addIconToEditorComponent then leaves their component unchanged.
            editorIconMap.put(ep.getEditorClass(),getImageIcon(ep.getImagePath()));
            editorDisplayValueMap.put(ep.getEditorClass(), ep.isDisplayVlue());
        }
    }
    
    public static ConfigEditorIconRegistry getInstance(){
        if(editorIconRegistry==null){
            editorIconRegistry=new ConfigEditorIconRegistry();
        }
        return editorIconRegistry;
    }
    
    /**
     * This method will return icon for given editor class
     */
    public Icon getIcon(String editorClass){
        return editorIconMap.get(editorClass);
    }

    /**
     * This method will indicate whether user has to display value or not along with custom editor
     * @return boolean value
     */
	public boolean isValueDisplay(String editorClass) {
		// Editor classes never registered default to showing the value.
		if(editorDisplayValueMap.containsKey(editorClass)){
			return editorDisplayValueMap.get(editorClass).booleanValue();
		}
		//must try to display value with any editor. 
		// If some editor shouldn't display value then by setting to false for its editor class
		return true;
	}
    
    /**
     * This method will add the icon using its editor class
     */
    public void setIcon(String editorClass,String iconPath){
        // A null or unloadable path stores null, which replaces any icon already registered for
        // the class.
        editorIconMap.put(editorClass,getImageIcon(iconPath));
    }

    /**
     * This method will add the icon using editor properties
     */
    public void setIcon(ConfigConstants.EditorProperties editorProperties){
        editorIconMap.put(editorProperties.getEditorClass(),getImageIcon(editorProperties.getImagePath()));
    }

    /**
     * This method will return ImageIcon for given icon path
     */
    private ImageIcon getImageIcon(String iconPath){
        ImageIcon icon=null;
        if(iconPath!=null) {
            try {
                // Load failures are logged and give null, so a missing icon never stops an editor
                // from being built.
                icon=IconsFactory.getImageIcon(ConfigEditorIconRegistry.class,iconPath);
            }
            catch (Exception e) {
                Log.error(ConfigEditorIconRegistry.class.getSimpleName(),"getImageIcon",e.getMessage());
            }
        }
        return icon;
    }
    
    public void setDisplayValue(String editorClass,Boolean displayValue){
    	 editorDisplayValueMap.put(editorClass,displayValue);
    }
}
