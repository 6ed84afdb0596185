/*
 * Exercises ServletManager's bookkeeping of platform connections and of the clients that attach
 * over them, using real AosSocket pairs on a local Endpoint. connection() opens a client socket,
 * accepts its server end and registers that end with the manager. The first test calls
 * registerClient, suspendClient, connectionClosed and deregisterClient in turn and checks which
 * connection a client resolves to after each. The second test checks what a registered
 * connection's receiveMessage accepts.
 */
package org.zenbeto.aos.servlet.impl;

import static org.junit.Assert.*;

import java.io.ObjectOutputStream;

import org.junit.Test;
import org.zenbeto.aos.io.AosServerSocket;
import org.zenbeto.aos.io.AosSocket;
import org.zenbeto.aos.io.AosSocketFactory;
import org.zenbeto.aos.kernel.Endpoint;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.servlet.api.ServletServiceConnection;
import org.zenbeto.aos.servlet.api.ServletServiceMessage;

public class ServletManagerTest {

	private final Endpoint ep = new Endpoint("ServletManagerTest");
	private final AosServerSocket server;
	private final ServletManager mgt = new ServletManager();
	private final AuthInfo a = new AuthInfo(AuthInfo.Type.AgentHandle, "a");

	public ServletManagerTest() throws Exception {
		server = new AosServerSocket(null, null, ep);
	}

	/** The service's end of a new connection, registered; the client end has sent its stream header. */
	private AosSocket connection() throws Exception {
		new ObjectOutputStream(new AosSocketFactory(null, null).createSocket(ep).getOutputStream()).flush();
		AosSocket socket = server.accept();
		mgt.registerConnection(socket);
		return socket;
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only if call throws an Exception whose message contains the given text. The
	 * AssertionError from fail() is not an Exception, so a call that returns normally fails the
	 * test.
	 */
	private static void fails(Call call, String message) {
		try {
			call.run();
			fail("no exception, expected " + message);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void clientFollowsItsConnection() throws Exception {
		AosSocket first = connection();
		AosSocket second = connection();
		// The same socket cannot be registered twice.
		fails(() -> mgt.registerConnection(first), "already registered");
		assertNull(mgt.getServletConnection(a));

		mgt.registerClient(first, a);
		ServletServiceConnection conn = mgt.getServletConnection(first);
		// Once attached, the client resolves to the very object its socket resolves to.
		assertSame(conn, mgt.getServletConnection(a));
		assertTrue(mgt.getAllClients().contains(a));
		// While a is active on first, no other connection can claim it.
		fails(() -> mgt.registerClient(second, a), "already active");

		// suspended, the client may come back over another connection
		mgt.suspendClient(first, a);
		// After suspension, first no longer knows a, so suspending again fails.
		fails(() -> mgt.suspendClient(first, a), "does not know");
		mgt.registerClient(second, a);
		assertSame(mgt.getServletConnection(second), mgt.getServletConnection(a));

		// its connection closes: still listed, but not reachable
		mgt.connectionClosed(second);
		assertTrue(mgt.getAllClients().contains(a));
		assertNull(mgt.getServletConnection(a));
		// A closed connection is removed: closing it again, or attaching a client to it, fails.
		fails(() -> mgt.connectionClosed(second), "not registered");
		fails(() -> mgt.registerClient(second, a), "not registered");
		mgt.registerClient(first, a);
		// Back on first, a resolves to first's original connection object.
		assertSame(conn, mgt.getServletConnection(a));

		mgt.deregisterClient(first, a);
		assertFalse(mgt.getAllClients().contains(a));
		assertNull(mgt.getServletConnection(a));
		// After deregistration a is unknown, so both deregistering and suspending fail.
		fails(() -> mgt.deregisterClient(first, a), "Unknown client");
		fails(() -> mgt.suspendClient(first, a), "Unknown client");
	}

	@Test
	public void connectionReadsProtocolMessagesOnly() throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new AosSocketFactory(null, null).createSocket(ep).getOutputStream());
		out.flush();
		AosSocket socket = server.accept();
		mgt.registerConnection(socket);
		// A Connect message carries the client's AuthInfo as its object.
		out.writeObject(new ServletServiceMessage(ServletServiceMessage.Type.Connect, a));
		assertEquals(a, mgt.getServletConnection(socket).receiveMessage().getObject());
		out.writeObject(new java.util.Date());
		// A Date is serializable but is not a ServletServiceMessage, and receiveMessage fails on
		// it with a message containing REJECTED.
		fails(() -> mgt.getServletConnection(socket).receiveMessage(), "REJECTED");
	}
}
