/* Stand-in for the host platform (not the real one): accepts the connections made to a service's endpoint. */
package org.zenbeto.aos.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.systemservices.communicator.KernelClient;

public class AosServerSocket implements AosSelectableResource {

    private static final Map<Endpoint, AosServerSocket> BOUND = new HashMap<Endpoint, AosServerSocket>();

    private final Endpoint endpoint;
    private final LinkedList<AosSocket> pending = new LinkedList<AosSocket>();
    private boolean closed;

    public AosServerSocket(KernelClient kernel, Cookie cookie, Endpoint endpoint) throws IOException {
        synchronized (AosSocket.LOCK) {
            if (BOUND.containsKey(endpoint)) {
                throw new IOException("Endpoint " + endpoint + " is already bound");
            }
            BOUND.put(endpoint, this);
        }
        this.endpoint = endpoint;
    }

    /** Waits for the next connection. */
    public AosSocket accept() throws IOException {
        synchronized (AosSocket.LOCK) {
            while (pending.isEmpty() && !closed) {
                try {
                    AosSocket.LOCK.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("accept interrupted");
                }
            }
            if (closed) {
                throw new IOException("Server socket on " + endpoint + " is closed");
            }
            return pending.removeFirst();
        }
    }

    public void close() {
        synchronized (AosSocket.LOCK) {
            closed = true;
            BOUND.remove(endpoint);
            AosSocket.LOCK.notifyAll();
        }
    }

    boolean isReadable() {
        return !pending.isEmpty();
    }

    /** Connects to the server socket bound to the endpoint and gives the caller's end. */
    static AosSocket connect(Endpoint endpoint) throws IOException {
        synchronized (AosSocket.LOCK) {
            AosServerSocket server = BOUND.get(endpoint);
            if (server == null) {
                throw new ConnectException("Nothing listens on endpoint " + endpoint);
            }
            AosSocket[] ends = AosSocket.pair();
            server.pending.add(ends[1]);
            AosSocket.LOCK.notifyAll();
            return ends[0];
        }
    }
}
