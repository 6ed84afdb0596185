/*
 * Runs a directory service backend inside the calling process. The constructor builds one
 * DirectoryServiceBackendImpl, and every method passes its arguments and result to it unchanged,
 * so callers get the same interface as the RMI backend without needing a registry.
 */
package org.zenbeto.aos.directoryservice.backend;

import java.rmi.RemoteException;
import java.util.Collection;

import org.zenbeto.aos.directoryservice.DSFrontEndIdentifier;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntry;
import org.zenbeto.aos.directoryservice.DirectoryServiceException;
import org.zenbeto.aos.directoryservice.QuerySyntaxException;

public class DirectoryServiceLocalBackend implements DirectoryServiceBackend
{
	private DirectoryServiceBackend backend = null;

	/**
	 * Building the inner backend also starts its heartbeat timer, so records of a front end that
	 * is not refreshed within HEARTBEAT_INTERVAL times MAX_LOST_HEARTBEATS milliseconds get
	 * dropped.
	 */
	public DirectoryServiceLocalBackend() {
		backend = new DirectoryServiceBackendImpl();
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

	/**
	 * The inner backend first deletes any record with the same identifier, so a duplicate replaces
	 * the old record.
	 */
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

	/**
	 * Stores the current time for this identifier, even one that register never returned.
	 */
	public void alive(DSFrontEndIdentifier feid) throws RemoteException {
		backend.alive(feid);
	}
}
