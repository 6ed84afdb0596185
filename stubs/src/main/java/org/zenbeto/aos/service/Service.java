/* Stand-in for the host platform (not the real one): marks the interfaces that services offer. */
package org.zenbeto.aos.service;

public interface Service {
}
