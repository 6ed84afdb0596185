/* Stand-in for the host platform (not the real one): the handle of a running agent. */
package org.zenbeto.aos.systemservices.communicator.structs;

public class AgentHandle extends StringId {

    public AgentHandle(String value) {
        super(value);
    }
}
