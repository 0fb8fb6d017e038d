package com.hp.sw.bto.ast.generichandlers;

/**
 * An exception from invoke propagates out of HandlerInvoker, and the remaining handlers in that
 * chain do not run.
 */
public interface GenericHandler {

    /**
     * invokes the generic Handler
     */
    public void invoke(MessageContext messagecontext) throws Exception;

    /**
     * configures the handler to run in accordance to specific configuration.
     * The method should check for the proper objecttype it want to receive to configure.
     */
    public void configure(Object configuration);

}
