package org.zenbeto.aos.services.jms;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.openwire.OpenWireFormatFactory;
import org.apache.activemq.util.JMSExceptionSupport;
import org.zenbeto.aos.io.AosSocket;

/**
 * ActiveMQ connection factory that can reach the broker over an AosSocket instead of a network
 * address. The socket is handed to the transport through ObjectPool.
 */
public class AosActiveMQConnectionFactory extends ActiveMQConnectionFactory {
    
    
    /**
     * The aos channel to connect to.
     */
    private AosSocket aos = null;
    
    /**
     * The connection produced by this class.
     * 
     * A factory is currently only allowed to create a single connection.
     */
    private Connection conn = null;
    
    /**
     * A statistics object. Used internally by ActiveMQ.
     */
    private JMSStatsImpl factoryStats = new JMSStatsImpl();
    
    /**
     * Creates a factory for the given broker URL.
     * 
     * @param brokerURL
     */
    public AosActiveMQConnectionFactory(String brokerURL) {
        super(brokerURL);
    }
    
    /**
     * Creates an Activemq connection factory that uses an socket.
     * @param aos
     */
    public AosActiveMQConnectionFactory(AosSocket aos) {
        // ActiveMQ looks up transports by URI only, so the socket is parked in ObjectPool and only
        // its handle travels inside the URI.
        super(createSocketUri(aos));
    }
    
    /**
     * Generates a new handle for the given socket and creates the 
     * appropriate URI. The socket can then be reconstructed from the 
     * handle in {@link AosTransportFactory#createTransport(URI, WireFormat)}.
     * 
     * @param aos The socket we want to connect to. 
     * @return The aos://socket URI for the given socket.
     */
    private static String createSocketUri(AosSocket aos) {
        // create a unique handle and put the socket underneath
        UUID handle = ObjectPool.put(new ObjectPool.Entry(aos, null, null));
        
        try {
            // create an aos://socket URI
            // the socket host will be ignored anyway
            URI uri = new URI("aos://socket");
            // embed the handle into the URI and return the URI string
            return ObjectPool.embed(uri, handle);
        } catch (URISyntaxException e) {
            throw new AssertionError("Unable to create aos://socket uri");
        }
    }
    
    
    /**
     * {@inheritDoc}
     * 
     * This implementation also handles the case when this factory was
     * prepared for communication over an AOS socket.
     */
    @Override
    public Connection createConnection() throws JMSException {
        if (aos == null) {
            return super.createConnection();
        } else {
            // Each factory hands out at most one AOS connection; a second call throws
            // JMSException.
            if (conn == null) {
                conn = createAosActiveMQConnection();
                return conn;
            } else {
                throw new JMSException("Only a single AOS connection allowed!");
            }
        }
    }
    
    
    private ActiveMQConnection createAosActiveMQConnection() throws JMSException {

        OpenWireFormatFactory wff = new OpenWireFormatFactory();

        ActiveMQConnection connection = null;
        try {

            AosTransport transport = new AosTransport(wff.createWireFormat(), aos);
            
            // The transport is started only after the connection has been created on it and
            // configured, so the connection is in place for the first commands.
            connection = createActiveMQConnection(transport, factoryStats);

            configureConnection(connection);

            transport.start();

            // clientID is the inherited factory setting and is applied only when one was
            // configured.
            if (clientID != null) {
                connection.setDefaultClientID(clientID);
            }

            return connection;
        } catch (JMSException e) {
            // Errors from close are swallowed so that the original exception reaches the caller.
            try {
                connection.close();
            } catch (Throwable ignore) {
            }
            throw e;
        } catch (Exception e) {
            try {
                connection.close();
            } catch (Throwable ignore) {
            }
            // Any other failure is wrapped in a JMSException that names the broker URL and the
            // cause.
            throw JMSExceptionSupport.create("Could not connect to broker URL: " + brokerURL + ". Reason: " + e, e);
        }
    }

}
