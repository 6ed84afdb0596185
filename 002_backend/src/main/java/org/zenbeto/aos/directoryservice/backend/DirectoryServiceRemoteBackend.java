/*
 * Starts a standalone process that serves a directory service backend over Java RMI. main reads an
 * optional port, exports one instance of this class, creates a registry on that port and binds the
 * stub under the name DS. Each remote method then forwards to the private in-process backend.
 */
package org.zenbeto.aos.directoryservice.backend;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;

import org.zenbeto.aos.directoryservice.DSFrontEndIdentifier;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntry;
import org.zenbeto.aos.directoryservice.DirectoryServiceException;
import org.zenbeto.aos.directoryservice.QuerySyntaxException;

public class DirectoryServiceRemoteBackend implements DirectoryServiceBackend
{
	private DirectoryServiceBackend backend = new DirectoryServiceBackendImpl();
	/**
	 * Default registry port, replaced when a single command-line argument is given.
	 */
	private static int port = 2004; 

	public static void main(String[] args) {
		System.out.println("Starting AgentScape DS RMI backend.");

		// No arguments keeps 2004, exactly one argument sets the port, and two or more end the
		// process with exit status 0.
		if(args.length < 1)
			System.out.println("Using default port: " + port);		
		else if(args.length == 1) {
			// A non-numeric argument makes parseInt throw NumberFormatException, which is outside
			// the try block and ends main.
			port = Integer.parseInt(args[0]);
			System.out.println("Using port: " + port);
		} else {
			System.out.println("Too many arguments, exiting.");
			System.exit(0);
		}

		try {
			String name = "DS";
			DirectoryServiceRemoteBackend engine = new DirectoryServiceRemoteBackend();
			// Port 0 lets RMI choose any free port for the exported object; only the registry uses
			// the configured port.
			DirectoryServiceBackend stub = (DirectoryServiceBackend) UnicastRemoteObject.exportObject(engine, 0);
			// Fails if the port is already in use; the exception is caught below and only printed.
			Registry registry = LocateRegistry.createRegistry(port);
			registry.rebind(name, stub);
			System.out.println("DS Backend bound to port:" + port);
			
			// Looks up the new binding through the registry URL to confirm it resolves; the
			// returned stub is not kept.
			Naming.lookup("//localhost:"+port+"/DS");
		} catch (Exception e) {
			System.err.println("DS Backend exception:");
			e.printStackTrace();
		}
	}

	public boolean containsRecord(String recordIdentifier) throws RemoteException, DirectoryServiceException {
		return backend.containsRecord(recordIdentifier);
	}

	public DSRecord getRecord(String recordIdentifier) throws RemoteException, DirectoryServiceException {
		return backend.getRecord(recordIdentifier);
	}

	public void deleteRecord(String recordIdentifier) throws RemoteException, DirectoryServiceException {
		backend.deleteRecord(recordIdentifier);
	}

	public void addEntry(String recordIdentifier, DSRecordEntry entry) throws RemoteException, DirectoryServiceException {
		backend.addEntry(recordIdentifier, entry);
	}

	public void deleteEntry(String recordIdentifier, String entryKey) throws RemoteException, DirectoryServiceException {
		backend.deleteEntry(recordIdentifier, entryKey);
	}

	public void addRecord(DSRecord record) throws RemoteException, DirectoryServiceException {
		backend.addRecord(record);
	}

	public Collection<DSRecord> search(String query) throws RemoteException, QuerySyntaxException {
		return backend.search(query);
	}

	public int getNumberOfRecords() throws RemoteException {
		return backend.getNumberOfRecords();
	}

	public DSFrontEndIdentifier register() throws RemoteException {
		return backend.register();
	}

	public void alive(DSFrontEndIdentifier feid) throws RemoteException {
		backend.alive(feid);
	}
}
