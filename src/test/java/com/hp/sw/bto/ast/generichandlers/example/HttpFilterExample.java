/*
 * Wires generic handlers into an embedded Jetty server. main builds an inbound chain with a
 * service-pattern filter and an outbound chain with an engine-type filter, and registers both on
 * one GenericHandlersInvoker. start then puts a servlet Filter in front of the servlet. For each
 * request the Filter calls the wrapper's handleRequest, lets the servlet run, then calls
 * handleResponse, and the wrapper hands a MessageContext to invoke. The test reuses start with
 * port 0 and its own servlet.
 */
package com.hp.sw.bto.ast.generichandlers.example;

import com.hp.sw.bto.ast.generichandlers.AbstractGenericHandler;
import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;
import com.hp.sw.bto.ast.generichandlers.invokers.EngineTypeHandlerChainFilter;
import com.hp.sw.bto.ast.generichandlers.invokers.GenericHandlersInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerChainInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.ServicePatternHandlerChainFilter;
import com.hp.sw.bto.ast.generichandlers.wrappers.AbtsractHttpFilter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A user's program: generic handlers in front of a servlet, on 127.0.0.1, port from the system
 * property example.port (8080 when unset). Requests under /shop/ get a cookie from the inbound
 * chain; every REST response is logged by the outbound chain.
 */
public class HttpFilterExample {

    /** Inbound: marks the visitor with a cookie. */
    public static class CookieHandler extends AbstractGenericHandler {
        public void invoke(MessageContext messagecontext) throws Exception {
            // Inbound handlers run before the servlet writes its body, while response headers such
            // as this cookie can still be set.
            messagecontext.addCookie("visited", "yes");
            logger.info("Inbound chain ran for " + messagecontext.getServicePattern());
        }
    }

    /** Outbound: logs the response status. */
    public static class LogHandler extends AbstractGenericHandler {
        public void invoke(MessageContext messagecontext) throws Exception {
            // The status is read from the container's response after the servlet ran, for example
            // 200 for HelloServlet.
            logger.info("Outbound chain ran for " + messagecontext.getServicePattern() + ", status "
                    + messagecontext.getResponse().getStatus());
        }
    }

    /** The wrapper's subclass: runs every chain of the message's direction. */
    public static class GenericHandlersHttpFilter extends AbtsractHttpFilter {
        /**
         * One invoker serves every request; main fills its chain lists before start and does not
         * change them afterwards.
         */
        private final GenericHandlersInvoker invoker;

        public GenericHandlersHttpFilter(GenericHandlersInvoker invoker) {
            this.invoker = invoker;
        }

        protected void invoke(MessageContext context) throws Exception {
            // A null chain id runs the chains of the context's direction rather than one named
            // chain. false runs every chain that is not filtered out instead of stopping after the
            // first one that ran.
            invoker.runGenericHandlers(context, null, false);
        }
    }

    /** The servlet Filter that hands the request and the response to the wrapper. */
    public static class GenericHandlersFilter implements Filter {
        private final AbtsractHttpFilter handler;

        public GenericHandlersFilter(AbtsractHttpFilter handler) {
            this.handler = handler;
        }

        /**
         * Nothing to configure here, because the wrapper arrives through the constructor.
         */
        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            // The filter is only registered in a servlet context served over HTTP, so these casts
            // hold.
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // The order matters: inbound handlers see the request before the servlet, and outbound
            // handlers see the response after it. If handleRequest throws, the servlet and
            // handleResponse are both skipped, and the test sees this as a 500.
            handler.handleRequest(httpRequest, httpResponse);
            chain.doFilter(request, response);
            handler.handleResponse(httpRequest, httpResponse);
        }

        public void destroy() {
        }
    }

    /** Answers every path with a line of text. */
    public static class HelloServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.getWriter().println("Hello from " + request.getRequestURI());
        }
    }

    /**
     * Starts Jetty on 127.0.0.1 with the filter and the servlet on every path; port 0 takes a free
     * one.
     */
    public static Server start(int port, GenericHandlersInvoker invoker, HttpServlet servlet) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Listens only on the loopback interface.
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; server.getURI() then reports the port that was
        // bound.
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // Only REQUEST dispatches pass through the filter, so forwards, includes and error
        // dispatches do not run the handlers again.
        context.addFilter(new FilterHolder(new GenericHandlersFilter(new GenericHandlersHttpFilter(invoker))),
                "/*", EnumSet.of(DispatcherType.REQUEST));
        // The servlet is also mapped to every path, so each request that gets through the filter
        // reaches it.
        context.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(context);
        // Returns once the server has started; main then blocks in join, while the test stops the
        // server itself.
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HandlerInvoker cookieHandlers = new HandlerInvoker();
        cookieHandlers.addGenericHandler(new CookieHandler());
        HandlerChainInvoker inbound = new HandlerChainInvoker(Direction.inbound, cookieHandlers);
        // The filter keeps this chain only for services that match /shop/.* as a whole, for
        // example /shop/cart but not /app/shop/cart.
        inbound.addFilter(new ServicePatternHandlerChainFilter(Pattern.compile("/shop/.*")));

        HandlerInvoker logHandlers = new HandlerInvoker();
        logHandlers.addGenericHandler(new LogHandler());
        HandlerChainInvoker outbound = new HandlerChainInvoker(Direction.outbound, logHandlers);
        // The chain is skipped for every engine type except REST. The test shows requests through
        // this filter reported as REST, so it runs for each response.
        outbound.addFilter(new EngineTypeHandlerChainFilter(EngineType.REST));

        GenericHandlersInvoker invoker = new GenericHandlersInvoker();
        invoker.addHandlerChainInvokerToInbound(inbound);
        invoker.addHandlerChainInvokerToOutbound(outbound);

        // Integer.getInteger reads the system property example.port and falls back to 8080 when it
        // is unset or is not a number.
        Server server = start(Integer.getInteger("example.port", 8080), invoker, new HelloServlet());
        System.out.println("Listening on " + server.getURI());
        server.join();
    }
}
