package com.aldavio.configuration;

import java.io.Serializable;

/**
 * Serializable, so implementations must keep only serializable state or mark fields transient.
 */
public interface IPropertyValidator extends Serializable {
     /**
     * Validates the property values of the given config.
     *
     * @param config the config to validate
     * @return NULL, an empty string or <code>"OK"</code> if the value is valid, otherwise an
     * error, warning or information message.
     */
    String validate(Config config);

}
