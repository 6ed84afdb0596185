/* Stand-in for the host platform (not the real one): the agent-side part of a service, joined to it by a socket. */
package org.zenbeto.aos.service;

import org.zenbeto.aos.exception.StartupException;
import org.zenbeto.aos.io.AosSocket;

public interface ServiceClient {

    void init(AosSocket socket) throws StartupException;
}
