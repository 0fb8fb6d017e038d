/*
 * Runs a list of generic handlers in insertion order on one message context, optionally logging
 * how long each took. A handler that throws ends the loop, so later handlers do not run, and the
 * exception leaves runGenericHandler unchanged.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import com.hp.sw.bto.ast.generichandlers.Constants;
import com.hp.sw.bto.ast.generichandlers.GenericHandler;
import com.hp.sw.bto.ast.generichandlers.MessageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HandlerInvoker {

	private static final Log logger = LogFactory.getLog(HandlerInvoker.class);

	private final List<GenericHandler> handlerList = new ArrayList<GenericHandler>();

	/**
	 * Read once per instance at construction; the property only has to be set, and its value is
	 * ignored.
	 */
	private final boolean printHandlerInvocationTime = System.getProperty(Constants.PRINT_HANDLER_INVOCATION_TIME) != null;
	
	public void addGenericHandler(GenericHandler genericHandler) {
		this.handlerList.add(genericHandler);
	}

	public void runGenericHandler(MessageContext messagecontext) throws Exception {
		final boolean debug = logger.isDebugEnabled();
		for (GenericHandler handler : this.handlerList) {
			if (debug)
				logger.debug("Invoking " + handler.getClass().getName());
			long time = System.currentTimeMillis();
			handler.invoke(messagecontext);
			long completedTime = System.currentTimeMillis();
			
			if(printHandlerInvocationTime) {
				// Timing is logged at fatal level, independent of the debug flag, and covers only
				// the wall-clock millis around invoke.
				logger.fatal("Invocation of " + handler.getClass().getName() + " took " + (completedTime-time) + " millis");
			}
			
			if (debug)
				logger.debug("Completed invocation of " + handler.getClass().getName());
		}
	}
	
	/**
	 * Each handler class name is followed by "; "; an empty list gives an empty string.
	 */
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    for(GenericHandler handler : this.handlerList) {
	        sb.append(handler.getClass().getName());
	        sb.append("; ");
	    }
        return sb.toString();
    }
}
