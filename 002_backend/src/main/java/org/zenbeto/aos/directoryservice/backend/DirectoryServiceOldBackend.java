package org.zenbeto.aos.directoryservice.backend;

import java.util.Collection;

import org.zenbeto.aos.directoryservice.DSFrontEndIdentifier;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntry;
import org.zenbeto.aos.directoryservice.DirectoryServiceException;
import org.zenbeto.aos.directoryservice.QuerySyntaxException;

/**
 * This interface defines the Directory Service backend interface
 */
public interface DirectoryServiceOldBackend
{
    /**
     * Checks whether the records can be found at the backend
     *
     * @param recordIdentifier -
     *                        the record identifier
     * @return true if the record exists, false otherwise
     */
    public boolean containsRecord(String recordIdentifier) throws DirectoryServiceException;

    /**
     * Retrieves a record from the backend if it exists and null otherwise
     *
     * @param recordIdentifier -
     *                        the record identifier
     * @return DSRecord or null
     */
    public DSRecord getRecord(String recordIdentifier) throws DirectoryServiceException;

    /**
     * Deletes a record from the backend if the record exists at the backend
     * If the record does not exist, nothing should happen
     *
     * @param recordIdentifier -
     *                        the record identifier to be deleted
     */
    public void deleteRecord(String recordIdentifier) throws DirectoryServiceException;

    /**
     * Adds an entry to a record at the backend, if the record exists.
     * The entry is identified by its key value pair.
     * For example, entry {"performance", "178.2"} will add an entry with key "performance",
     * with value "178.2" into the record with the identifier recordIdentifier.
     *
     * @param recordIdentifier -
     *                        the identifier of the record who's entry will be modified
     * @param entry    -
     *                        the entry to be added to the record
     */
    public void addEntry(String recordIdentifier, DSRecordEntry entry) throws DirectoryServiceException;

    /**
     * Deletes an entry to a record at the backend, if the record exists and the entry exists for the record.
     * The entry is identified by its key.
     *
     * @param recordIdentifier -
     *                        the identifier of the record who's entry will be modified
     * @param entryKey -
     *                        the key of the entry that will be deleted.
     */
    public void deleteEntry(String recordIdentifier, String entryKey) throws DirectoryServiceException;

    /**
     * Adds a Directory Service record to the backend,
     * if a record with the identifier does not already
     * exists at the backend.
     *
     * @param record -
     *               a Directory Service record to be added to the backend
     */
    public void addRecord(DSRecord record) throws DirectoryServiceException;

    /**
     * Performs a search at the backend using the parameter query.
     * This should retrieve a collection of records or an empty collection of records.
     *
     * @param query -
     *              is a query string
     * @return a collection of records returned by a search
     */
    public Collection<DSRecord> search(String query) throws QuerySyntaxException;

    /**
     * Gets the number of registered records at a particular back end
     *
     * @return -
     *         returns the number of registered records at a particular backend.
     */
    public int getNumberOfRecords();


    public DSFrontEndIdentifier register();

    public void alive(DSFrontEndIdentifier feid);
}
