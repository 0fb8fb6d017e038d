/*
 * Unchecked exception for configuration failures, thrown when loading, parsing or marshalling a
 * configuration fails; its four constructors only pass message and cause up to
 * GenericHandlerRuntimeException.
 */
package com.hp.sw.bto.ast.generichandlers;

public class GenericHandlerConfigurationException extends
        GenericHandlerRuntimeException {

    private static final long serialVersionUID = -3242053280755841955L;

    public GenericHandlerConfigurationException() {
        super();
    }

    public GenericHandlerConfigurationException(String message) {
        super(message);
    }

    public GenericHandlerConfigurationException(Throwable cause) {
        super(cause);
    }

    public GenericHandlerConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

}
