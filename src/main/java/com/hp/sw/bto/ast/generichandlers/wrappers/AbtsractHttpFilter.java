/*
 * Adapts servlet request and response handling to the generic MessageContext API for REST-style
 * calls. handleRequest and handleResponse differ only in direction. Both build a fresh context
 * holding the request, the response and the request URI, pass it to the subclass's invoke, and
 * rethrow any failure wrapped in GenericHandlerInvocationException. Nothing is written back
 * afterwards, and username, password and additional properties start empty.
 */
package com.hp.sw.bto.ast.generichandlers.wrappers;

import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.GenericHandlerInvocationException;
import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbtsractHttpFilter {

        private static final Log logger = LogFactory
        .getLog(AbtsractHttpFilter.class);


        public void handleRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
                handle(servletRequest, servletResponse, Direction.inbound);
        }

        public void handleResponse(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
                handle(servletRequest, servletResponse, Direction.outbound);
        }


        /**
         * The context fields are set directly because they are protected in the same package. For
         * example, a request to /app/orders?id=1 gets the service pattern "/app/orders", since
         * getRequestURI leaves out the query string.
         */
        private void handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Direction direction) {
                try {
                        MessageContextImpl msgContext = new MessageContextImpl();
                        msgContext.direction = direction;
                        msgContext.request = servletRequest;
                        msgContext.response = servletResponse;
                        msgContext.service = servletRequest.getRequestURI();

                        if(logger.isDebugEnabled()) {
                                msgContext.log();
                        }
                        invoke(msgContext);
                }
                catch (Exception e) {
                        handleException(e);
                }
        }

        protected void handleException(Exception e) {
                logger.error("Error occured during the handler's invocation.", e);
                throw new GenericHandlerInvocationException(e);
        }

        abstract protected void invoke(MessageContext context)
                        throws Exception;


        private class MessageContextImpl extends BaseMessageContext {
                /**
                 * Writes the cookie straight onto the response, unlike the SOAP variant, which
                 * edits the request headers.
                 */
                public void addCookie(String cookieName, String cookieValue) {
                        response.addCookie(new Cookie(cookieName, cookieValue));
                }

                public EngineType getEngineType() {
                        return EngineType.REST;
                }

        }
}
