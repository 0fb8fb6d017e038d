/*
 * Chain filter that keeps a chain when the message's service pattern matches the Pattern
 * configured in the parent class, and skips the chain otherwise.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import com.hp.sw.bto.ast.generichandlers.MessageContext;

import java.util.regex.Pattern;

public class ServicePatternHandlerChainFilter extends PatternHandlerChainFilter {

    private static final String MATCH_ALL_PATTERN = ".*";

    public ServicePatternHandlerChainFilter(Pattern servicePattern) {
        super(servicePattern);
    }

    public boolean filter(MessageContext messagecontext) {
        String servicePattern = messagecontext.getServicePattern();

        if (servicePattern == null) {
            logger
                    .warn("Service pattern is null. In general this should never happen.");
            // A null runtime value is replaced by ".*" and then checked against the configured
            // Pattern like any other string.
            servicePattern = MATCH_ALL_PATTERN;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Service pattern: " + servicePattern);
        }

        // With no configured Pattern, the chain is never filtered out.
        if (this.servicePattern == null) {
            return false;
        }

        if (matches(this.servicePattern, servicePattern)) {
            return false;
        }

        return true;
    }

}
