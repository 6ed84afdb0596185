/* Stand-in for the host platform (not the real one): a service whose object agents call directly;
 * each call runs in a session that names its caller. */
package org.zenbeto.aos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public abstract class AbstractDefaultService implements Service {

    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<Session>();

    public Session getCurrentSession() {
        return CURRENT.get();
    }

    /** Host side: this service seen through the interface, each call made as the caller. */
    public Object sessionProxy(Class<?> type, AuthInfo caller) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Session before = CURRENT.get();
            CURRENT.set(new Session(caller));
            try {
                return method.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                CURRENT.set(before);
            }
        });
    }
}
