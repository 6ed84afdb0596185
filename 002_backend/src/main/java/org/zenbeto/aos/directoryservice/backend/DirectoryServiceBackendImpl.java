package org.zenbeto.aos.directoryservice.backend;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.zenbeto.aos.directoryservice.DSFrontEndIdentifier;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntry;
import org.zenbeto.aos.directoryservice.DirectoryService;
import org.zenbeto.aos.directoryservice.QuerySyntaxException;
import org.zenbeto.aos.directoryservice.backend.matcher.Node;
import org.zenbeto.aos.directoryservice.backend.matcher.Parser;

public class DirectoryServiceBackendImpl implements DirectoryServiceBackend
{
	public ConcurrentHashMap<String, DSRecord> recordsByID;
	public ConcurrentHashMap<DSFrontEndIdentifier, ConcurrentHashMap<String,DSRecord>> recordsByFEID;
	public ConcurrentHashMap<DSFrontEndIdentifier, Long> heartbeats;	
	private Parser parser;

	class MonitorTask extends TimerTask
	{	
		public void run()
		{
			Iterator<DSFrontEndIdentifier> i = heartbeats.keySet().iterator();
			while (i.hasNext()) {
				DSFrontEndIdentifier feid = i.next();
				long lastHeartbeat = heartbeats.get(feid);				
				long current = System.currentTimeMillis();
				// Number of milliseconds without a heartbeat before you've
				// timed out.
				if (current - lastHeartbeat > DirectoryService.HEARTBEAT_INTERVAL * DirectoryService.MAX_LOST_HEARTBEATS) {
					removeRecords(feid);
					i.remove();
				}
			}
		}		
	};
	
	private synchronized void removeRecords(DSFrontEndIdentifier feid) {
		ConcurrentHashMap<String,DSRecord> records = recordsByFEID.get(feid);
		
		if(records != null) {
			for (String recordIdentifier : records.keySet()) {
				recordsByID.remove(recordIdentifier);
			}
			
			recordsByFEID.remove(feid);
		}
	}
	
	public DirectoryServiceBackendImpl() {
		recordsByFEID = new ConcurrentHashMap<DSFrontEndIdentifier, ConcurrentHashMap<String,DSRecord>>();
		recordsByID = new ConcurrentHashMap<String, DSRecord>();
		heartbeats = new ConcurrentHashMap<DSFrontEndIdentifier, Long>();
		parser = new Parser();
		
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(new MonitorTask(), 0, DirectoryService.HEARTBEAT_INTERVAL);
	}
	
	/**
	 * Gets the number of registered records at a particular back end
	 *
	 * @return -
	 * returns the number of registered records at a particular backend.
	 */
	public int getNumberOfRecords() {
		return recordsByID.size();
	}

	public DSFrontEndIdentifier register() throws RemoteException {
		DSFrontEndIdentifier feid = new DSFrontEndIdentifier();
		
		heartbeats.put(feid, System.currentTimeMillis());
		
		return feid;
	}	
	
	public void alive(DSFrontEndIdentifier feid) {
		heartbeats.put(feid, System.currentTimeMillis());
	}

	/**
	 * Checks whether the records can be found at the backend
	 *
	 * @param recordIdentifier -
	 *                           the record identifier
	 * @return true if the record exists, false otherwise
	 */
	public boolean containsRecord(String recordIdentifier) {
		return recordsByID.containsKey(recordIdentifier);		
	}

	/**
	 * Deletes a record from the backend if the record exists at the backend
	 * If the record does not exist, nothing should happen
	 *
	 * @param recordIdentifier -
	 *                           the record identifier to be deleted
	 */
	public synchronized void deleteRecord(String recordIdentifier) {
		DSRecord record = recordsByID.get(recordIdentifier);
		
		if(record != null) {
			recordsByID.remove(recordIdentifier);
			ConcurrentHashMap<String, DSRecord> records = recordsByFEID.get(record.getFeid());
			
			if(records != null)
				records.remove(recordIdentifier);
		}
	}

	/**
	 * Adds an entry to a record at the backend, if the record exists.
	 * The entry is identified by its key value pair.
	 * For example, entry {"performance", "178.2"} will add an entry with key "performance",
	 * with value "178.2" into the record with the identifier recordIdentifier.
	 *
	 * @param recordIdentifier -
	 *                           the identifier of the record who's entry will be modified
	 * @param entry              -
	 *                           the entry to be added to the record
	 */
	public void addEntry(String recordIdentifier, DSRecordEntry entry) {
		if(recordsByID.containsKey(recordIdentifier)) {
			DSRecord record = recordsByID.get(recordIdentifier);		
			record.addEntry(entry);
		}
	}

	/**
	 * Deletes an entry to a record at the backend, if the record exists and the entry exists for the record.
	 * The entry is identified by its key.
	 *
	 * @param recordIdentifier -
	 *                           the identifier of the record who's entry will be modified
	 * @param entryKey           -
	 *                           the key of the entry that will be deleted.
	 */
	public void deleteEntry(String recordIdentifier, String entryKey) {
		if(recordsByID.containsKey(recordIdentifier)) {
			DSRecord record = recordsByID.get(recordIdentifier);		
			record.deleteEntry(entryKey);
		}		
	}

	/**
	 * Adds a Directory Service record to the backend,
	 * replacing any record with the same identifier.
	 *
	 * @param record -
	 *               a Directory Service record to be added to the backend
	 */
	public synchronized void addRecord(DSRecord record) {
		deleteRecord(record.getIdentifier());
		ConcurrentHashMap<String,DSRecord> records = recordsByFEID.get(record.getFeid());
		
		if(records == null)
			records = new ConcurrentHashMap<String,DSRecord>();  
		records.put(record.getIdentifier(), record);		
		recordsByFEID.put(record.getFeid(), records);
		
		recordsByID.put(record.getIdentifier(), record);	
	}

	/**
	 * Performs a search at the backend using the parameter query.
	 * This should retrieve a collection of records or an empty collection of records.
	 *
	 * @param query -
	 *              is a query string
	 * @return a collection of records returned by a search
	 */
	public Collection<DSRecord> search(String query) throws QuerySyntaxException {

		Collection<DSRecord> result = new ArrayList<DSRecord>();
		
		Node tree = parser.parse(query);
		
		for(DSRecord record: recordsByID.values()) {
			if(tree.matches(record)) {
				result.add(record);
			}
		}	
		
		return result;
	}

	
	public DSRecord getRecord(String recordIdentifier) {
		if(recordsByID.containsKey(recordIdentifier)) 
			return recordsByID.get(recordIdentifier);
		return null;
	}
}
