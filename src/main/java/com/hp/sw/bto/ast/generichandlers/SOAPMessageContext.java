package com.hp.sw.bto.ast.generichandlers;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP view of the message. Handlers that rewrite the message as raw bytes pass them to
 * updateMessage so the context holds the new content.
 */
public interface SOAPMessageContext extends MessageContext {

    /**
     * returns the saopMessage in context. changes in messag should be done to the context in order to be reflected in the message
     */
    public SOAPMessage getMessage();

    /**
     * update the message in context with the new marshalled soapMessage
     */
    public void updateMessage(byte[] marshalledSoapMessage);

    /**
     * adds the element to the SOAP message header
     * 
     * @throws SOAPException in case of soap header can not be found
     */
    public void addElementToSOAPHeader(Node node, Element toElement) throws SOAPException;

	/**
	 * Creates SAML on the message context
	 * @param samlConfigurationOM SAML configuration node
	 * @return the created assertion
	 * @throws Exception Exception
	 */
    public Object buildSAMLAssertion(Node samlConfigurationOM) throws Exception;

}
