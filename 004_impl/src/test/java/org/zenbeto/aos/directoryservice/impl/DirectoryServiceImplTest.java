/*
 * Tests the directory service front end through session proxies that carry each caller's AuthInfo.
 * It covers ownership checks on changes, read-only reserved entries, service identifiers and query
 * errors. WORLD mode is tried with no backend, with a shared RMI backend and with a backend that
 * goes away, and the After method clears the properties each test set.
 */
package org.zenbeto.aos.directoryservice.impl;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntryMode;
import org.zenbeto.aos.directoryservice.DSRecordIdentifier;
import org.zenbeto.aos.directoryservice.DirectoryService;
import org.zenbeto.aos.directoryservice.DirectoryServiceException;
import org.zenbeto.aos.directoryservice.QuerySyntaxException;
import org.zenbeto.aos.directoryservice.backend.DirectoryServiceBackendImpl;
import org.zenbeto.aos.directoryservice.backend.DirectoryServiceRemoteBackend;
import org.zenbeto.aos.kernel.Host;
import org.zenbeto.aos.service.AbstractDefaultService;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.systemservices.communicator.structs.AgentHandle;
import org.zenbeto.aos.systemservices.communicator.structs.ServiceID;

public class DirectoryServiceImplTest {

	/**
	 * The two callers differ only in their agent handles, and the record id uses the same handle
	 * text as OWNER.
	 */
	private static final AuthInfo OWNER = new AuthInfo(new AgentHandle("owner"));
	private static final AuthInfo OTHER = new AuthInfo(new AgentHandle("other"));
	private final DSRecordIdentifier id = new DSRecordIdentifier(new AgentHandle("owner"));

	/**
	 * Lets refused take lambdas that throw checked exceptions, which Runnable does not allow.
	 */
	interface Call {
		void run() throws Exception;
	}

	@After
	public void localModeAgain() {
		System.clearProperty(DirectoryService.DIRECTORYSERVICE_MODE_PROP);
		System.clearProperty(DirectoryService.DIRECTORYSERVICE_BACKEND_ADDRESS_PROP);
	}

	/** A directory service started by the host, as the host's broker hands it to a caller. */
	private static DirectoryService as(Object service, AuthInfo caller) {
		// Each proxy carries its own caller, so the same service object answers as owner or as
		// other depending on which proxy is used.
		return (DirectoryService) ((AbstractDefaultService) service).sessionProxy(DirectoryService.class, caller);
	}

	private static Object startService() throws Exception {
		return new Host().startService(DirectoryServiceImpl.class.getName(), null, new HashMap<String, String>());
	}

	/** WORLD mode with the backend address on a free local port, where the test binds the backend. */
	private static int worldModeOnAFreePort() throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty(DirectoryService.DIRECTORYSERVICE_MODE_PROP, "WORLD");
		System.setProperty(DirectoryService.DIRECTORYSERVICE_BACKEND_ADDRESS_PROP, "localhost:" + port);
		return port;
	}

	/**
	 * Passes only when the call throws DirectoryServiceException with exactly this message; any
	 * other exception propagates and fails the test.
	 */
	private static void refused(String message, Call call) throws Exception {
		try {
			call.run();
			fail("not refused: " + message);
		} catch (DirectoryServiceException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void onlyTheOwnerChangesARecordAndReservedEntriesStay() throws Exception {
		Object service = startService();
		DirectoryService owner = as(service, OWNER);
		DirectoryService other = as(service, OTHER);

		owner.createRecord(id);
		refused("createRecord record already present in DS", () -> other.createRecord(id));
		owner.addEntry(id, "name", "hyper");
		refused("addEntry may only be called by owner of record", () -> other.addEntry(id, "name", "x"));
		refused("deleteEntry may only be called by owner of record", () -> other.deleteEntry(id, "name"));
		// Even the owner cannot delete the Handle entry, which the service adds as read-only, and
		// the refusal reuses the non-owner message.
		refused("deleteEntry may only be called by owner of record", () -> owner.deleteEntry(id, "Handle"));
		refused("deleteRecord may only be called by owner of record", () -> other.deleteRecord(id));

		// Keys match without regard to case and spaces around & are ignored, and any caller may
		// search.
		Collection<DSRecord> found = other.search("NAME=hyper & handle=owner");
		assertEquals(1, found.size());
		DSRecord record = found.iterator().next();
		assertEquals("AgentHandle:owner", record.getOwner());
		assertNull(record.getValue("app"));
		assertEquals(DSRecordEntryMode.READ_ONLY, record.getEntry("Handle").getMode());
		assertEquals(DSRecordEntryMode.READ_WRITE, record.getEntry("name").getMode());

		owner.deleteEntry(id, "name");
		assertTrue(owner.search("name=hyper").isEmpty());
		owner.deleteRecord(id);
		assertTrue(owner.search("Handle=owner").isEmpty());
	}

	@Test
	public void serviceRecordsGetAServiceIdentifierAndBadQueriesAreSyntaxErrors() throws Exception {
		DirectoryService owner = as(startService(), OWNER);
		owner.createRecord(new DSRecordIdentifier(new ServiceID("svc")));
		// A service-based record gets a ServiceIdentifier entry holding the service's name, found
		// by search like any other entry.
		assertEquals(1, owner.search("ServiceIdentifier=svc").size());
		try {
			owner.search("ServiceIdentifier=");
			fail();
		} catch (QuerySyntaxException expected) {
		}
	}

	@Test
	public void worldModeWithoutAnAddressHasNoBackend() throws Exception {
		// The lower-case "world" still selects WORLD mode, so the mode is read without regard to
		// case.
		System.setProperty(DirectoryService.DIRECTORYSERVICE_MODE_PROP, "world");
		DirectoryService owner = as(startService(), OWNER);
		refused("No DS backend specified.", () -> owner.createRecord(id));
		refused("No DS backend specified.", () -> owner.addEntry(id, "k", "v"));
		// Without a backend, changes are refused but a search returns an empty result instead of
		// failing.
		assertTrue(owner.search("a=b").isEmpty());
	}

	@Test
	public void worldModeFrontEndsShareTheRmiBackend() throws Exception {
		int port = worldModeOnAFreePort();
		// Each startService makes a new Host, so the two front ends share records only through the
		// one backend on this port.
		DirectoryServiceRemoteBackend.main(new String[] { "" + port });
		DirectoryService first = as(startService(), OWNER);
		DirectoryService second = as(startService(), OTHER);

		first.createRecord(id);
		first.addEntry(id, "name", "hyper");
		assertEquals(1, second.search("name=hyper").size());
		refused("createRecord record already present in DS", () -> second.createRecord(id));
		refused("deleteRecord may only be called by owner of record", () -> second.deleteRecord(id));
		first.deleteRecord(id);
		assertTrue(second.search("name=hyper").isEmpty());
	}

	@Test
	public void worldModeReportsABackendThatIsGoneAndKeepsCallingAlive() throws Exception {
		int port = worldModeOnAFreePort();
		DirectoryServiceBackendImpl backend = new DirectoryServiceBackendImpl();
		// The backend is exported and bound as "DS" by hand, so the test holds the object and can
		// unexport it later.
		LocateRegistry.createRegistry(port).rebind("DS", UnicastRemoteObject.exportObject(backend, port));
		DirectoryServiceImpl service = (DirectoryServiceImpl) startService();
		DirectoryService owner = as(service, OWNER);
		owner.createRecord(id);

		UnicastRemoteObject.unexportObject(backend, true);
		// Forced unexport cuts the backend off, and running the alive task by hand makes the front
		// end call it and meet the failure.
		service.new AliveTask().run();
		try {
			owner.addEntry(id, "k", "v");
			fail("a lost backend shown as success");
		} catch (DirectoryServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("DS backend failed: "));
		}
	}
}
