/*
 * Tests how GenericHandlersInvoker picks and runs chains: by direction from its inbound and
 * outbound lists, and by id from its map. It also covers firstHandlerOnly, a handler that throws,
 * and the timing log written for HandlerInvoker. NamedHandler appends its name to
 * TestMessageContext.trace, so each test compares that list with the expected order. JUnit creates
 * a new test object for each method, so each test starts with an empty invoker.
 */
package com.hp.sw.bto.ast.generichandlers.invokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sw.bto.ast.generichandlers.AbstractGenericHandler;
import com.hp.sw.bto.ast.generichandlers.Constants;
import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.GenericHandlerInvocationException;
import com.hp.sw.bto.ast.generichandlers.MessageContext;

import java.io.StringWriter;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class GenericHandlersInvokerTest {

    /** Writes its name into the context's trace; "fail" throws instead. */
    static class NamedHandler extends AbstractGenericHandler {
        private final String name;

        NamedHandler(String name) {
            this.name = name;
        }

        /**
         * The cast ties these handlers to TestMessageContext; any other context would fail with
         * ClassCastException.
         */
        public void invoke(MessageContext messagecontext) throws Exception {
            if (name.equals("fail")) {
                throw new IllegalStateException("handler failed");
            }
            ((TestMessageContext) messagecontext).trace.add(name);
        }
    }

    /**
     * No filter is added here, so nothing skips the chain, and its handlers run in the order the
     * names are given.
     */
    static HandlerChainInvoker chain(Direction direction, String... names) {
        HandlerInvoker handlerInvoker = new HandlerInvoker();
        for (String name : names) {
            handlerInvoker.addGenericHandler(new NamedHandler(name));
        }
        return new HandlerChainInvoker(direction, handlerInvoker);
    }

    private static TestMessageContext context(Direction direction) {
        // Every context uses the SOAP engine type and the service Service.
        return new TestMessageContext(direction, EngineType.SOAP, "Service");
    }

    private final GenericHandlersInvoker invoker = new GenericHandlersInvoker();

    @Test
    public void chainsAreChosenByDirectionAndRunInOrder() throws Exception {
        HandlerChainInvoker skipped = chain(Direction.inbound, "skipped");
        // The filter keeps this chain only for REST, so for the SOAP contexts below this first
        // chain is always skipped.
        skipped.addFilter(new EngineTypeHandlerChainFilter(EngineType.REST));
        invoker.addHandlerChainInvokerToInbound(skipped);
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, "in1", "in2"));
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, "in3"));
        // Registered only for outbound, so inbound contexts never reach it.
        invoker.addHandlerChainInvokerToOutbound(chain(Direction.outbound, "out"));

        TestMessageContext inbound = context(Direction.inbound);
        invoker.runGenericHandlers(inbound, null, false);
        assertEquals(Arrays.asList("in1", "in2", "in3"), inbound.trace);

        TestMessageContext outbound = context(Direction.outbound);
        invoker.runGenericHandlers(outbound, null, false);
        assertEquals(Arrays.asList("out"), outbound.trace);

        // firstHandlerOnly stops after the first chain that ran; the skipped one does not count
        TestMessageContext first = context(Direction.inbound);
        invoker.runGenericHandlers(first, null, true);
        // in1 and in2 belong to the first chain that ran, so both run; only in3, in the following
        // chain, is dropped.
        assertEquals(Arrays.asList("in1", "in2"), first.trace);
    }

    @Test
    public void chainIdRunsThatChainAloneAndUnknownIdIsAnError() throws Exception {
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, "list"));
        invoker.putHandlerChainInvoker("a", chain(Direction.inbound, "a"));
        // Putting a second chain under an existing id replaces the first one, so only a2 runs for
        // id a.
        invoker.putHandlerChainInvoker("a", chain(Direction.inbound, "a2"));
        invoker.putHandlerChainInvoker("out", chain(Direction.outbound, "out"));

        TestMessageContext msg = context(Direction.inbound);
        invoker.runGenericHandlers(msg, "a", false);
        // Running a chain by id ignores the inbound list, so "list" never runs. The outbound chain
        // "out" adds nothing to an inbound message, so direction still applies when a chain is run
        // by id.
        invoker.runGenericHandlers(msg, "out", false);
        assertEquals(Arrays.asList("a2"), msg.trace);

        try {
            invoker.runGenericHandlers(msg, "unknown", false);
            fail("an unknown chain id must be an error");
        } catch (GenericHandlerInvocationException e) {
            // The error message names the id that was not found.
            assertTrue(e.getMessage().contains("unknown"));
        }
    }

    @Test
    public void handlerExceptionStopsTheRest() throws Exception {
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, "before", "fail", "after"));
        // Must also be skipped once the first chain throws.
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, "next"));
        TestMessageContext msg = context(Direction.inbound);
        try {
            invoker.runGenericHandlers(msg, null, false);
            fail("the handler's exception must come out");
        } catch (IllegalStateException e) {
            assertEquals("handler failed", e.getMessage());
        }
        // The handler's own IllegalStateException comes out unwrapped, and neither "after" nor
        // "next" runs.
        assertEquals(Arrays.asList("before"), msg.trace);
    }

    @Test
    public void invocationTimeIsPrintedWhenTheSystemPropertyIsSet() throws Exception {
        StringWriter log = new StringWriter();
        // Captures the log4j output of the HandlerInvoker logger in memory.
        Logger.getLogger(HandlerInvoker.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        // An empty value is enough to switch timing on.
        System.setProperty(Constants.PRINT_HANDLER_INVOCATION_TIME, "");
        try {
            chain(Direction.inbound, "timed").runGenericHandlers(context(Direction.inbound));
        } finally {
            // Cleared in finally, so the untimed run below sees the property unset and the
            // property does not reach other tests.
            System.clearProperty(Constants.PRINT_HANDLER_INVOCATION_TIME);
        }
        chain(Direction.inbound, "untimed").runGenericHandlers(context(Direction.inbound));
        assertTrue(log.toString(), log.toString().contains("Invocation of " + NamedHandler.class.getName() + " took"));
        // Counts the occurrences of took, which proves the untimed run logged no timing line.
        assertEquals(log.toString(), 1, log.toString().split("took").length - 1);
    }
}
