/* Stand-in for the host platform (not the real one): the token the host hands to services and sockets; it carries nothing here. */
package org.zenbeto.aos.kernel;

public class Cookie {
}
