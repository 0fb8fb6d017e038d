/*
 * Publishes a JAX-WS reference-implementation endpoint on a free local port and calls it through a
 * PAYLOAD-mode Dispatch client, with the wrapper as the only handler on each side. Each handler
 * runs once per message in each direction. The seen list therefore holds a client outbound entry,
 * then an endpoint inbound entry with five inspected values, then endpoint outbound, then client
 * inbound: nine entries in all. The client rewrite turns into HTTP Basic credentials, merged
 * Cookie headers, a SOAP header token and a changed body at the endpoint. A second client whose
 * handler throws checks that the exception surfaces as a WebServiceException. The endpoint is
 * stopped in a finally block.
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

import com.hp.sw.bto.ast.generichandlers.MessageContext;
import com.hp.sw.bto.ast.generichandlers.invokers.Direction;
import com.hp.sw.bto.ast.generichandlers.invokers.GenericHandlersInvoker;
import com.hp.sw.bto.ast.generichandlers.utils.SaajUtils;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The JAX-WS wrapper in the JAX-WS reference implementation: an endpoint published on 127.0.0.1
 * and a client, each with the wrapper in its handler chain.
 */
public class AbstractJaxWSHandlerTest {

    static {
        // Axis2 1.2 on the same class path registers its own JAX-WS and SAAJ implementations;
        // a JAX-WS user of the reference implementation chooses it like this.
        System.setProperty("javax.xml.ws.spi.Provider", "com.sun.xml.ws.spi.ProviderImpl");
        System.setProperty("javax.xml.soap.MetaFactory", "com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl");
        // SOAP 1.1 factories, which match the SOAP11HTTP_BINDING that the client port uses.
        System.setProperty("javax.xml.soap.MessageFactory", "com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl");
        System.setProperty("javax.xml.soap.SOAPFactory", "com.sun.xml.messaging.saaj.soap.ver1_1.SOAPFactory1_1Impl");
    }

    /**
     * targetNamespace is NS, so the e:echo element in ECHO_HELLO addresses this operation.
     */
    @WebService(serviceName = "EchoService", targetNamespace = NS)
    public static class Echo {
        @WebMethod
        public String echo(String text) {
            return text;
        }
    }

    /** The user's JAX-WS handler: runs the chains of the message's direction. */
    static class JaxWSHandler extends AbstractJaxWSHandler {
        private final GenericHandlersInvoker invoker;

        JaxWSHandler(GenericHandlersInvoker invoker) {
            this.invoker = invoker;
        }

        /**
         * The handler argument is ignored; a null chain id makes the invoker run the chains
         * registered for the message's direction.
         */
        protected void invoke(MessageContext context, AbstractJaxWSHandler handler) throws Exception {
            invoker.runGenericHandlers(context, null, false);
        }
    }

    /**
     * Indices 0 to 8 follow the order of the message flow: client out, endpoint in with five
     * details, endpoint out, client in.
     */
    final List<Object> seen = new ArrayList<Object>();

    /**
     * arg0 is the JAX-WS default name for an unnamed first parameter, and its ">hello<" text is
     * what rewrite replaces.
     */
    private static final String ECHO_HELLO = "<e:echo xmlns:e=\"" + NS + "\"><arg0>hello</arg0></e:echo>";

    private static Dispatch<Source> client(String address, GenericHandlersInvoker invoker) {
        QName serviceName = new QName(NS, "EchoService");
        QName portName = new QName(NS, "EchoPort");
        Service service = Service.create(serviceName);
        service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, address);
        // PAYLOAD mode sends and returns only the body content, so the Source is the echo element
        // rather than a whole envelope.
        Dispatch<Source> dispatch = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
        // The handler chain is set on the binding, with this one wrapper as its only handler.
        dispatch.getBinding().setHandlerChain(Collections.<Handler>singletonList(new JaxWSHandler(invoker)));
        return dispatch;
    }

    @Test
    public void handlersRunOnTheClientAndTheEndpoint() throws Exception {
        // The endpoint is created but not yet published, so its handler chain is in place before
        // any request can arrive.
        Endpoint endpoint = Endpoint.create(new Echo());
        endpoint.getBinding().setHandlerChain(Collections.<Handler>singletonList(new JaxWSHandler(invoker(context -> {
            seen.add("endpoint " + describe(context));
            // Details are read only on the request, so the endpoint's outbound pass adds just its
            // description (index 7).
            if (context.getDirection() == Direction.inbound) {
                // JAX-WS request headers map names to lists of values, which is why the assertions
                // compare against lists.
                Map<?, ?> headers = (Map<?, ?>) context.getAdditionalProperty("javax.xml.ws.http.request.headers");
                seen.add(headers.get("Authorization"));
                seen.add(headers.get("Cookie"));
                seen.add(SaajUtils.getSOAPHeader(context).getElementsByTagNameNS(NS, "Token").item(0));
                // The assertion is built from a freshly parsed element, not one taken from the
                // message.
                seen.add(context.buildSAMLAssertion(parse(SAML)));
                seen.add(context.getMessage().getSOAPBody().getTextContent());
            }
        }))));
        int port;
        // Binding port 0 gets a free port number; the socket closes before publish so the endpoint
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/echo";
        endpoint.publish(address);
        try {
            Dispatch<Source> dispatch = client(address, invoker(context -> {
                seen.add("client " + describe(context));
                if (context.getDirection() == Direction.outbound) {
                    rewrite(context);
                }
            }));
            dispatch.getRequestContext().put("example", "property");
            // An existing Cookie header; the endpoint later sees ["app=0", "A=1", "B=2"], so the
            // wrapper appends the added cookies after the values already present.
            dispatch.getRequestContext().put("javax.xml.ws.http.request.headers",
                    Collections.singletonMap("Cookie", Collections.singletonList("app=0")));
            DOMResult response = new DOMResult();
            // The response Source is transformed into a DOM so the echoed text can be read.
            TransformerFactory.newInstance().newTransformer().transform(
                    dispatch.invoke(new StreamSource(new StringReader(ECHO_HELLO))), response);
            assertEquals("rewritten", ((Document) response.getNode()).getDocumentElement().getTextContent());

            assertEquals("client outbound SOAP EchoService property", seen.get(0));
            assertEquals("endpoint inbound SOAP EchoService null", seen.get(1));
            // Basic credentials are the Base64 encoding of "username:password" as set by rewrite.
            String basic = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8"));
            assertEquals(Arrays.asList(basic), seen.get(2));
            assertEquals(Arrays.asList("app=0", "A=1", "B=2"), seen.get(3));
            WrapperFixtures.assertToken((Element) seen.get(4));
            WrapperFixtures.assertSaml(seen.get(5));
            assertEquals("rewritten", seen.get(6));
            assertEquals("endpoint outbound SOAP EchoService null", seen.get(7));
            // The client's inbound pass still sees "property", because it reads the same request
            // context that was filled before the call.
            assertEquals("client inbound SOAP EchoService property", seen.get(8));

            // This handler throws on the outbound pass, before anything is sent.
            Dispatch<Source> failing = client(address, invoker(context -> {
                throw new IllegalStateException("refused by the client");
            }));
            try {
                failing.invoke(new StreamSource(new StringReader(ECHO_HELLO)));
                fail("the handler's exception must come out");
            } catch (WebServiceException e) {
                // The wrapper's failure keeps the handler's message inside the WebServiceException
                // text.
                assertTrue(e.toString(), e.getMessage().contains("refused by the client"));
            }
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            endpoint.stop();
        }
    }
}
