/*
 * Exercises the directory service backend: the RMI program binding on a port, and the heartbeat
 * monitor dropping a front end's records once its heartbeats stop. It also checks that a record
 * belongs to the front end that added it last, and that searches and monitor runs can race writes
 * from another thread. The monitor is run by hand through MonitorTask, and heartbeats is edited
 * directly to age a front end.
 */
package org.zenbeto.aos.directoryservice.backend;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.zenbeto.aos.directoryservice.DSFrontEndIdentifier;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntry;
import org.zenbeto.aos.directoryservice.DSRecordEntryMode;

public class DirectoryServiceBackendTest {

	@Test
	public void remoteBackendProgramBindsDsOnTheGivenPort() throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		int port;
		// A server socket on port 0 gets a free port from the system and closes it at once, so the
		// backend can bind that port next.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints the port it bound, so standard output is captured for the check and restored
		// in finally even if main throws.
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
		DSFrontEndIdentifier sent = copyOf(feid); // made first: the backend's own monitor must not see the aged heartbeat

		backend.heartbeats.put(feid, System.currentTimeMillis() - 30000);
		// alive gets the serialized copy, so the backend finds the heartbeat by value and replaces
		// the 30-second-old timestamp, and the record survives the monitor run.
		backend.alive(sent);
		monitor.run();
		assertTrue(backend.containsRecord("AgentHandle:x"));

		// A heartbeat 20001 ms old is old enough for the monitor to remove both the front end's
		// records and its heartbeat entry.
		backend.heartbeats.put(feid, System.currentTimeMillis() - 20001);
		monitor.run();
		assertFalse(backend.containsRecord("AgentHandle:x"));
		assertFalse(backend.heartbeats.containsKey(feid));
	}

	@Test
	public void aRecordAddedAgainByAnotherFrontEndOutlivesTheFirst() throws Exception {
		DirectoryServiceBackendImpl backend = new DirectoryServiceBackendImpl();
		DSFrontEndIdentifier first = backend.register(), second = backend.register();
		backend.addRecord(new DSRecord("o", "AgentHandle:x", first));
		backend.addRecord(new DSRecord("p", "AgentHandle:x", second));
		// The record was last added by second, so expiring first leaves it in place with second as
		// its front end.
		backend.heartbeats.put(first, System.currentTimeMillis() - 20001);
		backend.new MonitorTask().run();
		assertEquals(second, backend.getRecord("AgentHandle:x").getFeid());
	}

	@Test
	public void searchesAndTheMonitorRunWhileRecordsAndFrontEndsComeAndGo() throws Exception {
		DirectoryServiceBackendImpl backend = new DirectoryServiceBackendImpl();
		DSFrontEndIdentifier feid = backend.register();
		for (int i = 0; i < 200; i++)
			backend.addRecord(new DSRecord("o", "AgentHandle:" + i, feid));
		// The writer registers front ends and adds and deletes records and entries over a rotating
		// set of ten keys, while the test thread searches and runs the monitor until the writer is
		// done.
		FutureTask<Void> writer = new FutureTask<Void>(() -> {
			for (int i = 0; i < 5000; i++) {
				backend.register();
				backend.addRecord(new DSRecord("o", "AgentHandle:w" + i % 10, feid));
				backend.deleteRecord("AgentHandle:w" + (i + 5) % 10);
				backend.addEntry("AgentHandle:1", new DSRecordEntry(DSRecordEntryMode.READ_WRITE, "k" + i % 10, "v"));
				backend.deleteEntry("AgentHandle:1", "k" + (i + 5) % 10);
			}
			return null;
		});
		new Thread(writer).start();
		DirectoryServiceBackendImpl.MonitorTask monitor = backend.new MonitorTask();
		while (!writer.isDone()) {
			backend.search("k=x");
			monitor.run();
		}
		// get rethrows anything the writer threw, wrapped in an ExecutionException, so a failure
		// on that thread fails the test.
		writer.get();
	}

	private static DSFrontEndIdentifier copyOf(DSFrontEndIdentifier feid) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(feid);
		return (DSFrontEndIdentifier) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
