/*
 * Checks the filter convention: filter returns true to skip a chain and false to run it. It covers
 * the engine-type filter, including the All value and a null engine type, and the whole-match
 * service pattern filter, including a null service name and a null pattern.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.sw.bto.ast.generichandlers.EngineType;

import java.util.regex.Pattern;

import org.junit.Test;

public class HandlerChainFiltersTest {

    private static TestMessageContext context(EngineType engineType, String service) {
        return new TestMessageContext(Direction.inbound, engineType, service);
    }

    @Test
    public void engineTypeFilterSkipsOtherEnginesAndAllKeepsEvery() {
        // valueOfIgnoreCase accepts lower case, so "soap" gives EngineType.SOAP.
        EngineTypeHandlerChainFilter soapOnly = new EngineTypeHandlerChainFilter(EngineType.valueOfIgnoreCase("soap"));
        assertFalse(soapOnly.filter(context(EngineType.SOAP, "s")));
        assertTrue(soapOnly.filter(context(EngineType.REST, "s")));

        EngineTypeHandlerChainFilter all = new EngineTypeHandlerChainFilter(EngineType.valueOfIgnoreCase("All"));
        // All keeps the chain for every engine type, even for a context whose engine type is null.
        assertFalse(all.filter(context(EngineType.REST, "s")));
        assertFalse(all.filter(context(null, "s")));
    }

    @Test
    public void servicePatternFilterKeepsOnlyWholeMatches() {
        ServicePatternHandlerChainFilter filter = new ServicePatternHandlerChainFilter(Pattern.compile("/shop/.*"));
        assertFalse(filter.filter(context(EngineType.REST, "/shop/cart")));
        // A match inside the path is not enough; the pattern must cover the whole service name.
        assertTrue(filter.filter(context(EngineType.REST, "/app/shop/cart")));

        // a missing service name is not a way past the pattern, and a missing pattern keeps every chain
        assertTrue(filter.filter(context(EngineType.REST, null)));
        assertFalse(new ServicePatternHandlerChainFilter(null).filter(context(EngineType.REST, "/any")));
    }
}
