/*
 * Adapts a JAX-WS SOAP handler to the generic MessageContext API. For each message, handleMessage
 * copies the runtime context into an inner MessageContextImpl: direction, service name, servlet
 * request and response, HTTP request headers, credentials and every other property. It then passes
 * that context to the subclass's invoke and afterwards writes the request headers and credentials
 * back. Message rewrites skip that step and go straight to the runtime context through setMessage.
 * Both SAAJ factories are static and shared by every instance.
 */
package com.hp.sw.bto.ast.generichandlers.wrappers;

import com.hp.sw.bto.ast.generichandlers.Constants;
import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.GenericHandlerInvocationException;
import com.hp.sw.bto.ast.generichandlers.GenericHandlerRuntimeException;
import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractJaxWSHandler
implements SOAPHandler<SOAPMessageContext> {

    private static final Log logger = LogFactory
    .getLog(AbstractJaxWSHandler.class);

    /**
     * Shared by every handler instance; updateMessage uses it to rebuild a message from bytes.
     */
    private static final MessageFactory messageFactory;

    /**
     * addElementToSOAPHeader uses it to turn plain DOM elements into SOAP elements.
     */
    private static final SOAPFactory soapFactory;
    
    static {
        // A failure here aborts class initialization, so no handler of this type can be created
        // afterwards.
        try {
            messageFactory = MessageFactory.newInstance();
            soapFactory = SOAPFactory.newInstance();
        }
        catch(SOAPException e) {
            logger.error("SAAJ Problem: Failed to initialize either SOAPFactory or MessageFactory.", e);
            throw new GenericHandlerRuntimeException(e);
        }
    }


    public AbstractJaxWSHandler() {
        super();

        if (logger.isTraceEnabled()) {
            logger.trace(getClass().getName() + " created.");
        }
    }


    /**
     * The order matters: analyzeChanges runs only after invoke returns normally, so if invoke
     * throws, header and credential changes are not written back. Returning true lets the JAX-WS
     * handler chain go on.
     */
    public boolean handleMessage(SOAPMessageContext messagecontext) {
        try {
            MessageContextImpl msgContext = new MessageContextImpl(messagecontext);
            if(logger.isDebugEnabled()) {
                msgContext.log();
            }
            invoke(msgContext, this);
            msgContext.analyzeChanges();
            return true;
        } catch (Exception e) {
            return handleException(e);
        }
    }


    /**
     * The base version never returns; it logs and rethrows the error wrapped, so handleMessage
     * ends with that exception. A subclass may override this to return a value instead, which
     * handleMessage then returns.
     */
    protected boolean handleException(Exception e) {
        logger.error(e.getMessage(), e);
        throw new GenericHandlerInvocationException(e);
    }

    abstract protected void invoke(MessageContext context,
            AbstractJaxWSHandler handler)
            throws Exception;


    /**
     * Faults pass through untouched, and returning true lets fault processing continue.
     */
    public boolean handleFault(SOAPMessageContext messagecontext) {
        logger.warn("Method handleFault(SOAPMessageContext messagecontext) is not implemented");
        return true;
    }



    public void close(javax.xml.ws.handler.MessageContext messagecontext) {
        logger.warn("Method close(MessageContext messagecontext) is not implemented");
    }

    public Set<QName> getHeaders() {
        return null;
    }


    /**
     * Holds a copy of the runtime context's values. Only the message (at once), the headers map
     * and the credentials reach the runtime again.
     */
    private class MessageContextImpl extends BaseMessageContext implements com.hp.sw.bto.ast.generichandlers.SOAPMessageContext {


        private SOAPMessageContext messageContext;

        private Map<String, List<String>> headers;

        public MessageContextImpl(SOAPMessageContext msgContext) {
            messageContext = msgContext;

            // Only the Boolean.TRUE instance yields outbound; a missing property gives inbound.
            direction = ((Boolean) msgContext
                    .get(SOAPMessageContext.MESSAGE_OUTBOUND_PROPERTY))
                    == Boolean.TRUE ? Direction.outbound : Direction.inbound;

            // Only the local part of the WSDL service QName is kept, and it is null when none is
            // set.
            service = msgContext.get(SOAPMessageContext.WSDL_SERVICE) != null ? ((QName) (msgContext
                    .get(SOAPMessageContext.WSDL_SERVICE))).getLocalPart()
                            : null;

                    request = (HttpServletRequest) msgContext
                    .get(SOAPMessageContext.SERVLET_REQUEST);

                    response = (HttpServletResponse) msgContext
                    .get(SOAPMessageContext.SERVLET_RESPONSE);

                    headers = (Map<String, List<String>>) msgContext.get(SOAPMessageContext.HTTP_REQUEST_HEADERS);

                    username = (String) msgContext.get(BindingProvider.USERNAME_PROPERTY);

                    password = (String) msgContext.get(BindingProvider.PASSWORD_PROPERTY);

                    // SOAPMessageContext is itself a Map, so every runtime property is copied
                    // here; later setAdditionalProperty calls change only this copy.
                    additionalPropertiesPutAll(msgContext);
        }

        private void setMessage(SOAPMessage newMessage) {
            messageContext.setMessage(newMessage);
        }

        /**
         * Headers are written only when addCookie replaced the context's map; the runtime's own
         * map may be read-only. Username and password are always written, so a null here
         * replaces the original value.
         */
        private void analyzeChanges() {
            if (headers != messageContext.get(SOAPMessageContext.HTTP_REQUEST_HEADERS)) {
                messageContext.put(SOAPMessageContext.HTTP_REQUEST_HEADERS, headers);
            }

            messageContext.put(BindingProvider.PASSWORD_PROPERTY, password);
            messageContext.put(BindingProvider.USERNAME_PROPERTY, username);
        }

        public SOAPMessage getMessage() {
            return messageContext.getMessage();
        }

        /**
         * Keeps the old message's MIME headers, such as the content type, so the bytes are parsed
         * as the same kind of message. Parse and I/O failures come out as
         * GenericHandlerRuntimeException.
         */
        public void updateMessage(byte[] byteArray) {
            try {
                SOAPMessage oldMessage = getMessage();
                MimeHeaders mimeheaders = oldMessage.getMimeHeaders();
                SOAPMessage newMessage = messageFactory.createMessage(
                        mimeheaders, new ByteArrayInputStream(byteArray));
                setMessage(newMessage);
            } catch (IOException e) {
                throw new GenericHandlerRuntimeException(e);
            } catch (SOAPException e) {
                throw new GenericHandlerRuntimeException(e);
            }
        }

        /**
         * header must be a SOAPHeader or the cast fails. A plain DOM element is first converted
         * into a SOAPElement by the shared factory.
         */
        public void addElementToSOAPHeader(Node header, Element element) throws SOAPException {
            if (element instanceof SOAPHeaderElement) {
                ((SOAPHeader)header).addChildElement((SOAPHeaderElement) element);
            } else {
                SOAPElement newElement = soapFactory.createElement(element);
                ((SOAPHeader) header).addChildElement(newElement);
            }
        }

        public Object buildSAMLAssertion(Node node) throws Exception {
            return SamlHelper.create((Element)node);
        }

        /**
         * Adds the cookie to the Cookie request header's values, in a copy of the headers map,
         * which analyzeChanges then stores.
         */
        public void addCookie(String cookieName, String cookieValue) {
            String cookie = cookieName + "=" + cookieValue;
            // A fresh map on every call makes the reference differ from the runtime's, which is
            // what analyzeChanges checks.
            headers = headers == null ? new HashMap<String, List<String>>() : new HashMap<String, List<String>>(headers);
            // A new list, so the runtime's own list is never changed; for example, an existing
            // "a=1" plus cookieName "sid" and value "42" gives ["a=1", "sid=42"].
            List<String> cookies = new ArrayList<String>();
            if (headers.get(Constants.HEADER_COOKIE) != null) {
                cookies.addAll(headers.get(Constants.HEADER_COOKIE));
            }
            cookies.add(cookie);
            headers.put(Constants.HEADER_COOKIE, cookies);
        }

        public EngineType getEngineType() {
            return EngineType.SOAP;
        }
    }
}
