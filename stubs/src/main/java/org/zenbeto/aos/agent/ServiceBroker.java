/* Stand-in for the host platform (not the real one): hands a caller the services it binds. */
package org.zenbeto.aos.agent;

public interface ServiceBroker {

    Object bind(Class<?> type) throws Exception;

    void release(Object service);
}
