/*
 * Front end of a directory service that forwards record searches and edits to a backend, either an
 * in-process local one or a remote one looked up through RMI, chosen by a system property. The
 * constructor connects once, then a timer task keeps reporting liveness with the front-end id
 * received at registration and reconnects when that call fails. Each operation first checks the
 * backend field: without it, search logs and returns an empty list while the others throw. Record
 * deletion and entry edits compare the caller's session identity with the record owner before
 * acting, and remote failures whose cause is the service's own exception are unwrapped and
 * rethrown.
 */
package org.zenbeto.aos.directoryservice.impl;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zenbeto.aos.directoryservice.DSFrontEndIdentifier;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordEntry;
import org.zenbeto.aos.directoryservice.DSRecordEntryMode;
import org.zenbeto.aos.directoryservice.DSRecordEntryReservedKeys;
import org.zenbeto.aos.directoryservice.DSRecordIdentifier;
import org.zenbeto.aos.directoryservice.DSRecordOwner;
import org.zenbeto.aos.directoryservice.DirectoryService;
import org.zenbeto.aos.directoryservice.DirectoryServiceException;
import org.zenbeto.aos.directoryservice.QuerySyntaxException;
import org.zenbeto.aos.directoryservice.backend.DirectoryServiceBackend;
import org.zenbeto.aos.directoryservice.backend.DirectoryServiceLocalBackend;
import org.zenbeto.aos.service.AbstractDefaultService;
import org.zenbeto.aos.service.AuthInfo;
import org.zenbeto.aos.systemservices.communicator.structs.AgentHandle;
import org.zenbeto.aos.systemservices.communicator.structs.ServiceID;

public class DirectoryServiceImpl extends AbstractDefaultService implements
        DirectoryService {

    private static final Log log = LogFactory
            .getLog(DirectoryServiceImpl.class);
    /**
     * Volatile because the heartbeat's reconnect on the timer thread may replace it while request
     * threads read it; null means no backend, which every operation tests first.
     */
    private volatile DirectoryServiceBackend backend = null;
    /**
     * Id handed out by backend registration; stamped onto each new record and sent with every
     * alive call. It keeps its previous value whenever registration throws.
     */
    private volatile DSFrontEndIdentifier feid;

    /**
     * Only the constant names are used, compared against the mode property string.
     */
    private enum DirectoryServiceMode {
        LOCAL, WORLD
    }

    /**
     * Heartbeat run on the timer thread; a failed alive call triggers a full connect, which
     * re-registers and so replaces feid, and if that also fails the next tick tries again.
     */
    class AliveTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (backend != null)
                    backend.alive(feid);
            } catch (RemoteException e) {
                log.fatal("Problem calling alive: " + e.getMessage());
                connect();
            }

        }

    }

    /**
     * An empty or missing mode means LOCAL. WORLD is matched ignoring case but LOCAL only exactly,
     * so a value such as "local" or any unknown string leaves backend and feid as they were.
     */
    private void connect() {
        String mode = System.getProperty(DIRECTORYSERVICE_MODE_PROP);

        if (mode == null || mode.isEmpty())
            mode = DirectoryServiceMode.LOCAL.toString();

        log.info("Starting Directory Service in " + mode + " mode.");

        // Looks up the RMI name DS at the configured address, e.g. "host:1099" gives
        // "//host:1099/DS". Failures are only logged; if the lookup succeeds but register throws,
        // backend is already replaced while feid keeps its old value.
        if (mode.compareToIgnoreCase(DirectoryServiceMode.WORLD.toString()) == 0) {
            String address = System
                    .getProperty(DIRECTORYSERVICE_BACKEND_ADDRESS_PROP);
            if (address != null && !address.isEmpty()) {
                try {
                    backend = (DirectoryServiceBackend) Naming
                            .lookup("//" + address + "/DS");
                    feid = backend.register();
                } catch (Exception e) {
                    log.fatal("Cannot connect to Directory Service backend, Service unavailable.");
                }

            } else {
                log.fatal("Invalid DS backend address. Service unavailable.");
            }

        } else if (mode.compareTo(DirectoryServiceMode.LOCAL.toString()) == 0) {

            // A new local backend instance is built on every call, including reconnects from the
            // heartbeat; a RemoteException from its registration is ignored, leaving feid
            // unchanged.
            backend = new DirectoryServiceLocalBackend();
            try {
                feid = backend.register();
            } catch (RemoteException e) {
            }
        }
    }

    /*
     * Default Constructor. Connects to backend according to system property
     * and starts the periodic alive notification.
     */
    @SuppressWarnings("static-access")
    public DirectoryServiceImpl() {
        // Runs before the timer is scheduled so the first, immediate heartbeat already sees the
        // backend and feid.
        connect();
        java.util.Timer timer = new java.util.Timer();
        // Alive runs at once and then every HEARTBEAT_INTERVAL ms at a fixed rate. The default Timer thread is
        // not a daemon, so it keeps running for the life of the process.
        timer.scheduleAtFixedRate(new AliveTask(), 0, HEARTBEAT_INTERVAL);

    }

    /**
     * Passes the query straight to the backend. Only a cause of exactly QuerySyntaxException, not
     * a subclass, is rethrown; any other remote failure is logged and falls through to the same
     * empty list returned when there is no backend.
     */
    @Override
    public Collection<DSRecord> search(String query)
            throws QuerySyntaxException {

        if (backend != null) {
            try {
                return backend.search(query);
            } catch (RemoteException e) {
                // well...now we got a few problems
                Throwable t = e.getCause();
                if (t.getClass().equals(QuerySyntaxException.class)) {
                    throw (QuerySyntaxException) t;
                } else {
                    log.fatal("unthrowable exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        log.error("DS backend not initialized.");
        return new ArrayList<DSRecord>();

    }

    /**
     * Rejects an id already present, then stores a record owned by the caller's session identity
     * and tagged with this front end's feid. For an AgentHandle or ServiceID base value (exact
     * class match) it also adds a READ_ONLY reserved entry holding that value's string form, which
     * deleteEntry will refuse to remove.
     */
    @Override
    public void createRecord(DSRecordIdentifier id)
            throws DirectoryServiceException {
        if (backend != null) {
            try {
                if (backend.containsRecord(id.toStringValue())) {
                    // Not a RemoteException, so it bypasses the catch below and reaches the caller
                    // unchanged.
                    throw new DirectoryServiceException(
                            "createRecord record already present in DS");
                }

                DSRecordOwner owner = new DSRecordOwner(
                        getCurrentSession().getAuthInfo());
                DSRecord record = new DSRecord(owner.toStringValue(),
                        id.toStringValue(), feid);

                backend.addRecord(record);

                if (id.getBaseValue().getClass()
                        .equals(AgentHandle.class)) {
                	DSRecordEntry entry = new DSRecordEntry (DSRecordEntryMode.READ_ONLY, DSRecordEntryReservedKeys.Handle.toString(), id.getBaseValue().toString());
                	backend.addEntry(id.toStringValue(), entry);
                } else if (id.getBaseValue().getClass()
                        .equals(ServiceID.class)) {
                	DSRecordEntry entry = new DSRecordEntry (DSRecordEntryMode.READ_ONLY, DSRecordEntryReservedKeys.ServiceIdentifier.toString(), id.getBaseValue().toString());
                	backend.addEntry(id.toStringValue(), entry);
                }
                
            } catch (RemoteException e) {
                // well...now we got a few problems
                Throwable t = e.getCause();
                // Only a cause of exactly DirectoryServiceException is unwrapped; any other remote
                // failure, including one with no cause, becomes a new DirectoryServiceException
                // carrying the remote message.
                if (t != null && t.getClass().equals(DirectoryServiceException.class)) {
                    throw (DirectoryServiceException) t;
                } else {
                    log.fatal("unthrowable exception: " + e.getMessage());
                    e.printStackTrace();
                    throw new DirectoryServiceException("DS backend failed: " + e.getMessage());
                }
            }
            return;
        }
        // Reached only when backend was null at the check above.
        throw new DirectoryServiceException("No DS backend specified.");

    }

    /**
     * Fetches the record and deletes it only when its owner string equals the owner string built
     * from the caller's AuthInfo, so the caller must present the same identity used at creation.
     */
    @Override
    public void deleteRecord(DSRecordIdentifier id)
            throws DirectoryServiceException {
        if (backend != null) {

            // only allowed to be called by owner of the record
            AuthInfo caller = getCurrentSession().getAuthInfo();
            try {
                DSRecord record = backend.getRecord(id.toStringValue());
                if (record.getOwner().equals(
                        new DSRecordOwner(caller).toStringValue()))
                    backend.deleteRecord(id.toStringValue());
                else {
                    throw new DirectoryServiceException(
                            "deleteRecord may only be called by owner of record");
                }
            } catch (RemoteException e) {
                // well...now we got a few problems
                Throwable t = e.getCause();
                // Same unwrapping rule as createRecord: an exact DirectoryServiceException cause
                // is rethrown, anything else is wrapped.
                if (t != null && t.getClass().equals(DirectoryServiceException.class)) {
                    throw (DirectoryServiceException) t;
                } else {
                    log.fatal("unthrowable exception: " + e.getMessage());
                    e.printStackTrace();
                    throw new DirectoryServiceException("DS backend failed: " + e.getMessage());
                }
            }
            return;
        }
        throw new DirectoryServiceException("No DS backend specified.");

    }

    /**
     * Entries added here are always READ_WRITE, unlike the reserved ones from createRecord, so
     * they remain removable through deleteEntry; the ownership test matches deleteRecord.
     */
    @Override
    public void addEntry(DSRecordIdentifier id, String key, Object value)
            throws DirectoryServiceException {
        if (backend != null) {

            // only allowed to be called by owner of the record
            AuthInfo caller = getCurrentSession().getAuthInfo();

            try {
                DSRecord record = backend.getRecord(id.toStringValue());
                if (record.getOwner().equals(
                        new DSRecordOwner(caller).toStringValue())) {
                    DSRecordEntry entry = new DSRecordEntry(
                            DSRecordEntryMode.READ_WRITE, key, value);
                    backend.addEntry(id.toStringValue(), entry);
                } else
                    throw new DirectoryServiceException(
                            "addEntry may only be called by owner of record");
            } catch (RemoteException e) {
                // well...now we got a few problems
                Throwable t = e.getCause();
                if (t != null && t.getClass().equals(DirectoryServiceException.class)) {
                    throw (DirectoryServiceException) t;
                } else {
                    log.fatal("unthrowable exception: " + e.getMessage());
                    e.printStackTrace();
                    throw new DirectoryServiceException("DS backend failed: " + e.getMessage());
                }
            }
            return;
        }
        throw new DirectoryServiceException("No DS backend specified.");
    }

    /**
     * Requires both ownership and a READ_WRITE entry. Both failures share one owner-worded
     * message, so an owner trying to remove a read-only reserved entry gets the same error as a
     * non-owner.
     */
    @Override
    public void deleteEntry(DSRecordIdentifier id, String key)
            throws DirectoryServiceException {
        if (backend != null) {
            // only allowed to be called by owner of the record, and only for
            // writable entries
            AuthInfo caller = getCurrentSession().getAuthInfo();

            try {
                DSRecord record = backend.getRecord(id.toStringValue());
                // The && short-circuits, so the entry's mode is looked up only once the caller is
                // confirmed as owner.
                if (record.getOwner().equals(
                        new DSRecordOwner(caller).toStringValue())
                        && record.getEntry(key).getMode()
                                .equals(DSRecordEntryMode.READ_WRITE))
                    backend.deleteEntry(id.toStringValue(), key);
                else {
                    throw new DirectoryServiceException(
                            "deleteEntry may only be called by owner of record");
                }
            } catch (RemoteException e) {
                // well...now we got a few problems
                Throwable t = e.getCause();
                if (t != null && t.getClass().equals(DirectoryServiceException.class)) {
                    throw (DirectoryServiceException) t;
                } else {
                    log.fatal("unthrowable exception: " + e.getMessage());
                    e.printStackTrace();
                    throw new DirectoryServiceException("DS backend failed: " + e.getMessage());
                }
            }
            return;
        }
        // Reached only when backend was null, for instance in WORLD mode with no backend address
        // set.
        throw new DirectoryServiceException("No DS backend specified.");
    }


}
