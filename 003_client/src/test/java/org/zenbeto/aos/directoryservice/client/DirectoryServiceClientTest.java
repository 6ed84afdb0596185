/*
 * Runs the directory service client agent in a host and checks the three search results it logs.
 * One run uses the local directory, the other WORLD mode through an RMI backend on a free port.
 */
package org.zenbeto.aos.directoryservice.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.zenbeto.aos.agent.Agent;
import org.zenbeto.aos.directoryservice.DirectoryService;
import org.zenbeto.aos.directoryservice.backend.DirectoryServiceRemoteBackend;
import org.zenbeto.aos.directoryservice.impl.DirectoryServiceImpl;
import org.zenbeto.aos.kernel.Host;

public class DirectoryServiceClientTest {

	@After
	public void localModeAgain() {
		// Mode and backend address are system properties, so clearing them after each test keeps
		// WORLD mode from reaching the next one.
		System.clearProperty(DirectoryService.DIRECTORYSERVICE_MODE_PROP);
		System.clearProperty(DirectoryService.DIRECTORYSERVICE_BACKEND_ADDRESS_PROP);
	}

	/** Runs the agent in a host with the directory service and checks its three searches. */
	private static void runsItsCycle() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		Agent agent;
		try {
			Host host = new Host();
			host.startService(DirectoryServiceImpl.class.getName(), null, new HashMap<String, String>());
			agent = host.startAgent(DirectoryServiceClient.class.getName());
			host.joinAgents();
		} finally {
			System.setErr(err);
		}
		// The agent logs "now querying again" between searches, so splitting gives one piece per
		// search: the full record, then one result without the app entry, then no result.
		String[] searches = log.toString().split("now querying again");
		assertEquals(log.toString(), 3, searches.length);
		String handle = agent.getPrimaryHandle().toString();
		assertTrue(searches[0], searches[0].contains("[app - tralala - READ_WRITE]"));
		assertTrue(searches[0].contains("[name - hyper - READ_WRITE]"));
		// The Handle entry is read-only and holds the agent's primary handle.
		assertTrue(searches[0].contains("[Handle - " + handle + " - READ_ONLY]"));
		assertTrue(searches[1].contains("result of search: 1"));
		assertTrue(searches[1].contains("[name - hyper - READ_WRITE]"));
		assertFalse(searches[1].contains("tralala"));
		assertTrue(searches[2].contains("result of search: 0"));
		assertFalse(searches[2].contains("hyper"));
	}

	@Test
	public void agentCycleInLocalMode() throws Exception {
		runsItsCycle();
	}

	@Test
	public void agentCycleInWorldModeThroughTheRmiBackend() throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The backend program binds on the port before the properties point the service at that
		// address.
		DirectoryServiceRemoteBackend.main(new String[] { "" + port });
		System.setProperty(DirectoryService.DIRECTORYSERVICE_MODE_PROP, "WORLD");
		System.setProperty(DirectoryService.DIRECTORYSERVICE_BACKEND_ADDRESS_PROP, "localhost:" + port);
		runsItsCycle();
	}
}
