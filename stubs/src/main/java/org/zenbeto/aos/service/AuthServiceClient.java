/* Stand-in for the host platform (not the real one): a service client that is told its agent's identity before init. */
package org.zenbeto.aos.service;

public interface AuthServiceClient {

    void setIdentity(AuthInfo identity);
}
