package com.aldavio.configuration;

import com.aldavio.configuration.event.ConfigEvent;

/**
 * The <tt>IConfigDescriptionUpdater</tt> interface provides functionality to
 * update the configdescription when ever the affected config description value
 * is updated.
 * 
 */
public interface IConfigDescriptionUpdater {

    /**
     * This method returns the path of affected configdescription which requires
     * to be updated if the value of the reference configdescription is updated
     * or added
     * 
     * @return - config path
     */
    abstract public String getConfigDescriptionToUpdate();

    /**
     * This method returns the path of configdescription which shall be used as
     * reference for updating configdescription in addtion this will also updated
     * at startup time
     * 
     * @return - config path
     */
    abstract public String getReferenceConfigDescription();

    /**
     * This method updates the configdescription when ever the configdescription
     * is updated or added. Configdescription updation here means changing the
     * definition of configdescription and not modifying the config values
     * 
     * @param updateEvent
     *            -
     */
    abstract public void updateConfigDescriptionOnEvent(ConfigEvent updateEvent);

    /**
     * This method updates the configdescription during Buysell startup. Updation
     * of configdescription here means any change into the definition of
     * configdescription.
     * 
     * @param config
     *            - reference config
     * 
     *            The user may want to take auto decision to modify configdescription
     *            at the startup of buysell if either it is not present of value
     *            found for certain property in reference config description is not
     *            expected by the buysell version
     */
    abstract public void updateConfigDescriptionOnStartup(Config config);

}
