/*
 * Chain filter that keeps a chain only for messages whose engine type equals the configured one; a
 * configured ALL keeps every chain.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EngineTypeHandlerChainFilter implements HandlerChainFilter {

	private EngineType confEngineType;
	private final Log logger = LogFactory.getLog(getClass());

	public EngineTypeHandlerChainFilter(EngineType confEngineType) {
		this.confEngineType = confEngineType;
	}
	
	@Override
	public boolean filter(MessageContext msgContext) {
		// ALL returns before the context is read, so the engine type is never queried.
		if(confEngineType == EngineType.ALL) {
			return false;
		}
		EngineType engineType = msgContext.getEngineType();
		if(logger.isDebugEnabled()) {
			logger.debug("Configured engine type: "+confEngineType+"; Runtime engine type: "+engineType);
		}
		// Example: configured SOAP with runtime REST gives true, so the chain is skipped.
		return confEngineType != engineType;
	}

}
