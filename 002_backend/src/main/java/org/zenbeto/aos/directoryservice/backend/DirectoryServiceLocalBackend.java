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

	public DirectoryServiceLocalBackend() {
		backend = new DirectoryServiceBackendImpl();
	}
 
	public boolean containsRecord(String DSRecordIdentifier) throws RemoteException, DirectoryServiceException {
		return backend.containsRecord(DSRecordIdentifier);
	}

	public DSRecord getRecord(String DSRecordIdentifier) throws RemoteException, DirectoryServiceException {
		return backend.getRecord(DSRecordIdentifier);
	}

	public void deleteRecord(String DSRecordIdentifier) throws RemoteException, DirectoryServiceException {
		backend.deleteRecord(DSRecordIdentifier);
	}

	public void addEntry(String DSRecordIdentifier, DSRecordEntry entry) throws RemoteException, DirectoryServiceException {
		backend.addEntry(DSRecordIdentifier, entry);
	}

	public void deleteEntry(String DSRecordIdentifier, String entryKey) throws RemoteException, DirectoryServiceException {
		backend.deleteEntry(DSRecordIdentifier, entryKey);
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
