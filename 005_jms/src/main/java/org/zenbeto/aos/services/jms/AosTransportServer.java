package org.zenbeto.aos.services.jms;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.activemq.command.BrokerInfo;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.TransportServerThreadSupport;
import org.apache.activemq.util.ServiceStopper;
import org.apache.activemq.wireformat.WireFormat;
import org.apache.activemq.wireformat.WireFormatFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zenbeto.aos.io.AosServerSocket;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.kernel.Endpoint;

/**
 * An activemq transport server that accepts {@link AosSocket}s on the endpoint that the uuid of
 * its URI names in the {@link ObjectPool}. Each accepted socket is handed to the accept listener
 * as an {@link AosTransport}, configured by the {@link AosTransportFactory}.
 */
public class AosTransportServer extends TransportServerThreadSupport {

    private static final Log log = LogFactory.getLog(AosTransportServer.class);

    private final AosTransportFactory transportFactory;

    private WireFormatFactory wireFormatFactory;

    private Map<String, Object> transportOptions = new HashMap<String, Object>();

    private AosServerSocket serverSocket;

    public AosTransportServer(AosTransportFactory transportFactory, URI location) {
        super(location);
        this.transportFactory = transportFactory;
        setDaemon(true);
    }

    public void setWireFormatFactory(WireFormatFactory wireFormatFactory) {
        this.wireFormatFactory = wireFormatFactory;
    }

    /**
     * Options given to every accepted transport.
     */
    public void setTransportOption(Map<String, Object> transportOptions) {
        this.transportOptions = transportOptions;
    }

    /**
     * Opens the server socket on the endpoint that the URI's uuid names in the pool.
     */
    public void bind() throws IOException {
        UUID uuid = ObjectPool.getObjectUUID(getConnectURI());
        ObjectPool.Entry entry = ObjectPool.get(uuid);
        if (entry == null || !(entry.getObject() instanceof Endpoint)) {
            throw new IOException("No endpoint for " + getConnectURI());
        }
        serverSocket = new AosServerSocket(entry.getKernel(), entry.getCookie(), (Endpoint) entry.getObject());
    }

    /**
     * Accepts sockets until stopped.
     */
    public void run() {
        while (!isStopped() && !isStopping()) {
            AosSocket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!isStopped() && !isStopping()) {
                    onAcceptError(e);
                }
                return;
            }
            try {
                WireFormat format = wireFormatFactory.createWireFormat();
                Transport transport = transportFactory.serverConfigure(new AosTransport(format, socket), format,
                        new HashMap<String, Object>(transportOptions));
                getAcceptListener().onAccept(transport);
            } catch (Exception e) {
                log.error("Could not accept socket " + socket.getLocalPort(), e);
                socket.close();
            }
        }
    }

    @Override
    protected void doStop(ServiceStopper stopper) throws Exception {
        if (serverSocket != null) {
            serverSocket.close();
        }
        super.doStop(stopper);
    }

    public void setBrokerInfo(BrokerInfo brokerInfo) {
    }

    /**
     * @return null: an aos server has no network address.
     */
    public InetSocketAddress getSocketAddress() {
        return null;
    }
}
