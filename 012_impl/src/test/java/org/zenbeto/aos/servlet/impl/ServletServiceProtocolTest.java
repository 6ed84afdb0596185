/*
 * Drives ServletServiceImpl directly, without a Host. start attaches a port setting, inits the
 * service on a local Endpoint and runs its loop on a daemon thread. The test acts as the clients,
 * over AosSockets driven by an AosSocketMessageHandler. send follows each message with a port
 * request and reads the matching reply, which shows that the service has handled the message
 * before it. The tests then inspect authMap, nameToAuthMap and authToNameMap to check name claims
 * and their release on close, and check that a request whose client closes ends with HTTP 500.
 */
package org.zenbeto.aos.servlet.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.io.AosSocketFactory;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.service.AosSocketMessageHandler;
import org.zenbeto.aos.service.AosSocketMessageHandler.Event;
import org.zenbeto.aos.service.AosSocketMessageHandler.EventType;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.servlet.api.ServletServiceMessage;

/** What the service answers its clients over the platform sockets, and how it keeps their names. */
public class ServletServiceProtocolTest {

    static final AuthInfo A = new AuthInfo(AuthInfo.Type.AgentID, "a");
    static final AuthInfo B = new AuthInfo(AuthInfo.Type.AgentID, "b");
    static final AuthInfo NAME = new AuthInfo(AuthInfo.Type.Name, "n");

    ServletServiceImpl service = new ServletServiceImpl();
    Endpoint endpoint = new Endpoint("servlets");
    AosSocketMessageHandler client;

    AosSocket connect(AuthInfo identity) throws Exception {
        AosSocket socket = new AosSocketFactory(null, null).createSocket(endpoint);
        // The identity sent here is what the service keys its clients by, as authMap's keys show
        // below.
        socket.exchangeIndentityInfo(identity);
        return socket;
    }

    /** Sends the message, then a port request, and gives the port response: the service has handled both. */
    ServletServiceMessage send(AosSocket socket, ServletServiceMessage message) throws Exception {
        client.sendMessage(socket, message, true);
        ServletServiceMessage request = ServletServiceMessage.createPortRequest();
        client.sendMessage(socket, request, true);
        // After one step of the handler, the next event must be data on this same socket.
        client.step();
        Event event = client.getNextEvent(false);
        assertEquals(EventType.Data, event.getType());
        assertSame(socket, event.getResource());
        ServletServiceMessage response = (ServletServiceMessage) event.getMessage().getMessage();
        // The reply carries the request's UUID, so it answers this port request and not the
        // message sent before it.
        assertEquals(request.getUUID(), response.getUUID());
        return response;
    }

    /** The service on the given HTTP port, its event loop on a thread of its own. */
    private Thread start(int port) throws Exception {
        // The HTTP port is passed in the attach map under the key port.
        service.attach(Collections.singletonMap("port", "" + port), null);
        service.init(null, null, endpoint);
        Thread run = new Thread(service::run);
        run.setDaemon(true);
        // Daemon, so the loop cannot keep the JVM alive; each test shuts the handler down and
        // joins this thread.
        run.start();
        return run;
    }

    @Test(timeout = 30000)
    public void portRequestAndNameClaims() throws Exception {
        int port = ServletServiceJobsTest.freePort();
        Thread run = start(port);
        try {
            AosSocket a = connect(A);
            AosSocket b = connect(B);
            client = new AosSocketMessageHandler(a);
            client.add(b);

            // Only the port response is read; receiving it shows that the SetName was handled
            // first.
            ServletServiceMessage response = send(a, new ServletServiceMessage(ServletServiceMessage.Type.SetName, "n"));
            assertEquals(new HashSet<AuthInfo>(Arrays.asList(A, B)), service.authMap.keySet());
            assertEquals(ServletServiceMessage.Type.PortResponse, response.getType());
            // The port in the response equals the one attached.
            assertEquals(port, response.getObject());
            // the first claim holds; a second client's claim of the same name is ignored
            send(b, new ServletServiceMessage(ServletServiceMessage.Type.SetName, "n"));
            assertEquals(A, service.nameToAuthMap.get(NAME));
            assertNull(service.authToNameMap.get(B));

            // a closes: both ends see it, and the name is free for b
            client.close(a);
            // Closing a also yields a Close event for a on this end.
            client.step();
            Event closed = client.getNextEvent(false);
            assertEquals(EventType.Close, closed.getType());
            assertSame(a, closed.getResource());
            // By the time b's claim is handled, the service has dropped a together with its name.
            send(b, new ServletServiceMessage(ServletServiceMessage.Type.SetName, "n"));
            assertFalse(service.authMap.containsKey(A));
            assertEquals(B, service.nameToAuthMap.get(NAME));
            assertEquals(NAME, service.authToNameMap.get(B));
        } finally {
            // Shutting down in finally lets the run thread end even after a failed assertion, and
            // join waits for it.
            service.handler.shutdown();
            run.join();
        }
        // The loop ended with the handler shut down.
        assertTrue(service.handler.isShutDown());
    }

    @Test(timeout = 30000)
    public void clientClosingWithoutAnswerEndsTheRequest() throws Exception {
        int port = ServletServiceJobsTest.freePort();
        Thread run = start(port);
        try {
            AosSocket a = connect(A);
            client = new AosSocketMessageHandler(a);
            send(a, new ServletServiceMessage(ServletServiceMessage.Type.SetName, "n"));
            FutureTask<Integer> get = new FutureTask<Integer>(() ->
                    ((HttpURLConnection) new URL("http://localhost:" + port + "/Name/n/x").openConnection()).getResponseCode());
            new Thread(get).start();
            // the request reaches the client, which closes without answering
            client.step();
            // The forwarded request is the next event on a.
            ServletServiceMessage request = (ServletServiceMessage) client.getNextEvent(false).getMessage().getMessage();
            assertEquals(ServletServiceMessage.Type.HttpRequest, request.getType());
            client.close(a);
            // Closing a without a reply makes the service end the waiting HTTP request with 500.
            assertEquals(500, (int) get.get());
        } finally {
            service.handler.shutdown();
            run.join();
        }
    }
}
