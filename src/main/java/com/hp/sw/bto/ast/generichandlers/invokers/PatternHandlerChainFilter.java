/*
 * Keeps one compiled regular expression for the filters that judge a message by a string value. It
 * tests a value as a whole-string match, so a match found only inside the value does not count.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the filters that compare a value of the message with a configured regular expression.
 */
public abstract class PatternHandlerChainFilter implements HandlerChainFilter {

    protected final Log logger = LogFactory.getLog(getClass());

    protected final Pattern servicePattern;

    public PatternHandlerChainFilter(Pattern servicePattern) {
        this.servicePattern = servicePattern;
    }

    /**
     * @return true when the whole value matches the pattern
     */
    protected boolean matches(Pattern pattern, String value) {
        // Matcher.matches anchors both ends, so /shop/.* accepts /shop/cart but rejects
        // /app/shop/cart.
        return pattern.matcher(value).matches();
    }

}
