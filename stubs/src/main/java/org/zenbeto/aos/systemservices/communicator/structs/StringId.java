/* Stand-in for the host platform (not the real one): an identifier made from a String and equal by value and kind. */
package org.zenbeto.aos.systemservices.communicator.structs;

import java.io.Serializable;

public abstract class StringId implements Serializable {

    private final String value;

    protected StringId(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && value.equals(((StringId) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
