/* Stand-in for the host platform (not the real one): a socket or server socket that a selector watches. */
package org.zenbeto.aos.io;

public interface AosSelectableResource {
}
