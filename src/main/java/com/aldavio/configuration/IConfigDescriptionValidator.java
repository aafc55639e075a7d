package com.aldavio.configuration;

import com.aldavio.configuration.exception.ValidationException;

import java.io.Serializable;

/**
 * This interface is used for validating any configdescription for any custom
 * validations.
 * 
 * 
 */
public interface IConfigDescriptionValidator extends Serializable {

    /**
     * This method validates the input config description.
     * 
     * @param configDescription
     *            - config description to be validated.
     * @throws ValidationException
     *             in case the config description violates the constraints imposed by
     *             the application.
     */
    abstract public void validate(ConfigDescription configDescription) throws ValidationException;

}
