package com.hp.sw.bto.ast.generichandlers.invokers;

import com.hp.sw.bto.ast.generichandlers.MessageContext;

/**
 * Filter that is applied once per chain. if one of these filters return true, the chain will not be invoked.
 * 
 */
public interface HandlerChainFilter {

    /**
     * Determines if a chain should be filtered out.
     * @return true if the handler chain should be filtered out.
     */
    public boolean filter(MessageContext msgContext);

}
