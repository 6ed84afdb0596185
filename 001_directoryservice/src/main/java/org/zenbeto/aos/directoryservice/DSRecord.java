/*
 * Holds one directory-service record: an owner string, an identifier string, a front-end
 * identifier and a map of entries. Entries go in through addEntry and are read back singly by
 * exact key, or all together through getEntries. contains instead scans every entry. The
 * concurrent map lets entries be added, removed and read from several threads without locking this
 * object.
 */
package org.zenbeto.aos.directoryservice;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class DSRecord implements Serializable {

	/**
	 * Keyed by each entry's own getKey(), so there is at most one entry per exact key string.
	 */
	private ConcurrentHashMap<String, DSRecordEntry> entries;
	private String identifier;
	private DSFrontEndIdentifier feid;
	private String owner;

	public DSRecord() {
		this.identifier = null;
		this.owner = null;
		this.entries = new ConcurrentHashMap<String, DSRecordEntry>();
	}

	public DSRecord(String owner, String identifier, DSFrontEndIdentifier feid) {
		this.owner = owner;
		this.identifier = identifier;
		this.feid = feid;
		this.entries = new ConcurrentHashMap<String, DSRecordEntry>();
	}

	/**
	 * Returns null both for a missing key and for a stored entry whose value is null.
	 */
	public Object getValue(String key) {
		DSRecordEntry entry = entries.get(key);
		return entry == null ? null : entry.getValue();
	}

	/**
	 * Replaces any entry already stored under the same key.
	 */
	public void addEntry(DSRecordEntry entry) {
		entries.put(entry.getKey(), entry);
	}

	public String getOwner() {
		return owner;
	}

	public DSFrontEndIdentifier getFeid() {
		return feid;
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Output of a DSRecord:
	 * Owner: 
	 * Identifier:
	 * followed by one line per entry, e.g. [RecordID - Iamanidentifier - DS_ONLY]
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("\n####\nOwner: ").append(owner).append("\n");
		sb.append("Identifier: ").append(identifier).append("\n");

		// Entry order follows map iteration, not insertion order.
		for (DSRecordEntry entry : entries.values()) {
			sb.append(entry.toString());
		}

		sb.append("\n####\n");
		return sb.toString();
	}
	
	public Collection<DSRecordEntry> getEntries()
	{
		return this.entries.values();
	}
	
	public boolean contains( String key, Object value )
	{
		for( DSRecordEntry e : entries.values() )
		{
			// The key match ignores case, unlike getValue and getEntry: with an entry keyed Name,
			// contains("name", v) can be true while getValue("name") returns null.
			if( ( e.getKey().compareToIgnoreCase( key ) == 0 ) &&
				( e.getValue().equals( value ) ) )
			{
				return true;
			}
		}
		
		return false;
	}

	public void deleteEntry(String entryKey) {
		this.entries.remove(entryKey);
	}

	public DSRecordEntry getEntry(String key) {
		return this.entries.get(key);
	}
}
