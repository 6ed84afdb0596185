/* Stand-in for the host platform (not the real one): a message could not be sent over a platform socket. */
package org.zenbeto.aos.service;

public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
