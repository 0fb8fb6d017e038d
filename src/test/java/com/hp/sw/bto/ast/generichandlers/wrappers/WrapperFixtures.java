package com.hp.sw.bto.ast.generichandlers.wrappers;

import static org.junit.Assert.assertEquals;

import com.hp.sw.bto.ast.generichandlers.GenericHandler;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;
import com.hp.sw.bto.ast.generichandlers.invokers.GenericHandlersInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerChainInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerInvoker;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.SAMLAssertion;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * What the SOAP wrappers' tests share: the elements that handlers put into messages, and the
 * user's way of joining an invoker to a wrapper.
 */
final class WrapperFixtures {

    static final String NS = "urn:generichandlers:test";

    /** A SAML 1.1 assertion as an identity provider would send it. */
    static final String SAML = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\""
            + " MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_assertion1\" Issuer=\"test-issuer\""
            + " IssueInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\""
            + " AuthenticationInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:Subject><saml:NameIdentifier>alice</saml:NameIdentifier></saml:Subject>"
            + "</saml:AuthenticationStatement></saml:Assertion>";

    /** A namespaced element with a prefixed and a plain attribute, a nested child and text. */
    static final String TOKEN = "<t:Token xmlns:t=\"" + NS + "\" t:kind=\"session\" plain=\"yes\">"
            + "<t:Value>token-text</t:Value></t:Token>";

    private WrapperFixtures() {
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** Checks that a header element received is the TOKEN, as a DOM element. */
    static void assertToken(Element token) {
        assertEquals(NS, token.getNamespaceURI());
        assertEquals("Token", token.getLocalName());
        assertEquals("session", token.getAttributeNS(NS, "kind"));
        assertEquals("yes", token.getAttribute("plain"));
        Element value = (Element) token.getElementsByTagNameNS(NS, "Value").item(0);
        assertEquals("token-text", value.getFirstChild().getNodeValue());
    }

    static void assertSaml(Object assertion) {
        assertEquals("_assertion1", ((SAMLAssertion) assertion).getId());
        assertEquals("test-issuer", ((SAMLAssertion) assertion).getIssuer());
    }

    /**
     * An invoker with a chain for each direction that runs the handler; each chain is also
     * registered under its direction's name as chain id.
     */
    static GenericHandlersInvoker invoker(GenericHandler handler) {
        GenericHandlersInvoker invoker = new GenericHandlersInvoker();
        for (Direction direction : Direction.values()) {
            HandlerInvoker handlerInvoker = new HandlerInvoker();
            handlerInvoker.addGenericHandler(handler);
            HandlerChainInvoker chain = new HandlerChainInvoker(direction, handlerInvoker);
            invoker.putHandlerChainInvoker(direction.name(), chain);
            if (direction == Direction.inbound) {
                invoker.addHandlerChainInvokerToInbound(chain);
            } else {
                invoker.addHandlerChainInvokerToOutbound(chain);
            }
        }
        return invoker;
    }
}
