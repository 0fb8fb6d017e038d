/*
 * Runs the Axis wrapper inside a real Axis client engine and an in-process AxisServer, connected
 * by the local transport. The client handler adds a SAML header and then applies
 * WrapperFixtures.rewrite. The server handler records what it received, and the test then checks
 * what each wrapper copied back onto its Axis MessageContext. A second deployed service names a
 * chain id that its invoker lacks, which shows that the handler's exception reaches the caller as
 * an AxisFault. The seen list collects values in the order the handlers ran, and each handler's
 * contexts list keeps the Axis context it was given.
 */
package com.hp.sw.bto.ast.generichandlers.wrappers;

import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.NS;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.describe;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.invoker;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.rewrite;
import static com.hp.sw.bto.ast.generichandlers.wrappers.WrapperFixtures.SAML;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.GenericHandlersInvoker;
import com.hp.sw.bto.ast.generichandlers.utils.SaajUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The Axis 1.4 wrapper in a real client engine and an in-process AxisServer, over the local
 * transport.
 */
public class AbstractAxisHandlerTest {

    /**
     * The reply is whatever text arrived in the request body, so it shows the client-side rewrite
     * of "hello" to "rewritten".
     */
    public static class EchoService {
        public String echo(String text) {
            return text;
        }
    }

    /** The user's Axis handler: runs the chain that its chainId option names. */
    static class AxisHandler extends AbstractAxisHandler {
        private static final long serialVersionUID = 1L;
        /**
         * Keeps every Axis context this handler is invoked with, so the test can read the
         * username, password and MIME headers that the wrapper wrote back.
         */
        final List<org.apache.axis.MessageContext> contexts = new ArrayList<org.apache.axis.MessageContext>();
        private final GenericHandlersInvoker invoker;

        AxisHandler(String chainId, GenericHandlersInvoker invoker) {
            setOption("chainId", chainId);
            this.invoker = invoker;
        }

        /**
         * The context is recorded before delegating, so it is kept even when the wrapped chain
         * throws.
         */
        public void invoke(org.apache.axis.MessageContext msgContext) throws AxisFault {
            contexts.add(msgContext);
            super.invoke(msgContext);
        }

        /**
         * For the LockedService handler the id is "unknown" and its invoker has no chains, so this
         * call fails with "Could not find handler chain with id: unknown".
         */
        protected void invoke(MessageContext context, String chainId) throws Exception {
            invoker.runGenericHandlers(context, chainId, false);
        }
    }

    /**
     * Filled in run order: client description, server description, token element, SAML assertion,
     * server request message.
     */
    final List<Object> seen = new ArrayList<Object>();

    /** A service as a deployment descriptor would make it: named, with the handler in its request flow. */
    private static SOAPService service(String name, AxisHandler requestHandler) {
        // The handler goes into the request flow with no response handler, and RPCProvider serves
        // the className option; allowedMethods "*" exposes echo.
        SOAPService service = new SOAPService(requestHandler, new RPCProvider(), null);
        service.setName(name);
        service.setOption("className", EchoService.class.getName());
        service.setOption("allowedMethods", "*");
        return service;
    }

    private static Call call(AxisServer server, String serviceName) throws Exception {
        // The client Service's QName local part, EchoClient, is what describe reports as the
        // service on the client side.
        Call call = (Call) new Service(new QName(NS, "EchoClient")).createCall();
        // The local transport dispatches to the given server in-process, and setRemoteService
        // picks the deployed service by its name.
        LocalTransport transport = new LocalTransport(server);
        transport.setRemoteService(serviceName);
        call.setTransport(transport);
        call.setOperationName(new QName(serviceName, "echo"));
        return call;
    }

    @Test
    public void handlersRunInTheClientAndTheServerEngines() throws Exception {
        AxisHandler clientHandler = new AxisHandler("outbound", invoker(context -> {
            seen.add(describe(context));
            String xml = SaajUtils.getMessageAsStream(context.getMessage()).toString("UTF-8");
            // This assumes the serialized request has a soapenv:Body tag and no header yet; if the
            // tag is not found, replace changes nothing and no assertion reaches the server.
            context.updateMessage(xml.replace("<soapenv:Body>", "<soapenv:Header>" + SAML + "</soapenv:Header><soapenv:Body>")
                    .getBytes("UTF-8"));
            rewrite(context);
        }));
        AxisHandler serverHandler = new AxisHandler("inbound", invoker(context -> {
            seen.add(describe(context));
            seen.add(SaajUtils.getSOAPHeader(context).getElementsByTagNameNS(NS, "Token").item(0));
            seen.add(context.buildSAMLAssertion(SaajUtils.getSOAPHeader(context).getElementsByTagNameNS(
                    WrapperFixtures.SAML_NS, "Assertion").item(0)));
            seen.add(context.getMessage());
        }));
        SimpleProvider config = new SimpleProvider();
        config.deployService("EchoService", service("EchoService", serverHandler));
        // This handler gets an empty invoker, so its "unknown" chain id cannot resolve.
        config.deployService("LockedService", service("LockedService", new AxisHandler("unknown", new GenericHandlersInvoker())));
        AxisServer server = new AxisServer(config);

        Call call = call(server, "EchoService");
        // Visible to the client handler as the additional property "example"; it does not cross to
        // the server, where describe shows null.
        call.setProperty("example", "property");
        call.setClientHandlers(clientHandler, null);
        // EchoService echoes the body, so "rewritten" proves the client's updateMessage reached
        // the wire.
        assertEquals("rewritten", call.invoke(new Object[] {"hello"}));

        assertEquals("outbound SOAP EchoClient property", seen.get(0));
        org.apache.axis.MessageContext client = clientHandler.contexts.get(0);
        assertEquals("alice", client.getUsername());
        assertEquals("secret", client.getPassword());
        // The two cookies added by rewrite arrive as two separate Cookie MIME header values on the
        // request.
        assertArrayEquals(new String[] {"A=1", "B=2"}, client.getRequestMessage().getMimeHeaders().getHeader("Cookie"));

        assertEquals("inbound SOAP EchoService null", seen.get(1));
        org.apache.axis.MessageContext received = serverHandler.contexts.get(0);
        assertEquals("alice", received.getUsername());
        assertEquals("secret", received.getPassword());
        WrapperFixtures.assertToken((Element) seen.get(2));
        WrapperFixtures.assertSaml(seen.get(3));
        // The message the server handler saw is the very request object on the Axis context, not a
        // copy.
        assertSame(received.getRequestMessage(), seen.get(4));

        try {
            call(server, "LockedService").invoke(new Object[] {"hello"});
            fail("the handler's exception must reach the caller");
        } catch (AxisFault fault) {
            assertTrue(fault.getFaultString(), fault.getFaultString().contains("Could not find handler chain with id: unknown"));
        }
    }
}
