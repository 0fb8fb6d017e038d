/*
 * Starts the example's server on a free port with chains built from the test's handlers. Over real
 * HTTP connections it checks which chains run, where they run relative to the servlet, and what
 * reaches the client. Handlers and the servlet append to the same list, so one list shows the
 * order across both, and the list is cleared between the two requests. The server is stopped in
 * finally, so a failed assertion does not leave it running.
 */
package com.hp.sw.bto.ast.generichandlers.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.sw.bto.ast.generichandlers.AbstractGenericHandler;
import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;
import com.hp.sw.bto.ast.generichandlers.invokers.EngineTypeHandlerChainFilter;
import com.hp.sw.bto.ast.generichandlers.invokers.GenericHandlersInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerChainFilter;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerChainInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.ServicePatternHandlerChainFilter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/**
 * The servlet wrapper in embedded Jetty: a real HTTP request through the example's Filter, the
 * wrapper, the invoker and chains of the test's own handlers.
 */
public class HttpFilterExampleTest {

    /**
     * Entries look like "inbound REST /app/hello" from handlers and "servlet ran" from the
     * servlet.
     */
    final List<String> seen = new ArrayList<String>();

    /** Records what it sees, and acts on the container's own request and response. */
    class RecordingHandler extends AbstractGenericHandler {
        public void invoke(MessageContext context) throws Exception {
            // getServicePattern gives the request path without the query; for /app/hello?q=1 it
            // records /app/hello.
            seen.add(context.getDirection() + " " + context.getEngineType() + " " + context.getServicePattern());
            if (context.getDirection() == Direction.inbound) {
                // The servlet records this attribute, so "servlet ran" in the list proves the
                // servlet ran after this handler on the same request; without the attribute it
                // would record "servlet null".
                context.getRequest().setAttribute("handler", "ran");
                context.getResponse().setHeader("X-Handler", "ran");
                // Expected back as the only Set-Cookie header, with the value session=42.
                context.addCookie("session", "42");
            }
        }
    }

    /** Marks the response; it must never run, its chains are skipped. */
    static class SkippedHandler extends AbstractGenericHandler {
        public void invoke(MessageContext context) throws Exception {
            // If this header shows up on a response, a filter did not skip its chain.
            context.getResponse().setHeader("X-Skipped", "ran");
        }
    }

    /**
     * Its exception escapes the Filter before the servlet runs, and the container answers with
     * 500.
     */
    static class FailingHandler extends AbstractGenericHandler {
        public void invoke(MessageContext context) throws Exception {
            throw new IllegalStateException("refused");
        }
    }

    /**
     * Builds one handler and one filter per chain; a filter that returns true skips the chain for
     * that message.
     */
    private static HandlerChainInvoker chain(Direction direction, AbstractGenericHandler handler, HandlerChainFilter filter) {
        HandlerInvoker handlerInvoker = new HandlerInvoker();
        handlerInvoker.addGenericHandler(handler);
        HandlerChainInvoker chain = new HandlerChainInvoker(direction, handlerInvoker);
        chain.addFilter(filter);
        return chain;
    }

    @Test
    public void handlersRunAroundTheServlet() throws Exception {
        GenericHandlersInvoker invoker = new GenericHandlersInvoker();
        // Runs for /app/hello and /app/fail, because both match /app/.* as a whole.
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, new RecordingHandler(),
                new ServicePatternHandlerChainFilter(Pattern.compile("/app/.*"))));
        // Skipped, because these HTTP messages are REST, not SOAP.
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, new SkippedHandler(),
                new EngineTypeHandlerChainFilter(EngineType.SOAP)));
        // Skipped, because neither path matches /other/.*.
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, new SkippedHandler(),
                new ServicePatternHandlerChainFilter(Pattern.compile("/other/.*"))));
        // Matches only /app/fail, so the first request passes, and the second fails here after the
        // recording chain, added earlier, has already run.
        invoker.addHandlerChainInvokerToInbound(chain(Direction.inbound, new FailingHandler(),
                new ServicePatternHandlerChainFilter(Pattern.compile("/app/fail"))));
        // Records every REST response; it adds no headers, because RecordingHandler only acts on
        // inbound messages.
        invoker.addHandlerChainInvokerToOutbound(chain(Direction.outbound, new RecordingHandler(),
                new EngineTypeHandlerChainFilter(EngineType.REST)));

        HttpServlet servlet = new HttpServlet() {
            private static final long serialVersionUID = 1L;

            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                seen.add("servlet " + request.getAttribute("handler"));
            }
        };
        // Port 0 picks a free port; server.getURI() gives the address that was actually bound.
        Server server = HttpFilterExample.start(0, invoker, servlet);
        try {
            HttpURLConnection ok = (HttpURLConnection) server.getURI().resolve("/app/hello?q=1").toURL().openConnection();
            assertEquals(200, ok.getResponseCode());
            assertEquals("session=42", ok.getHeaderField("Set-Cookie"));
            assertEquals("ran", ok.getHeaderField("X-Handler"));
            assertNull(ok.getHeaderField("X-Skipped"));
            // The inbound chain runs before the servlet and the outbound chain after it, and the
            // servlet saw the attribute set inbound.
            assertEquals("[inbound REST /app/hello, servlet ran, outbound REST /app/hello]", seen.toString());

            seen.clear();
            HttpURLConnection failed = (HttpURLConnection) server.getURI().resolve("/app/fail").toURL().openConnection();
            // The failing inbound handler stops the request, so neither the servlet nor the
            // outbound chain adds to the list.
            assertEquals(500, failed.getResponseCode());
            assertEquals("[inbound REST /app/fail]", seen.toString());
        } finally {
            server.stop();
        }
    }
}
