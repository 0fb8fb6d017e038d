package com.hp.sw.bto.ast.generichandlers;

/**
 * This exception indicates a runtime error during generic handlers invocation.
 * This exception is thrown from generic handlers invoker root framework classes
 * (or from filters - implementations of HandlerChainFilter interface). It MUST
 * not be thrown from specific generip handlers implementations.
 */
public class GenericHandlerInvocationException extends
        GenericHandlerRuntimeException {

    /**
     * Changing this value breaks deserialization of instances serialized under the current value.
     */
    private static final long serialVersionUID = 6042984045742760884L;

    public GenericHandlerInvocationException() {
        super();
    }

    /**
     * GenericHandlersInvoker throws this when a requested chain id has no registered chain.
     */
    public GenericHandlerInvocationException(String message) {
        super(message);
    }

    public GenericHandlerInvocationException(Throwable cause) {
        super(cause);
    }

    public GenericHandlerInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

}
