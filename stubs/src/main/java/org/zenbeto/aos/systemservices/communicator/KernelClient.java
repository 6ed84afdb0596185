/* Stand-in for the host platform (not the real one): the handle on the kernel that the host hands to services; it carries nothing here. */
package org.zenbeto.aos.systemservices.communicator;

public class KernelClient {
}
