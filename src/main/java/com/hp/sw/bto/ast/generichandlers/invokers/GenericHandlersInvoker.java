/*
 * Entry point that picks which handler chains run for a message. Chains are registered either by
 * id in a map or in one of two ordered lists per direction. A call with a chain id runs only that
 * chain, while a call without one walks the list for the message's direction in registration
 * order, with each chain applying its own direction and filter checks. The firstHandlerOnly flag
 * stops that walk after the first chain that actually ran.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import com.hp.sw.bto.ast.generichandlers.GenericHandlerInvocationException;
import com.hp.sw.bto.ast.generichandlers.MessageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Really handles the invocation of the generic handlers.
 *
 * @see HandlerInvoker
 * @see HandlerChainInvoker
 *
 */
public class GenericHandlersInvoker {

    private static final Log logger = LogFactory.getLog(GenericHandlersInvoker.class);
    /**
     * Registration order is run order; nothing here removes entries.
     */
    private final List<HandlerChainInvoker> inboundHandlerChainList = new ArrayList<HandlerChainInvoker>();
    private final List<HandlerChainInvoker> outboundHandlerChainList = new ArrayList<HandlerChainInvoker>();
    private final Map<String, HandlerChainInvoker> handlerChainMap = new HashMap<String, HandlerChainInvoker>();

    public void addHandlerChainInvokerToInbound(HandlerChainInvoker handlerChainInvoker) {
        this.inboundHandlerChainList.add(handlerChainInvoker);
    }

    public void addHandlerChainInvokerToOutbound(HandlerChainInvoker handlerChainInvoker) {
        this.outboundHandlerChainList.add(handlerChainInvoker);
    }

    public void putHandlerChainInvoker(String id, HandlerChainInvoker handlerChainInvoker) {
        // A later registration under an existing id wins, and the earlier invoker is dropped with
        // a warning.
        HandlerChainInvoker handlerChain = this.handlerChainMap.put(id, handlerChainInvoker);
        if(handlerChain != null) {
        	logger.warn("Handler chain invoker with id "+id+" was replaced with a new invoker.");
        }
    }

    public void runGenericHandlers(MessageContext msgContext, String chainId, boolean firstHandlerOnly) throws Exception {
        if(chainId != null) {
        	if(logger.isDebugEnabled()) {
        		logger.debug("Trying to run handler-chain with id: "+chainId);
        	}
        	// An unknown id throws GenericHandlerInvocationException; firstHandlerOnly does not
        	// apply here and the chain's result is ignored, so a chain skipped by its own
        	// direction or filters ends the call silently.
        	HandlerChainInvoker handlerChainInvoker = this.handlerChainMap.get(chainId);
        	if(handlerChainInvoker == null) {
        		throw new GenericHandlerInvocationException("Could not find handler chain with id: "+chainId);
        	}
       		handlerChainInvoker.runGenericHandlers(msgContext); 	
        }
        else {
        	if(logger.isDebugEnabled()) {
        		logger.debug("Handler chain id is not defined. Trying to run all handler-chains.");
        	}
        	Direction direction = msgContext.getDirection();
        	// Any direction other than inbound, including null, selects the outbound list.
        	if(direction == Direction.inbound) {
        		runHanlders(msgContext, this.inboundHandlerChainList, firstHandlerOnly);
        	}
        	else {
        		runHanlders(msgContext, this.outboundHandlerChainList, firstHandlerOnly);
        	}
        }
    }
    
    /**
     * Example with firstHandlerOnly: for chains A, B, C where A is filtered out and B runs, A
     * returns false and B true, so C is never tried; without the flag all three are tried. An
     * exception from a handler stops the walk and propagates.
     */
    private void runHanlders(MessageContext msgContext, List<HandlerChainInvoker> chainList, boolean firstHandlerOnly) throws Exception {
    	for (HandlerChainInvoker handlerChainConfig : chainList) {
            boolean executed = handlerChainConfig.runGenericHandlers(msgContext);
            if(firstHandlerOnly && executed) {
            	break;
            }
        }
    }

}
