/* Stand-in for the host platform (not the real one): sends objects over platform sockets and hands
 * out what happens on them as events. Each object travels as Java serialization, one frame (its
 * length, then its bytes) per message. step() reads frames and accepts connections; the events wait
 * in a queue for getNextEvent. The handler object is also its queue's monitor. */
package org.zenbeto.aos.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.zenbeto.aos.io.AosSelectableResource;
import org.zenbeto.aos.io.AosServerSocket;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.io.AosSocketSelector;
import org.zenbeto.aos.log.Log;
import org.zenbeto.aos.log.Logging;

public class AosSocketMessageHandler implements Runnable {

    private static final Log log = Logging.getLog(Logging.Type.service, AosSocketMessageHandler.class);

    public enum EventType {
        Accept, Close, Data, Shutdown
    }

    /** A message as it arrived: its object is read from the bytes on request. */
    public static class Message {
        private final byte[] bytes;

        Message(byte[] bytes) {
            this.bytes = bytes;
        }

        /** The object sent; its class is looked up through the thread's context class loader first. */
        public Object getMessage() throws ClassNotFoundException {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    try {
                        return Class.forName(desc.getName(), false, loader);
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            }) {
                return in.readObject();
            } catch (IOException e) {
                throw new IllegalStateException("Damaged message", e);
            }
        }
    }

    /** Accept (resource: the new socket), Data (with its message), Close (the socket), Shutdown. */
    public static class Event {
        private final EventType type;
        private final AosSelectableResource resource;
        private final Message message;

        Event(EventType type, AosSelectableResource resource, Message message) {
            this.type = type;
            this.resource = resource;
            this.message = message;
        }

        public EventType getType() {
            return type;
        }

        public AosSelectableResource getResource() {
            return resource;
        }

        public Message getMessage() {
            return message;
        }
    }

    private final AosSocketSelector selector = new AosSocketSelector(null, null);
    /** What this handler watches, and closes on shutdown. */
    private final List<AosSelectableResource> resources = new ArrayList<AosSelectableResource>();
    private final LinkedList<Event> events = new LinkedList<Event>();
    private boolean shutDown;

    /** Accepts the connections made to the server socket. */
    public AosSocketMessageHandler(AosServerSocket serverSocket) {
        watch(serverSocket);
    }

    public AosSocketMessageHandler(AosSocket socket) {
        watch(socket);
    }

    /** Reads this socket too. */
    public void add(AosSocket socket) {
        watch(socket);
    }

    private void watch(AosSelectableResource resource) {
        synchronized (this) {
            resources.add(resource);
        }
        selector.add(new AosSelectableResource[]{resource});
    }

    /** Writes the object, serialized, as one frame; with flush, flushes the stream after it. */
    public void sendMessage(AosSocket socket, Object message, boolean flush) throws CommunicationException {
        if (socket == null) {
            throw new CommunicationException("No socket to send " + message + " on");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(message);
            out.close();
            byte[] frame = ByteBuffer.allocate(Integer.BYTES + bytes.size()).putInt(bytes.size()).put(bytes.toByteArray()).array();
            OutputStream stream = socket.getOutputStream();
            stream.write(frame);
            if (flush) {
                stream.flush();
            }
        } catch (IOException e) {
            throw new CommunicationException("Unable to send " + message, e);
        }
    }

    /** The next event; with block, waits for one. Null when there is none, and always once shut down and drained. */
    public synchronized Event getNextEvent(boolean block) {
        while (block && events.isEmpty() && !shutDown) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return events.poll();
    }

    /**
     * One round: waits until a watched resource is ready, then reads the frames that wait on each
     * socket (a Data event each, or a Close event once the socket is closed at either end), then
     * accepts each pending connection (an Accept event). Returns at once when shut down.
     */
    public void step() throws IOException {
        try {
            if (isShutDownRequested()) {
                return;
            }
            selector.select(true);
        } catch (InterruptedException e) {
            return;
        }
        // Events go out in the order they happened: what a watched socket holds (its frames, its
        // close) came before the connections that now wait to be accepted.
        Collection<AosSelectableResource> ready = selector.getReadable();
        for (AosSelectableResource r : ready) {
            if (r instanceof AosSocket) {
                read((AosSocket) r);
            }
        }
        for (AosSelectableResource r : ready) {
            if (r instanceof AosServerSocket) {
                AosSocket socket = ((AosServerSocket) r).accept();
                watch(socket);
                queue(new Event(EventType.Accept, socket, null));
            }
        }
    }

    private void read(AosSocket socket) {
        InputStream stream = socket.getInputStream();
        DataInputStream in = new DataInputStream(stream);
        try {
            do {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                queue(new Event(EventType.Data, socket, new Message(bytes)));
            } while (stream.available() > 0);
        } catch (IOException e) {
            // the end of the stream: one end has closed
            synchronized (this) {
                resources.remove(socket);
            }
            queue(new Event(EventType.Close, socket, null));
        }
    }

    private synchronized void queue(Event event) {
        events.add(event);
        notifyAll();
    }

    /** Steps until shutdown. */
    public void run() {
        while (!isShutDownRequested()) {
            try {
                step();
            } catch (Exception e) {
                log.error("Message handler failed, shutting down", e);
                shutdown();
            }
        }
    }

    /** Closes what the handler watches and queues a Shutdown event; later calls do nothing. */
    public void shutdown() {
        List<AosSelectableResource> held;
        synchronized (this) {
            if (shutDown) {
                return;
            }
            shutDown = true;
            queue(new Event(EventType.Shutdown, null, null));
            held = new ArrayList<AosSelectableResource>(resources);
            resources.clear();
        }
        selector.interrupt();
        for (AosSelectableResource r : held) {
            if (r instanceof AosServerSocket) {
                ((AosServerSocket) r).close();
            } else {
                ((AosSocket) r).close();
            }
        }
    }

    private synchronized boolean isShutDownRequested() {
        return shutDown;
    }

    /** Shut down, and every event handed out (the Shutdown event too). */
    public synchronized boolean isShutDown() {
        return shutDown && events.isEmpty();
    }

    /** Closes the socket; its Close event follows from step. */
    public void close(AosSocket socket) {
        socket.close();
    }
}
