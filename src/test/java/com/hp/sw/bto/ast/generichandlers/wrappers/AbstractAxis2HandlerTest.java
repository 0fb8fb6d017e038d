/*
 * Runs a subclass of AbstractAxis2Handler against Axis2 message contexts built in memory, with
 * handler bodies given as lambdas to WrapperFixtures.invoker. It checks that the wrapper takes the
 * direction from the flow and exposes the engine type, service name and context properties. It
 * also checks that credentials, cookies and envelope edits made through the generic context end up
 * on the Axis2 context, and that a failed invocation comes out as an AxisFault whose cause is the
 * original exception.
 */
package com.hp.sw.bto.ast.generichandlers.wrappers;

import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.NS;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.SAML;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.describe;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.invoker;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.parse;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.rewrite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sw.bto.ast.generichandlers.GenericHandlerInvocationException;
import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.GenericHandlersInvoker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.httpclient.Header;
import org.junit.Test;

/**
 * The Axis2 1.2 wrapper on real Axis2 message contexts of an in-process configuration context.
 */
public class AbstractAxis2HandlerTest {

    /** The user's Axis2 handler: runs the chain that its chainId parameter names. */
    static class Axis2Handler extends AbstractAxis2Handler {
        private static final long serialVersionUID = 1L;
        private final GenericHandlersInvoker invoker;

        /**
         * The chainId parameter is added only when an id is given. The unknown-id case below shows
         * that its value reaches invoke as chainId.
         */
        Axis2Handler(String chainId, GenericHandlersInvoker invoker) throws AxisFault {
            HandlerDescription description = new HandlerDescription("generic");
            if (chainId != null) {
                description.addParameter(new Parameter("chainId", chainId));
            }
            init(description);
            this.invoker = invoker;
        }

        protected void invoke(MessageContext context, String chainId) throws Exception {
            // false asks the invoker to run every chain that applies rather than stop after the
            // first one.
            invoker.runGenericHandlers(context, chainId, false);
        }
    }

    /**
     * Filled by the lambdas: first the describe text, then the SAML assertion built by the
     * context.
     */
    final List<Object> seen = new ArrayList<Object>();

    /**
     * Builds an empty configuration context and a SOAP 1.1 envelope whose body holds one echo
     * element with the text hello. flow is IN_FLOW or OUT_FLOW.
     */
    private static org.apache.axis2.context.MessageContext message(int flow) throws Exception {
        ConfigurationContext configurationContext = ConfigurationContextFactory.createEmptyConfigurationContext();
        org.apache.axis2.context.MessageContext msgContext = new org.apache.axis2.context.MessageContext();
        msgContext.setConfigurationContext(configurationContext);
        msgContext.setAxisService(new AxisService("EchoService"));
        SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        OMElement echo = factory.createOMElement("echo", factory.createOMNamespace(NS, "e"));
        echo.setText("hello");
        envelope.getBody().addChild(echo);
        msgContext.setEnvelope(envelope);
        // The wrapper derives the direction from this field, as the two tests show for IN_FLOW and
        // OUT_FLOW.
        msgContext.FLOW = flow;
        // Appears as the last word of the describe text.
        msgContext.setProperty("example", "property");
        return msgContext;
    }

    @Test
    public void wrapperWritesChangesBackToTheAxis2Context() throws Exception {
        org.apache.axis2.context.MessageContext msgContext = message(org.apache.axis2.context.MessageContext.IN_FLOW);
        new Axis2Handler("inbound", invoker(context -> {
            seen.add(describe(context));
            rewrite(context);
            seen.add(context.buildSAMLAssertion(parse(SAML)));
        })).invoke(msgContext);

        // The text gives the direction from IN_FLOW, the SOAP engine type, the service name from
        // the AxisService, and the example property.
        assertEquals("inbound SOAP EchoService property", seen.get(0));
        WrapperFixtures.assertSaml(seen.get(1));
        // Credentials set on the generic context end up as an Authenticator in the Axis2 options,
        // with preemptive authentication on.
        HttpTransportProperties.Authenticator auth = (HttpTransportProperties.Authenticator)
                msgContext.getOptions().getProperty(HTTPConstants.AUTHENTICATE);
        assertEquals("alice", auth.getUsername());
        assertEquals("secret", auth.getPassword());
        assertTrue(auth.getPreemptiveAuthentication());
        // Each cookie becomes its own Cookie header in the HTTP_HEADERS property, in the order the
        // cookies were added.
        assertEquals(Arrays.asList(new Header("Cookie", "A=1"), new Header("Cookie", "B=2")),
                msgContext.getProperty(HTTPConstants.HTTP_HEADERS));

        SOAPEnvelope envelope = msgContext.getEnvelope();
        // Edits made to the envelope through the generic context are visible on the Axis2 envelope
        // afterwards.
        assertEquals("rewritten", envelope.getBody().getFirstElement().getText());
        // The added header element keeps its namespace, a namespaced attribute, a plain attribute
        // and a child element with text.
        OMElement token = envelope.getHeader().getFirstChildWithName(new QName(NS, "Token"));
        assertEquals("session", token.getAttributeValue(new QName(NS, "kind")));
        assertEquals("yes", token.getAttributeValue(new QName("plain")));
        assertEquals("token-text", token.getFirstElement().getText());
    }

    @Test
    public void directionComesFromTheFlowAndErrorsBecomeAxisFaults() throws Exception {
        // With OUT_FLOW and no chain id, the describe text reports outbound.
        new Axis2Handler(null, invoker(context -> seen.add(describe(context)))).invoke(message(org.apache.axis2.context.MessageContext.OUT_FLOW));
        assertEquals("outbound SOAP EchoService property", seen.get(0));
        try {
            // The id "unknown" makes the invoker throw GenericHandlerInvocationException, which
            // the wrapper rethrows as the cause of an AxisFault.
            new Axis2Handler("unknown", invoker(context -> seen.add(describe(context)))).invoke(message(org.apache.axis2.context.MessageContext.IN_FLOW));
            fail("the handler's exception must come out");
        } catch (AxisFault fault) {
            assertTrue(fault.getCause() instanceof GenericHandlerInvocationException);
        }
    }
}
