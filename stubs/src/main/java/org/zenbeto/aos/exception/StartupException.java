/* Stand-in for the host platform (not the real one): a service or client that cannot start. */
package org.zenbeto.aos.exception;

public class StartupException extends Exception {

    public StartupException(String message) {
        super(message);
    }

    public StartupException(String message, Throwable cause) {
        super(message, cause);
    }
}
