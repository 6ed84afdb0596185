package org.zenbeto.aos.directoryservice;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies one directory service front end at a backend. Each register() makes a new one; it is
 * equal by value, so it still matches itself after a trip over RMI.
 */
public class DSFrontEndIdentifier implements Serializable {

	private final UUID id = UUID.randomUUID();

	@Override
	public boolean equals(Object other) {
		return other instanceof DSFrontEndIdentifier && id.equals(((DSFrontEndIdentifier) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "FE:" + id;
	}
}
