/* Stand-in for the host platform (not the real one): the call of a service method that is running now, and who made it. */
package org.zenbeto.aos.service;

public class Session {

    private final AuthInfo authInfo;

    Session(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }
}
