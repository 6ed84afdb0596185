/* Stand-in for the host platform (not the real one): the identifier of a service. */
package org.zenbeto.aos.systemservices.communicator.structs;

public class ServiceID extends StringId {

    public ServiceID(String value) {
        super(value);
    }
}
