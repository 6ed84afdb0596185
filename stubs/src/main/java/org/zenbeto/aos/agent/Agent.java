/* Stand-in for the host platform (not the real one): the base of agents; the host runs run() on a thread of its own. */
package org.zenbeto.aos.agent;

import java.util.concurrent.CountDownLatch;

import org.zenbeto.aos.log.Log;
import org.zenbeto.aos.log.Logging;
import org.zenbeto.aos.systemservices.communicator.structs.AgentHandle;

public abstract class Agent implements Runnable {

    private final Log log = Logging.getLog(Logging.Type.agent, getClass());
    private AgentHandle handle;
    private String[] args = new String[0];
    private ServiceBroker broker;
    private CountDownLatch hostStopped;

    public abstract void run();

    public ServiceBroker getServiceBroker() {
        return broker;
    }

    public Log getLog() {
        return log;
    }

    public AgentHandle getPrimaryHandle() {
        return handle;
    }

    public String[] getArgs() {
        return args;
    }

    /** Returns when the host stops. */
    public void waitForCompletion() {
        try {
            hostStopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Host side: called before run. */
    public void attach(AgentHandle handle, String[] args, ServiceBroker broker, CountDownLatch hostStopped) {
        this.handle = handle;
        this.args = args;
        this.broker = broker;
        this.hostStopped = hostStopped;
    }
}
