package com.hp.sw.bto.ast.generichandlers.wrappers;

import com.hp.sw.bto.ast.generichandlers.Constants;
import com.hp.sw.bto.ast.generichandlers.EngineType;
import com.hp.sw.bto.ast.generichandlers.GenericHandlerRuntimeException;
import com.hp.sw.bto.ast.generichandlers.SOAPMessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.SOAPPart;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract handler class, to be extended by all Axis1 Generic handlers.
 */
public abstract class AbstractAxisHandler extends BasicHandler {
    
    private static final long serialVersionUID = 6235113980140132609L;

    // logger
    private static final Log logger = LogFactory.getLog(AbstractAxisHandler.class);
    
    /*
     * Cached SAAJ objects
     */
    private static final SOAPFactory soapFactory;

    
    static {
        try {
            // A failure here fails class loading, so no Axis1 handler can be created.
            soapFactory = SOAPFactory.newInstance();
        } catch (SOAPException e) {
            throw new GenericHandlerRuntimeException("SAAJ Problem: Failed to initialize either SOAPFactory.", e);
        }
    }
    
    /**
     * Create handler - only logging
     */
    public AbstractAxisHandler() { 
        if(logger.isTraceEnabled())
            logger.trace(getClass().getName() + " created.");
    }

    @Override
    public void invoke(MessageContext msgContext) throws AxisFault {
        if(logger.isDebugEnabled())
            logger.debug(getClass().getName() + " invoked.");
        
        try {
            MessageContextImpl messageContextImpl = new MessageContextImpl(msgContext);
            
            // chainId comes from the handler options and is null when not configured.
            String id = (String) this.getOption(Constants.CHAIN_ID);
            
            if(logger.isDebugEnabled())
                messageContextImpl.log();
            
            invoke(messageContextImpl, id);
            // Skipped when invoke() throws; only credentials are written back, since message and
            // cookie changes act on the Axis1 message directly.
            messageContextImpl.analyzeChanges();

        } catch(Exception e) {
            // The base handleException always throws, so a failure never lets the chain continue
            // silently.
            handleException(e);
        }
    }

    /**
     * @param e - the exception that caused the issue
     * @throws AxisFault - this is where translation to SOAP fault happens
     */
    protected void handleException(Exception e) throws AxisFault {
        logger.error(e.getMessage(), e);
        throw AxisFault.makeFault(e);
    }


    /**
     * This method should be implemented by Generic Handlers extending this class
     * @param msgContextImpl
     * @param chainId 
     */
    protected abstract void invoke(com.hp.sw.bto.ast.generichandlers.MessageContext msgContextImpl, String chainId) throws Exception;

    private class  MessageContextImpl extends BaseMessageContext implements SOAPMessageContext {
        
        
        private static final long serialVersionUID = 6872510396445105075L;
        private org.apache.axis.MessageContext msgContext = null;
        
        /**
         * Convert an Axis1 MessageContext to a SOAPMessageContext. SOAPMessage context has setMessage() method allowing
         * the Generic Handler to modify the SOAP message.
         * 
         * A few properties are taken as is, setting with them change them on the Axis1 MessageContext. Some are 
         * translated and some are retrieved again only when the getMessage() is called.
         */
        public MessageContextImpl(org.apache.axis.MessageContext msgContext) {
            this.msgContext = msgContext; 

            // A client call object on the context marks the client side, so the message is
            // outbound; otherwise it is treated as inbound.
            direction = msgContext.getProperty(MessageContext.CALL)!=null?Direction.outbound:Direction.inbound;
            
            // request and response directly from Axis1   
            request = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
            response = (HttpServletResponse) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);

            // Service name: from the client-side WSDL service, otherwise from the server-side service
            Service wsdlService = (Service)msgContext.getProperty(Call.WSDL_SERVICE);
            // A client-side WSDL service takes precedence even when its name is null; the
            // server-side service is then not consulted.
            if(wsdlService!=null){
                QName serviceName = wsdlService.getServiceName();
                if (serviceName!=null){
                    this.service = serviceName.getLocalPart();
                }
            } else {
                SOAPService soapService = msgContext.getService();
                String serviceName = null;
                if (soapService != null) {
                    serviceName = soapService.getName();
                }
                
                if (serviceName != null) {
                    this.service = serviceName;
                }          
            }
            
            if (service == null) {
                logger.warn("Service name was not set. May cause problems in case filters are used.");                
            }
            
            username = msgContext.getUsername();
            password = msgContext.getPassword();
            
            // A snapshot of all properties. Changes to additional properties are not written back
            // to the Axis1 context.
            Iterator<String> propertyNames = msgContext.getAllPropertyNames();
            while(propertyNames.hasNext()){
                String propertyName = propertyNames.next();
                Object propertyValue = msgContext.getProperty(propertyName);
                setAdditionalProperty(propertyName, propertyValue);
            }
            
            
        }
        
        
        /**
         * Always writes both credentials back, so clearing one in the wrapper clears it on the
         * Axis1 context.
         */
        public void  analyzeChanges(){   
            // credentials 
            msgContext.setUsername(username);
            msgContext.setPassword(password);
        }
        
        /**
         * Use to set the message bytes
         * @param bytes
         */
        private void setMessage(byte[] bytes)  {
            // Replaces the content of the current message's SOAP part in place, so getMessage()
            // afterwards returns the same message object with the new content.
            SOAPPart part = (SOAPPart)msgContext.getCurrentMessage().getSOAPPart();
            part.setCurrentMessage( bytes, SOAPPart.FORM_BYTES);
        }
        
        
		/**
		 * @return the current soap message 
		 */
		public SOAPMessage getMessage() {
			return msgContext.getCurrentMessage();
        }
        
        public void updateMessage(byte[] bytes) {
            setMessage(bytes);
        }
        
        public void addElementToSOAPHeader(Node header, Element element) throws SOAPException {
            // Axis1 header elements are appended as they are; any other element is deep-copied
            // through SAAJ.
            if (element instanceof SOAPHeaderElement) {
                header.appendChild(element);    
            } else {
                appendNode( (SOAPElement) header, element);
            }
        }
        
        /**
         * Use the SAAJ implementation to create the requested element
         * @param dest - where to append
         * @param source - who to append
         * @throws SOAPException 
         */
        private void appendNode(SOAPElement dest, Node source) throws SOAPException {
            String localName = source.getLocalName();
            // DOM Level 1 nodes have no local name, so the qualified node name is used instead.
            if (localName == null) {
                localName = source.getNodeName();
            }
            String namespaceURI = source.getNamespaceURI();
            String prefix = source.getPrefix();
            Name childName = soapFactory.createName(localName, prefix, namespaceURI);
            SOAPElement child = dest.addChildElement(childName);
            
            // Add the attributes
            NamedNodeMap attrs = source.getAttributes();
            if(attrs != null) {
                for(int i = 0; i < attrs.getLength(); i++) {
                    Node att = attrs.item(i);
                    String attLocalName = att.getLocalName();
                    if(attLocalName == null) {
                        attLocalName = att.getNodeName();
                    }
                    String attPrefix = att.getPrefix();
                    String attURI = att.getNamespaceURI();
                    // Only the default namespace declaration is skipped. A prefixed declaration
                    // has the prefix as its local name and is copied as an attribute.
                    if(!attLocalName.equals("xmlns")) {
                        Name attName = soapFactory.createName(attLocalName, attPrefix, attURI);
                        child.addAttribute(attName, att.getNodeValue());
                    }
                }
            }
            
            // Now to the elements again
            NodeList children = source.getChildNodes();
            if(children != null) {
                for(int i = 0; i < children.getLength(); i++) {
                    Node inchild = children.item(i);
                    // Comments are copied as text content, not as comments. Any other non-text
                    // node is copied as an element.
                    if(inchild.getNodeType() == Node.TEXT_NODE ||
                            inchild.getNodeType() == Node.CDATA_SECTION_NODE ||
                            inchild.getNodeType() == Node.COMMENT_NODE) {                        
                        child.addTextNode(inchild.getTextContent());                   
                    } else {
                        appendNode(child, inchild);
                    }
                }
            }
        }
        
        public Object buildSAMLAssertion(Node node) throws Exception {
            // The SAML assertion is rebuilt from the node's string form, encoded as UTF-8, which
            // the parser reads when the string declares no encoding.
            String samlChildAsString = node.toString();
            ByteArrayInputStream samlAsStream = new ByteArrayInputStream(samlChildAsString.getBytes("UTF-8"));
            return SamlHelper.create(samlAsStream);
        }
        
        public void addCookie(String cookieName, String cookieValue) {
            // Name and value are joined unescaped, e.g. "sid" and "42" give "sid=42".
            String cookie = cookieName + "=" + cookieValue;
            SOAPMessage message = getMessage();
            MimeHeaders mimeHeaders = message.getMimeHeaders();
            // Appended to the current message's MIME headers, so repeated calls add several Cookie
            // headers rather than replacing one.
            mimeHeaders.addHeader(Constants.HEADER_COOKIE, cookie);
        }
        
        /**
         * @return always SOAP
         */
        public EngineType getEngineType(){
            return EngineType.SOAP;
        }

        
    }
}
