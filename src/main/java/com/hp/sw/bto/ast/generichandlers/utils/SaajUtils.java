/*
 * Static helpers that reach the SAAJ envelope and header of the message held by a
 * SOAPMessageContext, adding a header when the envelope has none, and serialize a SOAPMessage into
 * an in-memory byte stream.
 */
package com.hp.sw.bto.ast.generichandlers.utils;

import com.hp.sw.bto.ast.generichandlers.SOAPMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

public class SaajUtils {
    
    /**
     * Private constructor keeps the class from being instantiated, since every member is static.
     */
    private SaajUtils(){};
        
    public static SOAPEnvelope getEnvelope(SOAPMessageContext msgContext) throws SOAPException {
        SOAPMessage soapMessage = msgContext.getMessage();
        return soapMessage.getSOAPPart().getEnvelope();
    }
    
    public static SOAPHeader getOrCreateSOAPHeader(SOAPEnvelope envelope) throws SOAPException {
        SOAPHeader header = envelope.getHeader();
        // A message may arrive without a header element; adding one here lets callers append
        // header entries without their own null check.
        if (header == null) {
           header = envelope.addHeader();
        }
        return header;
    }
    
    public static SOAPHeader getSOAPHeader(SOAPMessageContext msgContext) throws SOAPException {
        SOAPEnvelope envelope = getEnvelope(msgContext);
        return getOrCreateSOAPHeader(envelope);
    }
    
    /**
     * The stream is returned unclosed and holds the full serialized message; read it with
     * toByteArray or toString.
     */
    public static ByteArrayOutputStream getMessageAsStream(SOAPMessage message) throws SOAPException, IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        message.writeTo(stream);
        return stream;
    }   
}
