/*
 * Checks how ObjectPool writes a pool UUID into an aos URI as a uuid query parameter and reads it
 * back. It also checks that the transport factory accepts each pooled socket handle only once.
 */
package org.zenbeto.aos.services.jms;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.TransportFactory;
import org.junit.Test;
import org.zenbeto.aos.io.AosServerSocket;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.io.AosSocketFactory;
import org.zenbeto.aos.kernel.Endpoint;

public class ObjectPoolTest {

    @Test
    public void embedsTheHandleIntoTheQueryAndParsesItBack() throws Exception {
        UUID handle = UUID.randomUUID();
        String plain = ObjectPool.embed(new URI("aos://socket"), handle);
        assertEquals("aos://socket?uuid=" + handle, plain);
        String withQuery = ObjectPool.embed(new URI("aos://socket?trace=true"), handle);
        // An existing query keeps its parameters, and the uuid is appended after an ampersand.
        assertEquals("aos://socket?trace=true&uuid=" + handle, withQuery);
        assertEquals(handle, ObjectPool.getObjectUUID(new URI(plain)));
        assertEquals(handle, ObjectPool.getObjectUUID(new URI(withQuery)));
        // The parameter name is read without regard to case and may follow other parameters.
        assertEquals(handle, ObjectPool.getObjectUUID(new URI("aos://x?a=b&UUID=" + handle)));
        assertNull(ObjectPool.getObjectUUID(new URI("aos://socket")));
        assertNull(ObjectPool.getObjectUUID(new URI("aos://socket?trace=true")));
        // A null handle gives no URI string at all.
        assertNull(ObjectPool.embed(new URI("aos://socket"), null));
    }

    /** A socket handle serves one transport; a used or unknown handle is refused. */
    @Test
    public void transportFactoryRefusesAHandleNoLongerValid() throws Exception {
        Endpoint endpoint = new Endpoint("ObjectPoolTest-" + UUID.randomUUID());
        // The server socket on the endpoint lets the factory open a connected socket; null kernel
        // and cookie are enough for this.
        AosServerSocket server = new AosServerSocket(null, null, endpoint);
        AosSocket socket = new AosSocketFactory(null, null).createSocket(endpoint);
        // The socket goes into the pool and its UUID into the URI, which connect below turns into
        // an AosTransport.
        URI uri = new URI(ObjectPool.embed(new URI("aos://socket"), ObjectPool.put(new ObjectPool.Entry(socket, null, null))));
        try {
            Transport transport = TransportFactory.connect(uri);
            assertNotNull(transport.narrow(AosTransport.class));
            // The first connect used up the handle, so the same URI is now refused, as is a URI
            // with no uuid at all.
            assertRefused(uri);
            assertRefused(new URI("aos://socket"));
        } finally {
            socket.close();
            server.close();
        }
    }

    private static void assertRefused(URI uri) throws Exception {
        try {
            TransportFactory.connect(uri);
            fail(uri + " accepted");
        } catch (UnknownHostException expected) {
            assertEquals("UUID from URL no longer valid!!", expected.getMessage());
        }
    }
}
