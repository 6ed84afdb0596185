/* Stand-in for the host platform (not the real one): a service client that is stopped on release. */
package org.zenbeto.aos.service;

public interface StoppableServiceClient {

    void stop();
}
