/*
 * Checks that directory identifiers survive their string and serialized forms. Record identifiers
 * and owners become strings and parse back to equal objects, and unreadable strings fall back to
 * null-based values. Front-end identifiers stay equal after a Java serialization round trip.
 */
package org.zenbeto.aos.directoryservice;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.systemservices.communicator.structs.AgentHandle;
import org.zenbeto.aos.systemservices.communicator.structs.AgentID;
import org.zenbeto.aos.systemservices.communicator.structs.ServiceID;

public class IdentifierStringsTest {

	@Test
	public void recordIdentifiersRoundTripByKind() {
		DSRecordIdentifier handle = new DSRecordIdentifier(new AgentHandle("h1"));
		DSRecordIdentifier service = new DSRecordIdentifier(new ServiceID("h1"));
		// The string form is the identifier's kind, a colon, then its text, so the kind keeps a
		// handle and a service with the same text "h1" apart.
		assertEquals("AgentHandle:h1", handle.toStringValue());
		assertEquals(handle, DSRecordIdentifier.fromStringValue(handle.toStringValue()));
		assertEquals(service, DSRecordIdentifier.fromStringValue(service.toStringValue()));
		assertNotEquals(handle, service);
	}

	@Test
	public void unreadableRecordIdentifiersBecomeNullBased() {
		DSRecordIdentifier nullBased = new DSRecordIdentifier((AgentHandle) null);
		// A second colon and an unknown kind both count as unreadable, and parsing then yields the
		// same value as an identifier built from a null handle.
		assertEquals(nullBased, DSRecordIdentifier.fromStringValue("AgentHandle:a:b"));
		assertEquals(nullBased, DSRecordIdentifier.fromStringValue("Unknown:x"));
		assertEquals(nullBased, DSRecordIdentifier.fromStringValue(nullBased.toStringValue()));
	}

	@Test
	public void ownersRoundTripForServiceAgentHandleAndAgentId() {
		for (AuthInfo auth : new AuthInfo[] { new AuthInfo(new ServiceID("s")), new AuthInfo(new AgentHandle("h")),
				new AuthInfo(new AgentID("i")) }) {
			DSRecordOwner owner = new DSRecordOwner(auth);
			assertEquals(owner, DSRecordOwner.fromStringValue(owner.toStringValue()));
		}
		// An owner whose auth type is Name does not round-trip: its string parses back to the
		// owner of AuthInfo.NULL.
		assertEquals(new DSRecordOwner(AuthInfo.NULL),
				DSRecordOwner.fromStringValue(new DSRecordOwner(new AuthInfo(AuthInfo.Type.Name, "n")).toStringValue()));
	}

	@Test
	public void frontEndIdentifiersAreNewEachTimeAndEqualAfterSerialization() throws Exception {
		DSFrontEndIdentifier feid = new DSFrontEndIdentifier();
		assertNotEquals(feid, new DSFrontEndIdentifier());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(feid);
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(feid, copy);
		assertEquals(feid.hashCode(), copy.hashCode());
	}
}
