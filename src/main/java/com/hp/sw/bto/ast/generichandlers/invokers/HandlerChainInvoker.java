/*
 * One handler chain: a fixed direction, a list of filters and a HandlerInvoker holding the
 * handlers. runGenericHandlers first rejects messages of the other direction, then asks each
 * filter in turn, and only when none objects runs all handlers. Its boolean tells the caller
 * whether the handlers ran, which GenericHandlersInvoker uses for firstHandlerOnly.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import com.hp.sw.bto.ast.generichandlers.MessageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * For every Direction (inbound/outbound), there can be one or more handler chains that can be run. Every HandlerChain has a list filters that are responsible for
 * determining if this chain should be skipped or not.
 * 
 * @see Direction
 * 
 * 
 */
public class HandlerChainInvoker {

    private static final Log logger = LogFactory.getLog(HandlerChainInvoker.class);

    private final Direction direction;
    private final HandlerInvoker handlerInvoker;
    /**
     * Filters are added after construction and asked in insertion order.
     */
    private final List<HandlerChainFilter> filters = new ArrayList<HandlerChainFilter>();

    public HandlerChainInvoker(Direction direction, HandlerInvoker handlerInvoker) {
        this.direction = direction;
        this.handlerInvoker = handlerInvoker;
    }

    public void addFilter(HandlerChainFilter handlerChainFilter) {
        this.filters.add(handlerChainFilter);
    }

    /**
     * Returns true even when the HandlerInvoker holds no handlers, because the result only says
     * that the chain was not skipped; handler exceptions propagate and no result is returned.
     */
    public boolean runGenericHandlers(MessageContext msgContext) throws Exception {
        boolean debug = logger.isDebugEnabled();
        if (direction != msgContext.getDirection()) {
            if (debug)
                logger.debug("Handler chain is skipped. Since direction is " + msgContext.getDirection().name());
            return false;
        }
        
        for (HandlerChainFilter filter : filters) {
            // The first filter that returns true ends the loop, and later filters are not asked.
            if (filter.filter(msgContext)) {
                if (debug)
                    logger.debug("Handler chain is skipped. Filter=" + filter.toString());
                return false;
            }
        }
        this.handlerInvoker.runGenericHandler(msgContext);
        return true;
    }
    
    

    /**
     * @return the direction
     */
    public Direction getDirection() {
        return this.direction;
    }



    /**
     * Output shape: the direction, then each filter's toString, then the handler class names, each
     * followed by "; ", for example "inbound; F1; a.B; ".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.direction.toString());
        sb.append("; ");
        for (HandlerChainFilter filter : filters) {
            sb.append(filter.toString());
            sb.append("; ");
        }
        sb.append(this.handlerInvoker.toString());
        return sb.toString();
    }
}
