package com.hp.sw.bto.ast.generichandlers.conf;

/**
 * Peristant independent representation of an object.
 *
 */
public interface ConfigurationObject {

    /**
     *
     * @return the inner object that represents the configuration
     *
     */
    public Object getConfigurationObject();
}
