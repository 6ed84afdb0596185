/*
 * Declares the directory service's operations: searching records with a query string, and
 * creating, deleting and editing records addressed by a DSRecordIdentifier.
 */
package org.zenbeto.aos.directoryservice;

import java.util.Collection;

import org.zenbeto.aos.service.Service;

public interface DirectoryService extends Service
{

	static final int HEARTBEAT_INTERVAL = 5000;
	static final int MAX_LOST_HEARTBEATS = 4;

	/**
	 * Configuration property keys, held as plain strings.
	 */
	static final String DIRECTORYSERVICE_MODE_PROP = "directoryservice.mode";
	static final String DIRECTORYSERVICE_BACKEND_ADDRESS_PROP = "directoryservice.backend.address";

	/**
	 * Query problems are signalled with QuerySyntaxException, and failures of record operations
	 * with DirectoryServiceException.
	 */
	public Collection<DSRecord> search( String query ) throws QuerySyntaxException;

	public void createRecord(DSRecordIdentifier identifier ) throws DirectoryServiceException;

	public void deleteRecord( DSRecordIdentifier identifier ) throws DirectoryServiceException;

	public void addEntry( DSRecordIdentifier identifier, String key, Object value ) throws DirectoryServiceException;

	public void deleteEntry(DSRecordIdentifier identifier, String key) throws DirectoryServiceException;

}
