/* Stand-in for the host platform (not the real one): gives out the logs of services and agents. */
package org.zenbeto.aos.log;

import org.apache.commons.logging.LogFactory;

public final class Logging {

    public enum Type {
        service, agent
    }

    private Logging() {
    }

    public static Log getLog(Type type) {
        return new Log(LogFactory.getLog("aos." + type));
    }

    public static Log getLog(Type type, Class<?> source) {
        return new Log(LogFactory.getLog(source));
    }
}
