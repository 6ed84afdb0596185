package org.zenbeto.aos.services.jms.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.service.AbstractService;
import org.zenbeto.aos.services.jms.ObjectPool;
import org.zenbeto.aos.systemservices.communicator.KernelClient;

/** A thin wrapper around an ActiveMQ broker.
 */
public class ActiveMQJmsServiceImpl extends AbstractService {

    public static final boolean TCP_SERVER = true;

    public static final int TCP_SERVER_PORT = 9889;

    private static final Log log = LogFactory.getLog(ActiveMQJmsServiceImpl.class);

    private BrokerService broker = null;


    public void run() {
        // nothing to do, the broker is running
    }


    public void stop() {
        stopBroker(broker);
    }


    public void init(KernelClient kernel,
                     Cookie cookie,
                     Endpoint brokerEp) throws StartupException {

        ObjectPool.Entry entry =
            new ObjectPool.Entry(brokerEp, kernel, cookie);

        UUID uuid = ObjectPool.put(entry);
        String serverURI;

        try {
            // embed places the UUID returned by put into the connector URI, linking it to the
            // pooled entry.
            serverURI = ObjectPool.embed(new URI("aos://ActiveMQJmsService"), uuid);
        } catch (URISyntaxException ex) {
            throw new StartupException("Problem creating MQ service URI",
                                       ex);
        }

        broker = new BrokerService();

        try {
            // JMX is off, so the broker registers no management beans.
            broker.setUseJmx(false);
            broker.addConnector(serverURI);
            if (TCP_SERVER) {
                // This connector binds to localhost only, on port 9889.
                broker.addConnector("tcp://localhost:" + TCP_SERVER_PORT);
            }
            broker.start();

        } catch (Exception e) {
            log.error("Problem starting broker, shutting down service", e);
            // A partly started broker is stopped before rethrowing, so connectors already opened
            // are released.
            stopBroker(broker);
            throw new StartupException("Problem starting ActiveMQ broker", e);
        }
    }


    private static void stopBroker(BrokerService bs) {
        try {
            // Errors while stopping are only logged, so neither stop nor the startup error path
            // throws from here.
            bs.stop();
        } catch (Exception e) {
            log.error("Problem stopping broker", e);
        }
    }
}
