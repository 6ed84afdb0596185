package org.zenbeto.aos.directoryservice;

/**
 * Says who may see or change an entry; it is printed in entry output.
 */
public enum DSRecordEntryMode {

	DS_ONLY,        //Only the directory service would receive the entry
	READ_ONLY,      //All other components can only read the entry
	READ_WRITE      //All other components can read and write the entry
}
