package org.zenbeto.aos.directoryservice;

import java.io.Serializable;

/**
 * Entry of a record in directory service.
 */
public class DSRecordEntry implements Serializable {

	private DSRecordEntryMode mode;              //The mode of the key
	private String key;                          //The key
	private Object value;                        //The value of the key

	/**
	 * Basic constructor
	 * 
	 * 
	 * @param mode           The mode of the key
	 * @param key            The key
	 * @param value          The value of the key
	 */
	public DSRecordEntry(DSRecordEntryMode mode, String key, Object value) {
		this.key = key;
		this.mode = mode;
		this.value = value;
	}

	/**
	 * Getter of value
	 * 
	 * 
	 * @return Value of key
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Getter of key
	 * 
	 * 
	 * @return Key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Getter of mode
	 * 
	 * @return Mode of key
	 */
	public DSRecordEntryMode getMode() {
		return mode;
	}
	
	@Override
	public String toString() {
		// Gives e.g. "[RecordID - x - DS_ONLY]" plus a newline. DSRecord.toString joins these one
		// per line.
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(key).append(" - ").append(value).append(" - ").
				append(mode.toString()).append("]\n");
		return sb.toString();
	}
}
