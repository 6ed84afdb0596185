/* Stand-in for the host platform (not the real one): the identity of an agent. */
package org.zenbeto.aos.systemservices.communicator.structs;

public class AgentID extends StringId {

    public AgentID(String value) {
        super(value);
    }
}
