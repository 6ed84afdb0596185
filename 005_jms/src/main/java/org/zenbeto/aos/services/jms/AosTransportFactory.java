/*
 * Builds ActiveMQ transports and transport servers that run over AOS sockets instead of network
 * addresses. A URI carries only a uuid query parameter, which createTransport resolves through
 * ObjectPool to either an Endpoint, opened into a fresh socket, or a ready AosSocket, then wraps
 * in an AosTransport. compositeConfigure then layers optional logging, an inactivity monitor and
 * OpenWire version negotiation around that transport before the base class adds its own wrappers.
 * doBind is the server-side counterpart, configuring an AosTransportServer from the URI's query
 * options.
 */
package org.zenbeto.aos.services.jms;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.activemq.openwire.OpenWireFormat;
import org.apache.activemq.transport.InactivityMonitor;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.TransportFactory;
import org.apache.activemq.transport.TransportLoggerFactory;
import org.apache.activemq.transport.TransportServer;
import org.apache.activemq.transport.WireFormatNegotiator;
import org.apache.activemq.util.IOExceptionSupport;
import org.apache.activemq.util.IntrospectionSupport;
import org.apache.activemq.util.URISupport;
import org.apache.activemq.wireformat.WireFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.io.AosSocketFactory;
import org.zenbeto.aos.kernel.Endpoint;

/**
 * A factory to create an {@link AosTransport} for activemq.
 *
 */
public class AosTransportFactory extends TransportFactory {

    private static final Log log = LogFactory.getLog(AosTransportFactory.class);

    @Override
    public synchronized TransportServer doBind(URI uri) throws IOException {
    	
    	log.info("binding to uRI " + uri);
        // Options are parsed from the URI query into a mutable copy, because the calls below take
        // entries out of it as they apply them.
        try {
            AosTransportServer server = new AosTransportServer(this, uri);
            Map<String, String> options = new HashMap<String, String>(URISupport.parseParamters(uri));
            server.setWireFormatFactory(createWireFormatFactory(options));
            IntrospectionSupport.setProperties(server, options);
            Map<String, Object> transportOptions = IntrospectionSupport.extractProperties(options, "transport.");
            server.setTransportOption(transportOptions);
            server.bind();
            return server;
        } catch (URISyntaxException e) {
            // A malformed URI query is rethrown as an IOException so that doBind keeps its
            // declared exception type.
            throw IOExceptionSupport.create(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Transport compositeConfigure(Transport transport, WireFormat format, Map options) {

        Transport result = transport;

        // The AosTransport is located within the chain handed in, so its settings can be read even
        // if it is already wrapped.
        AosTransport aosTransport = transport.narrow(AosTransport.class);
        
        // The uuid handle has already served its purpose in createTransport and is dropped so that
        // it is not applied as a property; only the first spelling found is removed, lowercase
        // before uppercase.
        if(options.containsKey("uuid")) {
            options.remove("uuid");
        } else if(options.containsKey("UUID")) {
            options.remove("UUID");
        }
        
        IntrospectionSupport.setProperties(aosTransport, options);

        if (aosTransport.isTrace()) {
            try {
                // Logging wraps the transport only when trace is set; if the logger cannot be
                // built, the error is logged and the unwrapped transport is kept.
                result = TransportLoggerFactory.getInstance().createTransportLogger(result, aosTransport.getLogWriterName(), aosTransport
                                .isDynamicManagement(), aosTransport.isStartLogging(), aosTransport.getJmxPort());
            } catch (Throwable e) {
                log.error("Could not create TransportLogger object for: " + aosTransport.getLogWriterName() + ", reason: " + e, e);
            }
        }
        
        // Only use the InactivityMonitor if it is enabled for this transport.
        if (isUseInactivityMonitor(result)) {
            // isUseInactivityMonitor returns true here, so every chain gets a monitor, and the
            // remaining options are applied to it as well.
            result = new InactivityMonitor(result, format);
            IntrospectionSupport.setProperties(result, options);
        }
        
        // Only use the WireFormatNegotiator for the OpenWire format.
        if( format instanceof OpenWireFormat ) {
            // The negotiator becomes the outermost of these layers and uses the minimum version
            // configured on the AosTransport.
            result = new WireFormatNegotiator(result, (OpenWireFormat)format, aosTransport.getMinmumWireFormatVersion());        
        }

        return super.compositeConfigure(result, format, options);
    }
    

    
    private String getOption(Map<String, String> options, String key, String def) {
        String rc = options.remove(key);
        if( rc == null ) {
            rc = def;
        }
        return rc;
    }
    
    /**
     * Tells whether the given transport is wrapped in an inactivity monitor.
     * @return always true.
     */
    protected boolean isUseInactivityMonitor(Transport transport) {
        return true;
    }

    @Override
    protected Transport createTransport(URI location, WireFormat wf) throws UnknownHostException, IOException {
        URI localLocation = null;
        String path = location.getPath();
        // see if the path is a local URI location
        if (path != null && path.length() > 0) {
            int localPortIndex = path.indexOf(':');
            try {
                Integer.parseInt(path.substring(localPortIndex + 1, path.length()));
                String localString = location.getScheme() + ":/" + path;
                localLocation = new URI(localString);
            } catch (Exception e) {
                log.warn("path isn't a valid local location for TcpTransport to use", e);
            }
        }
        
        // A query without a uuid yields a null handle, which finds no entry and so also ends in
        // the UnknownHostException below.
        UUID objRef = ObjectPool.getObjectUUID(location);
        ObjectPool.Entry entry = ObjectPool.get(objRef);
        if(entry == null) {
            throw new UnknownHostException("UUID from URL no longer valid!!");
        }
        Object object = entry.getObject();
        
        AosSocket socket = null;
        // An Endpoint entry stays in the pool, and each call opens a new socket through the stored
        // kernel and cookie, so the same URI can connect repeatedly.
        if(object instanceof Endpoint) {
            AosSocketFactory socketFactory = new AosSocketFactory(entry.getKernel(), entry.getCookie());
            log.debug("Transport factory init from endpoint");
            socket = socketFactory.createSocket((Endpoint)object);
            
        } else if(object instanceof AosSocket) {
            log.debug("Transport factory init from socket");
            socket = (AosSocket)object;
            // A socket can back only one transport, so its handle is removed; a second transport
            // for the same URI then fails as no longer valid.
            ObjectPool.remove(objRef);
        } else {
            throw new UnknownHostException("Unable to connect to " + location);
        }
        return new AosTransport(wf, socket);
    }

    
}
