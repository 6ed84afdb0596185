/* Stand-in for the host platform (not the real one): the address of a service inside the host. */
package org.zenbeto.aos.kernel;

public class Endpoint {

    private final String name;

    public Endpoint(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
