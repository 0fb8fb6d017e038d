/*
 * Adapts an Axis2 handler call to the generic handler API: invoke wraps the Axis2 MessageContext
 * in an inner SOAPMessageContext, passes it with the configured chain id to the subclass's invoke,
 * then writes the subclass's edits back. The wrapper copies direction, service name, servlet
 * request and response, credentials, HTTP headers and context properties at construction, while
 * the SOAP message is built lazily on first getMessage. analyzeChanges pushes credentials into the
 * transport Authenticator, a loaded or replaced message back into the Axis2 context, and a header
 * list back onto the properties. Any exception in this sequence is logged and rethrown as an
 * AxisFault.
 */
package com.hp.sw.bto.ast.generichandlers.wrappers;

import com.hp.sw.bto.ast.generichandlers.Constants;
import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.GenericHandlerRuntimeException;
import com.hp.sw.bto.ast.generichandlers.SOAPMessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.ws.WebServiceException;

import org.apache.axiom.om.impl.OMNamespaceImpl;
import org.apache.axiom.om.impl.dom.ElementImpl;
import org.apache.axiom.om.impl.dom.NodeImpl;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.jaxws.message.Message;
import org.apache.axis2.jaxws.message.factory.MessageFactory;
import org.apache.axis2.jaxws.message.util.MessageUtils;
import org.apache.axis2.jaxws.registry.FactoryRegistry;
import org.apache.axis2.saaj.SOAPElementImpl;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.httpclient.Header;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Abstract handler class, to be extended by all Axis2 Generic handlers.
 */
public abstract class AbstractAxis2Handler extends AbstractHandler {
    
    private static final long serialVersionUID = 6235113980140132609L;

    // logger
    private static final Log logger = LogFactory.getLog(AbstractAxis2Handler.class);
    
    /**
     * Axis2 JAX-WS message factory, shared by all handler instances, that turns an edited SAAJ
     * message back into an Axis2 Message in updateMessageOnMessageContext.
     */
    private static final MessageFactory msgFactory;
    
    /**
     * SAAJ factory that parses raw bytes into a new SOAPMessage in setMessage(byte[]).
     */
    private static final javax.xml.soap.MessageFactory soapMsgFactory;
    
    static {
        // A SOAPException here is rethrown unchecked from the static initializer, so the class
        // fails to initialise and no handler extending it can be used.
        try {
            msgFactory = (MessageFactory) FactoryRegistry.getFactory(MessageFactory.class);
            soapMsgFactory = javax.xml.soap.MessageFactory.newInstance();
        } catch (SOAPException e) {
            logger.error("SAAJ Problem: Failed to initialize either SOAPFactory or MessageFactory.", e);
            throw new GenericHandlerRuntimeException(e);
        }
    }

    /**
     * Create handler - only logging
     */
    public AbstractAxis2Handler() { 
        if(logger.isTraceEnabled())
            logger.trace(getClass().getName() + " created.");
    }

    /**
     * Axis2 entry point; the steps run in a fixed order: wrap, resolve chain id, optional debug
     * dump, subclass logic, then write-back. analyzeChanges must follow the subclass call so it
     * sees the subclass's edits, and a successful run returns CONTINUE so the chain proceeds.
     */
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
        if(logger.isDebugEnabled())
            logger.debug("Invoking " + getClass().getName());
        
        try {
            MessageContextImpl messageContextImpl = new MessageContextImpl(msgContext);
            
            // The chain id comes from the handler's CHAIN_ID parameter; when it is absent the
            // subclass receives null, and a non-String value throws ClassCastException, which the
            // catch below turns into a fault.
            Parameter parameter = getParameter(Constants.CHAIN_ID); 
            String id = (parameter != null ? (String)parameter.getValue() : null);
            
            if(logger.isDebugEnabled())
                messageContextImpl.log();
            
            invoke(messageContextImpl, id);
            messageContextImpl.analyzeChanges();

        } catch(Exception e) {
            // Failures from construction, the subclass and analyzeChanges all end here; subclasses
            // may override handleException to return a response instead of faulting.
            return handleException(e);
        }
        
        return InvocationResponse.CONTINUE;
    }
    
    /**
     * @param e - the exception that caused the issue
     * @throws AxisFault - this is where translation to SOAP fault happens
     */
    protected InvocationResponse handleException(Exception e) throws AxisFault {
        logger.error(e.getMessage(), e);
        // makeFault wraps the exception so Axis2 can turn it into a SOAP fault; the base version
        // never returns normally.
        throw AxisFault.makeFault(e);
    }
    

    /**
     * This method should be implemented by Generic Handlers extending this class
     * @param msgContextImpl
     * @param chainId 
     */
    protected abstract void invoke(com.hp.sw.bto.ast.generichandlers.MessageContext msgContextImpl, String chainId) throws Exception;

    
    /**
     * Per-call view of one Axis2 MessageContext. Values read at construction sit in inherited
     * fields, the Axis2 context is kept so analyzeChanges can write edits back, and soapMessage
     * stays null until getMessage or setMessage fills it.
     */
    private class  MessageContextImpl extends BaseMessageContext implements SOAPMessageContext {
        
        private static final long serialVersionUID = 6872510396445105075L;
        private org.apache.axis2.context.MessageContext msgContext = null;
        private SOAPMessage soapMessage = null;
        /**
         * HTTP header list taken from the HTTP_HEADERS property, possibly null; addCookie creates
         * it when null, and analyzeChanges writes it back only when it is non-null.
         */
        private List<Header> headersList;

        /**
         * Convert an Axis2 MessageContext to a SOAPMessageContext. SOAPMessage context has setMessage() method allowing
         * the Generic Handler to modify the SOAP message.
         * 
         * A few properties are taken as is, setting with them change them on the Axis2 MessageContext. Some are 
         * translated and some are retrieved again only when the getMessage() is called.
         */
        public MessageContextImpl(org.apache.axis2.context.MessageContext msgContext) {
            this.msgContext = msgContext; 

           // IN_FLOW and IN_FAULT_FLOW map to inbound, OUT_FLOW and OUT_FAULT_FLOW to outbound;
           // any other value leaves the inherited direction field unchanged.
           if (msgContext.FLOW == org.apache.axis2.context.MessageContext.IN_FLOW
                   || msgContext.FLOW == org.apache.axis2.context.MessageContext.IN_FAULT_FLOW){
               direction = Direction.inbound;
           } else if (msgContext.FLOW == org.apache.axis2.context.MessageContext.OUT_FLOW
                   || msgContext.FLOW == org.apache.axis2.context.MessageContext.OUT_FAULT_FLOW){
               direction = Direction.outbound;
           }
           
           // getAxisService must be non-null here; otherwise a NullPointerException is thrown,
           // which invoke's catch turns into an AxisFault.
           service = msgContext.getAxisService().getName();
           
            // request and response directly from Axis2 
           request = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
           response = (HttpServletResponse) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);

            // Username and password
            Options options = msgContext.getOptions();
            // Credentials are read from the Authenticator stored in the Options; without one,
            // username and password keep their inherited values.
            HttpTransportProperties.Authenticator auth = 
                (HttpTransportProperties.Authenticator) options.getProperty(HTTPConstants.AUTHENTICATE);
            
            if(auth != null){
                username = auth.getUsername();
                password = auth.getPassword();
            }
            
            // headers
            headersList = (List)msgContext.getProperty(HTTPConstants.HTTP_HEADERS);
            
            // Every Axis2 context property is copied into the additional properties, including the
            // servlet and header entries read above.
            additionalPropertiesPutAll(msgContext.getProperties());
        }
        
        /**
         * Analyze user changes and update the objects
         */
        private void  analyzeChanges() {
            // Credentials are written back whenever either is non-null, even if the handler did
            // not change them, and an Authenticator is created on demand. Setting both to null in
            // the handler skips this step rather than clearing stored credentials.
            if (username != null || password != null){
                
                Options options = msgContext.getOptions();
                
                
                HttpTransportProperties.Authenticator auth = getOrCreateAuthenticator(options);
                auth.setUsername(username);
                auth.setPassword(password);
                
            }
            
            // soapMessage is non-null only after getMessage or setMessage ran, so a handler that
            // never touched the message leaves the Axis2 envelope as it was; a getMessage call
            // alone still rebuilds the Axis2 message from the SAAJ copy.
            if (soapMessage != null) {
                updateMessageOnMessageContext(soapMessage);
            }
            
            // only if the header list was set by the code
            if(headersList != null){
                msgContext.setProperty(HTTPConstants.HTTP_HEADERS, headersList);
            }
        }
        
        /**
         * @param options 
         * @return current authentication - updates it to the Axis2 message as well
         */
        private HttpTransportProperties.Authenticator getOrCreateAuthenticator(Options options) {
            HttpTransportProperties.Authenticator auth = 
                (HttpTransportProperties.Authenticator) options.getProperty(HTTPConstants.AUTHENTICATE);
            // A new Authenticator is marked preemptive, so credentials go out with the first
            // request instead of after a challenge, and is stored in the Options so the transport
            // finds it.
            if (auth == null){
                auth = new HttpTransportProperties.Authenticator();
                auth.setPreemptiveAuthentication(true);
                options.setProperty(HTTPConstants.AUTHENTICATE, auth);
            }
            return auth;
        }
        
        /**
         * Use to set the message bytes
         * @param bytes
         * @throws WebServiceException
         * @throws XMLStreamException 
         * @throws IOException 
         * @throws SOAPException 
         */
        private void setMessage(byte[] bytes) throws WebServiceException, XMLStreamException, IOException, SOAPException {
            // This calls getMessage, so the old message is loaded first if needed; its MIME
            // headers, such as content type, are reused for parsing the new bytes.
            SOAPMessage oldMessage = getMessage();
            MimeHeaders mimeheaders = oldMessage.getMimeHeaders();
            SOAPMessage newSoapMessage = soapMsgFactory.createMessage(mimeheaders, new ByteArrayInputStream(bytes));
            // The parsed message only replaces the field; it reaches the Axis2 context later, in
            // analyzeChanges.
            setMessage(newSoapMessage);
            
        }
        
		/**
		 * Lazy loaded
		 * 
		 * @return the soap message 
		 */
		public SOAPMessage getMessage() {
			// Double-checked lazy load: the JAX-WS MessageContext wrapper converts the Axis2
			// envelope into a SAAJ SOAPMessage once, and later calls return the same object, so
			// edits made on it persist until analyzeChanges.
			if(soapMessage == null){
				synchronized (this) {
					if(soapMessage == null){
						org.apache.axis2.jaxws.core.MessageContext axisJaxWSMsgContext = new org.apache.axis2.jaxws.core.MessageContext(msgContext);
						Message message = axisJaxWSMsgContext.getMessage();
						soapMessage = message.getAsSOAPMessage(); 
					}
				}
			}
			return soapMessage;
		}

		/**
		 * A replacement takes effect only after the subclass returns, when analyzeChanges converts
		 * it into an Axis2 Message.
		 */
		public void setMessage(SOAPMessage newSoapMessage) {
			soapMessage = newSoapMessage;
		}
        
        /**
         * Update Axis2 MessageContext when user sets a new SOAPMessage.
         */
        private void updateMessageOnMessageContext(SOAPMessage newSoapMessage) {
            try {
                // The SAAJ message becomes a JAX-WS Message, its MIME headers are carried over,
                // and putMessageOnMessageContext installs it as the Axis2 envelope. Checked
                // failures become GenericHandlerRuntimeException, which invoke's catch turns into
                // a fault.
                Message newMessage = msgFactory.createFrom( newSoapMessage );
                
                MimeHeaders mimeHeaders = newSoapMessage.getMimeHeaders();

                newMessage.setMimeHeaders(mimeHeaders);

                MessageUtils.putMessageOnMessageContext( newMessage, msgContext );
            } catch (AxisFault e) {
                throw new GenericHandlerRuntimeException(e);
            } catch (WebServiceException e) {
                throw new GenericHandlerRuntimeException(e);
            } catch (XMLStreamException e) {
                throw new GenericHandlerRuntimeException(e);
            }
        }

        /**
         * Same as setter
         */
        public void updateMessage(byte[] bytes) {
            // Public form of setMessage(byte[]) that wraps each checked exception in
            // GenericHandlerRuntimeException so callers need not declare them.
            try {
                setMessage(bytes);
            } catch (WebServiceException e) {
                throw new GenericHandlerRuntimeException(e);
            } catch (XMLStreamException e) {
                throw new GenericHandlerRuntimeException(e);
            } catch (IOException e) {
                throw new GenericHandlerRuntimeException(e);
            } catch (SOAPException e) {
                throw new GenericHandlerRuntimeException(e);
            }
        }
        
        public void addElementToSOAPHeader(Node header, Element element) throws SOAPException {
            // header must be an Axis2 SOAPElementImpl; any other Node type fails here with
            // ClassCastException.
            addChildElement((SOAPElementImpl)header, element);
        }
        
        public Object buildSAMLAssertion(Node node) throws Exception {
            // The node is cast to Element and passed to SamlHelper.create; a non-Element node
            // throws ClassCastException.
            return SamlHelper.create((Element)node);
        }
        
        /**
         * Use the SAAJ implementation to create the requested element
         * 
         * @param target - the element to append to
         * @param source - the element to copy
         * @throws SOAPException 
         */
        private SOAPElement addChildElement(SOAPElementImpl target, Element source) throws SOAPException {
            
            // This implementation manipulates the underlying axiom element.
            String namespaceURI = source.getNamespaceURI();
            // Copies a DOM element tree into the target by building axiom DOM nodes directly in
            // the target's owner document: name and namespace first, then attributes, then text
            // and element children recursively, and finally linking the new node to its SAAJ
            // wrapper.
            String prefix = source.getPrefix();
            String localName = source.getLocalName();
            
            ElementImpl targetElement = (ElementImpl) target.getElement();
            Document ownerDocument = target.getOwnerDocument();
            
            // The element is created from the local name only; namespace and prefix are set on the
            // axiom element next, so the copy keeps the source's qualified name.
            ElementImpl child = (ElementImpl) ownerDocument.createElement(localName); //org.apache.axiom.om.impl.dom.ElementImpl
            child.setNamespace(new OMNamespaceImpl(namespaceURI, prefix));

            // Build a new SOAPElement
            SOAPElementImpl childSoapElement = new SOAPElementImpl(child);
            
            // Add the attributes
            NamedNodeMap attributes = source.getAttributes();
            // Unprefixed attributes get a QName with no namespace, while prefixed ones keep
            // namespace and prefix; for example xsi:type="T" becomes QName(xsi namespace, "type",
            // "xsi") and id="7" becomes QName("id").
            for (int i=0; i<attributes.getLength(); i++) {
                Node att = attributes.item(i);
                String attPrefix = att.getPrefix();
                QName attQName = attPrefix == null ?
                        new QName(att.getLocalName()) :
                            new QName(att.getNamespaceURI(), att.getLocalName(), attPrefix);
                childSoapElement.addAttribute(attQName, att.getNodeValue());
            }
            
            // Step into child elements
            NodeList childNodes = source.getChildNodes();

            // Children are visited in document order, so text and nested elements keep their
            // sequence; recursion depth matches the source's nesting depth.
            for(int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                                
                // CDATA sections are Text in DOM, so they also become text nodes. Any other
                // non-element child, such as a comment, is skipped.
                if(node instanceof Text) {
                    childSoapElement.addTextNode(((Text) node).getData());
                } else if(node instanceof Element) {
                    addChildElement(childSoapElement, (Element) node);
                }
            }
            
            // Link the SAAJ wrapper with the underlying element, then attach it to the target
            ElementImpl childElement = (ElementImpl) childSoapElement.getElement();
            // The wrapper is stored under the saaj.node user-data key on the axiom node, pairing
            // node and wrapper.
            childElement.setUserData("saaj.node", childSoapElement, null);
            
            // Appending must come first: getParentNode on the next line returns null before it,
            // and after it the parent, targetElement, gets target recorded under the same key.
            targetElement.appendChild(childElement);
            ((NodeImpl)childElement.getParentNode()).setUserData("saaj.node", target, null);
            // setParentElement records the parent on the SAAJ side to match the DOM link just
            // made; the returned wrapper is ignored by the recursive calls.
            childSoapElement.setParentElement(target);
            
            return childSoapElement;
        }
        
        public void addCookie(String cookieName, String cookieValue) {
            // The cookie is queued as a header named Constants.HEADER_COOKIE with value
            // name=value, e.g. ("sid", "42") gives sid=42, with both parts concatenated as given.
            // The list is created if absent and handed to Axis2 by analyzeChanges.
            String cookie = cookieName + "=" + cookieValue;
            Header header = new Header(Constants.HEADER_COOKIE, cookie);
            if (headersList == null){
                headersList = new ArrayList<Header>();
            }
            headersList.add(header);
        }
        
        /**
         * @return always SOAP
         */
        public EngineType getEngineType(){
            return EngineType.SOAP;
        }

    }
}
