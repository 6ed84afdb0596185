package org.zenbeto.aos.directoryservice.backend;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.rmi.Naming;

import org.junit.Test;
import org.zenbeto.aos.directoryservice.DSFrontEndIdentifier;
import org.zenbeto.aos.directoryservice.DSRecord;

public class DirectoryServiceBackendTest {

	@Test
	public void remoteBackendProgramBindsDsOnTheGivenPort() throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DirectoryServiceRemoteBackend.main(new String[] { "" + port });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("DS Backend bound to port:" + port));
		DirectoryServiceBackend remote = (DirectoryServiceBackend) Naming.lookup("//localhost:" + port + "/DS");
		DSFrontEndIdentifier feid = remote.register();
		remote.addRecord(new DSRecord("o", "AgentHandle:x", feid));
		assertTrue(remote.containsRecord("AgentHandle:x"));
		assertEquals(feid, remote.getRecord("AgentHandle:x").getFeid());
	}

	@Test
	public void recordsStayWhileAliveAndGoWhenHeartbeatsStop() throws Exception {
		DirectoryServiceBackendImpl backend = new DirectoryServiceBackendImpl();
		DSFrontEndIdentifier feid = backend.register();
		backend.addRecord(new DSRecord("o", "AgentHandle:x", feid));
		DirectoryServiceBackendImpl.MonitorTask monitor = backend.new MonitorTask();

		backend.heartbeats.put(feid, System.currentTimeMillis() - 30000);
		backend.alive(copyOf(feid));
		monitor.run();
		assertTrue(backend.containsRecord("AgentHandle:x"));

		backend.heartbeats.put(feid, System.currentTimeMillis() - 20001);
		monitor.run();
		assertFalse(backend.containsRecord("AgentHandle:x"));
		assertFalse(backend.heartbeats.containsKey(feid));
	}

	private static DSFrontEndIdentifier copyOf(DSFrontEndIdentifier feid) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(feid);
		return (DSFrontEndIdentifier) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
