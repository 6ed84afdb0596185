/* Stand-in for the host platform (not the real one): opens connections to service endpoints. */
package org.zenbeto.aos.io;

import java.io.IOException;

import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.systemservices.communicator.KernelClient;

public class AosSocketFactory {

    public AosSocketFactory(KernelClient kernel, Cookie cookie) {
    }

    public AosSocket createSocket(Endpoint endpoint) throws IOException {
        return AosServerSocket.connect(endpoint);
    }
}
