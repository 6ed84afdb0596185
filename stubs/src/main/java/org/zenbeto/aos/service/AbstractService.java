/* Stand-in for the host platform (not the real one): a service that the host starts on an endpoint of
 * its own and runs on a thread of its own. */
package org.zenbeto.aos.service;

import java.util.HashMap;
import java.util.Map;

import org.zenbeto.aos.agent.ServiceBroker;
import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.systemservices.communicator.KernelClient;

public abstract class AbstractService implements Service {

    private Map<String, String> arguments = new HashMap<String, String>();
    private ServiceBroker broker;

    public abstract void init(KernelClient kernel, Cookie cookie, Endpoint ep) throws StartupException;

    public abstract void run();

    public void stop() {
    }

    /** The value given as name=value on the host's command line, or null. */
    public String getArgument(String name) {
        return arguments.get(name);
    }

    /** Binds other services under this service's own identity. */
    public ServiceBroker getServiceBroker() {
        return broker;
    }

    /** Host side: called before init. */
    public void attach(Map<String, String> arguments, ServiceBroker broker) {
        this.arguments = arguments;
        this.broker = broker;
    }
}
