/* Stand-in for the host platform (not the real one): who a caller is, by kind and name. */
package org.zenbeto.aos.service;

import java.io.Serializable;
import java.util.Objects;

import org.zenbeto.aos.systemservices.communicator.structs.AgentHandle;
import org.zenbeto.aos.systemservices.communicator.structs.AgentID;
import org.zenbeto.aos.systemservices.communicator.structs.ServiceID;

public class AuthInfo implements Serializable {

    public enum Type {
        ServiceID, AgentHandle, AgentID, Name
    }

    /** Nobody: no type and no info. */
    public static final AuthInfo NULL = new AuthInfo((Type) null, null);

    private final Type type;
    private final String info;

    public AuthInfo(Type type, String info) {
        this.type = type;
        this.info = info;
    }

    public AuthInfo(ServiceID id) {
        this(Type.ServiceID, id.toString());
    }

    public AuthInfo(AgentHandle handle) {
        this(Type.AgentHandle, handle.toString());
    }

    public AuthInfo(AgentID id) {
        this(Type.AgentID, id.toString());
    }

    public Type getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AuthInfo && type == ((AuthInfo) other).type
                && Objects.equals(info, ((AuthInfo) other).info);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, info);
    }

    @Override
    public String toString() {
        return type + ":" + info;
    }
}
