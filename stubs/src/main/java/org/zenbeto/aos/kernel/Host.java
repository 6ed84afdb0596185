/* Stand-in for the host platform (not the real one): the small host program. It starts the
 * services named on its command line, then runs the agents, and binds services for them. */
package org.zenbeto.aos.kernel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.zenbeto.aos.agent.Agent;
import org.zenbeto.aos.agent.ServiceBroker;
import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.io.AosSocketFactory;
import org.zenbeto.aos.service.AbstractDefaultService;
import org.zenbeto.aos.service.AbstractService;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.service.AuthServiceClient;
import org.zenbeto.aos.service.ServiceClient;
import org.zenbeto.aos.service.StoppableServiceClient;
import org.zenbeto.aos.systemservices.communicator.KernelClient;
import org.zenbeto.aos.systemservices.communicator.structs.AgentHandle;
import org.zenbeto.aos.systemservices.communicator.structs.AgentID;
import org.zenbeto.aos.systemservices.communicator.structs.ServiceID;

public class Host {

    static final String USAGE = "usage: Host [-s ServiceClass [-c ClientClass] [name=value ...]]..."
            + " [-a AgentClass [argument ...]]...";

    /** Pause between the starts of two agents, so that the earlier one is ready first. */
    static final long AGENT_START_PAUSE = 2000;

    private final KernelClient kernel = new KernelClient();
    private final Cookie cookie = new Cookie();
    private final List<Running> services = new ArrayList<Running>();
    private final List<Thread> agents = new ArrayList<Thread>();
    private final CountDownLatch stopped = new CountDownLatch(1);

    private static class Running {
        final Object service;
        final Class<?> clientClass;
        final Endpoint endpoint;

        Running(Object service, Class<?> clientClass, Endpoint endpoint) {
            this.service = service;
            this.clientClass = clientClass;
            this.endpoint = endpoint;
        }
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        int i = 0;
        while (i < args.length) {
            String kind = args[i++];
            if (i >= args.length || !(kind.equals("-s") || kind.equals("-a"))) {
                System.err.println(USAGE);
                System.exit(2);
            }
            String className = args[i++];
            String clientClass = null;
            List<String> rest = new ArrayList<String>();
            while (i < args.length && !args[i].equals("-s") && !args[i].equals("-a")) {
                if (kind.equals("-s") && args[i].equals("-c") && i + 1 < args.length) {
                    clientClass = args[i + 1];
                    i += 2;
                } else {
                    rest.add(args[i++]);
                }
            }
            if (kind.equals("-s")) {
                Map<String, String> arguments = new HashMap<String, String>();
                for (String a : rest) {
                    int eq = a.indexOf('=');
                    arguments.put(eq < 0 ? a : a.substring(0, eq), eq < 0 ? "" : a.substring(eq + 1));
                }
                host.startService(className, clientClass, arguments);
            } else {
                if (!host.agents.isEmpty()) {
                    Thread.sleep(AGENT_START_PAUSE);
                }
                host.startAgent(className, rest.toArray(new String[0]));
            }
        }
        if (!host.agents.isEmpty()) {
            // With agents, the host ends when they have all ended; without, it serves until killed.
            host.joinAgents();
            host.stop();
            System.exit(0);
        }
        host.stopped.await();
    }

    /** Creates the service; an AbstractService also gets its endpoint, init and a thread for run. */
    public Object startService(String className, String clientClassName, Map<String, String> arguments)
            throws Exception {
        Class<?> type = Class.forName(className);
        Object service = type.getDeclaredConstructor().newInstance();
        Endpoint endpoint = null;
        if (service instanceof AbstractService) {
            AbstractService s = (AbstractService) service;
            endpoint = new Endpoint(type.getSimpleName() + "-" + UUID.randomUUID());
            s.attach(arguments, broker(serviceIdentity(type), null));
            s.init(kernel, cookie, endpoint);
            Thread t = new Thread(s::run, type.getSimpleName());
            t.setDaemon(true);
            t.start();
        }
        synchronized (services) {
            services.add(new Running(service, clientClassName == null ? null : Class.forName(clientClassName), endpoint));
        }
        System.out.println("Host started service " + className);
        return service;
    }

    /** A service's own identity: its class name without a trailing "Impl", e.g. ServletService. */
    static AuthInfo serviceIdentity(Class<?> type) {
        return new AuthInfo(new ServiceID(type.getSimpleName().replaceFirst("Impl$", "")));
    }

    /** Creates the agent with a handle of its own and runs it on a thread of its own. */
    public Agent startAgent(String className, String... args) throws Exception {
        Agent agent = (Agent) Class.forName(className).getDeclaredConstructor().newInstance();
        AgentHandle handle = new AgentHandle(UUID.randomUUID().toString());
        agent.attach(handle, args, broker(new AuthInfo(handle), new AuthInfo(new AgentID(handle.toString()))), stopped);
        Thread t = new Thread(agent, agent.getClass().getSimpleName() + "-" + handle);
        agents.add(t);
        t.start();
        System.out.println("Host started agent " + className + " with handle " + handle);
        return agent;
    }

    public void joinAgents() throws InterruptedException {
        for (Thread t : agents) {
            t.join();
        }
    }

    /** Stops the services; waitForCompletion returns in every agent. */
    public void stop() {
        stopped.countDown();
        synchronized (services) {
            for (Running r : services) {
                if (r.service instanceof AbstractService) {
                    ((AbstractService) r.service).stop();
                }
            }
        }
    }

    /**
     * The broker of one caller. A client class named for a running service is created, told the
     * client identity, joined to the service by a socket and initialised; a service object that
     * is an AbstractDefaultService is handed out behind a proxy that makes each call as the caller.
     */
    ServiceBroker broker(AuthInfo caller, AuthInfo clientIdentity) {
        return new ServiceBroker() {
            public Object bind(Class<?> type) throws Exception {
                List<Running> running;
                synchronized (services) {
                    running = new ArrayList<Running>(services);
                }
                for (Running r : running) {
                    if (r.clientClass != null && type.isAssignableFrom(r.clientClass)) {
                        Object client = r.clientClass.getDeclaredConstructor().newInstance();
                        if (client instanceof AuthServiceClient) {
                            ((AuthServiceClient) client).setIdentity(clientIdentity != null ? clientIdentity : caller);
                        }
                        ((ServiceClient) client).init(new AosSocketFactory(kernel, cookie).createSocket(r.endpoint));
                        return client;
                    }
                    if (type.isInstance(r.service) && r.service instanceof AbstractDefaultService) {
                        return ((AbstractDefaultService) r.service).sessionProxy(type, caller);
                    }
                }
                throw new StartupException("No running service offers " + type.getName());
            }

            public void release(Object service) {
                if (service instanceof StoppableServiceClient) {
                    ((StoppableServiceClient) service).stop();
                }
            }
        };
    }
}
