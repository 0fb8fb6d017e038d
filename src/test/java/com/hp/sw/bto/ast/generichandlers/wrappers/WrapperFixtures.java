/*
 * Holds the shared pieces of the SOAP wrapper tests: the namespaces, the SAML and token XML, a
 * describe string, the rewrite that client handlers apply, and the checks for what arrives.
 * invoker builds a GenericHandlersInvoker whose inbound and outbound chains both run a single
 * handler. That handler passes the context, cast to SOAPMessageContext, to a test lambda. Each
 * chain is reachable by its direction's name for the Axis wrapper's chainId, and through the
 * direction lists for the JAX-WS wrapper's null chain id.
 */
package com.hp.sw.bto.ast.generichandlers.wrappers;

import static org.junit.Assert.assertEquals;

import com.hp.sw.bto.ast.generichandlers.AbstractGenericHandler;
import com.hp.sw.bto.ast.generichandlers.GenericHandler;
import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.SOAPMessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;
import com.hp.sw.bto.ast.generichandlers.invokers.GenericHandlersInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerChainInvoker;
import com.hp.sw.bto.ast.generichandlers.invokers.HandlerInvoker;
import com.hp.sw.bto.ast.generichandlers.utils.SaajUtils;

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

    /**
     * The namespace of the echo service and of TOKEN; handlers find the Token header element by
     * it.
     */
    static final String NS = "urn:generichandlers:test";

    /**
     * Handlers look up the Assertion element in the SOAP header by this namespace.
     */
    static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";

    /** A SAML 1.1 assertion as an identity provider would send it. */
    static final String SAML = "<saml:Assertion xmlns:saml=\"" + SAML_NS + "\""
            + " MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_assertion1\" Issuer=\"test-issuer\""
            + " IssueInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\""
            + " AuthenticationInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:Subject><saml:NameIdentifier>alice</saml:NameIdentifier></saml:Subject>"
            + "</saml:AuthenticationStatement></saml:Assertion>";

    /** A namespaced element with a prefixed and a plain attribute, a nested child and text. */
    static final String TOKEN = "<t:Token xmlns:t=\"" + NS + "\" t:kind=\"session\" plain=\"yes\">"
            + "<t:Value>token-text</t:Value></t:Token>";

    /**
     * Only static members, so no instances are made.
     */
    private WrapperFixtures() {
    }

    /** What a handler sees: direction, engine type, service name and the "example" property. */
    static String describe(MessageContext context) {
        // A missing property prints as "null", for example "inbound SOAP EchoService null" on the
        // Axis server.
        return context.getDirection() + " " + context.getEngineType() + " " + context.getServicePattern() + " "
                + context.getAdditionalProperty("example");
    }

    /**
     * What the tests' handlers do to a request: credentials, "hello" in the body rewritten, the
     * token into the header, two cookies.
     */
    static void rewrite(SOAPMessageContext context) throws Exception {
        context.setUsername("alice");
        context.setPassword("secret");
        // The message is serialized as UTF-8 text, edited as a string and parsed back by
        // updateMessage.
        String xml = SaajUtils.getMessageAsStream(context.getMessage()).toString("UTF-8");
        // Only element text that is exactly "hello" changes: "<arg0>hello</arg0>" becomes
        // "<arg0>rewritten</arg0>".
        context.updateMessage(xml.replace(">hello<", ">rewritten<").getBytes("UTF-8"));
        // The header is fetched after updateMessage, so the token goes into the message that
        // carries the rewritten body.
        context.addElementToSOAPHeader(SaajUtils.getSOAPHeader(context), parse(TOKEN));
        // Two cookies; the tests expect them as separate values, after any Cookie values already
        // present.
        context.addCookie("A", "1");
        context.addCookie("B", "2");
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI, getLocalName and getAttributeNS on the
        // parsed elements would not see the namespaces that the checks compare.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** Checks that a header element received is the TOKEN, as a DOM element. */
    static void assertToken(Element token) {
        assertEquals(NS, token.getNamespaceURI());
        assertEquals("Token", token.getLocalName());
        // The prefixed attribute is read by namespace and the plain one by name, so both kinds are
        // checked after transfer.
        assertEquals("session", token.getAttributeNS(NS, "kind"));
        assertEquals("yes", token.getAttribute("plain"));
        Element value = (Element) token.getElementsByTagNameNS(NS, "Value").item(0);
        // Expects the text node to be Value's first child, so no whitespace may be inserted before
        // it.
        assertEquals("token-text", value.getFirstChild().getNodeValue());
    }

    static void assertSaml(Object assertion) {
        // A result that is not a SAMLAssertion fails here with a ClassCastException.
        assertEquals("_assertion1", ((SAMLAssertion) assertion).getId());
        assertEquals("test-issuer", ((SAMLAssertion) assertion).getIssuer());
    }

    /** A handler's work on a SOAP message. */
    interface Action {
        /**
         * Unlike Runnable, this allows checked exceptions, so the lambdas can call the SAAJ
         * helpers directly.
         */
        void run(SOAPMessageContext context) throws Exception;
    }

    /**
     * An invoker with a chain for each direction whose handler does the action; each chain is also
     * registered under its direction's name as chain id.
     */
    static GenericHandlersInvoker invoker(final Action action) {
        // One handler instance is shared by both chains, so the same action runs on requests and
        // responses.
        GenericHandler handler = new AbstractGenericHandler() {
            public void invoke(MessageContext messagecontext) throws Exception {
                // The cast assumes the wrappers supply a SOAP context.
                action.run((SOAPMessageContext) messagecontext);
            }
        };
        GenericHandlersInvoker invoker = new GenericHandlersInvoker();
        // For each direction the chain is registered under its name, "inbound" or "outbound", for
        // lookup by chain id, and also added to that direction's list for runs without an id.
        for (Direction direction : Direction.values()) {
            HandlerInvoker handlerInvoker = new HandlerInvoker();
            handlerInvoker.addGenericHandler(handler);
            HandlerChainInvoker chain = new HandlerChainInvoker(direction, handlerInvoker);
            invoker.putHandlerChainInvoker(direction.name(), chain);
            // Every direction other than inbound goes to the outbound list.
            if (direction == Direction.inbound) {
                invoker.addHandlerChainInvokerToInbound(chain);
            } else {
                invoker.addHandlerChainInvokerToOutbound(chain);
            }
        }
        return invoker;
    }
}
