package org.zenbeto.aos.services.jms;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.systemservices.communicator.KernelClient;

/**
 * Holds objects that cannot be transferred using activemq transports.
 *
 * Holds socket objects that are used to communicate using activemq.
 *
 */
public class ObjectPool {

    private static final Log log = LogFactory.getLog(ObjectPool.class);

    /**
     * Map from an uuid to an object.
     */
    private static final Map<UUID, Entry> contacts = new HashMap<UUID, Entry>();

    private static final boolean delayInvalidAccess = false;
    
    /**
     * kernel and cookie are read only when object is an Endpoint, to build a socket factory; for a
     * plain socket both may be null.
     */
    public static class Entry {
        
        private final Object object;
        private final KernelClient kernel;
        private final Cookie cookie;
        
        public Entry(Object object, KernelClient kernel, Cookie cookie) {
            this.object = object;
            this.kernel = kernel;
            this.cookie = cookie;
        }
        
        public Object getObject() {
            return object;
        }
        
        public Cookie getCookie() {
            return cookie;
        }
        
        public KernelClient getKernel() {
            return kernel;
        }
    }
    
    /**
     * Adds the given entry with some random uuid object to the contact pool.
     * @param entry The entry with the object.
     * @return The uuid that was created for the object and can be used to retrieve it again.
     */
    public static UUID put(Entry entry) {

        UUID uuid = null;
        // Draws again while the random UUID is already a key, so every entry gets a handle of its
        // own.
        while (uuid == null || contacts.containsKey(uuid)) {
            uuid = UUID.randomUUID();
        }

        contacts.put(uuid, entry);

        return uuid;
    }

    /**
     * Returns the entry that belongs to the given uuid.
     * 
     * Keep in mind that the entry might be <code>null</code> when the
     * uuid has no entry in this contact manager.
     */
    public static Entry get(UUID uuid) {
        return contacts.get(uuid);
    }
    
    /**
     * Removes the object for the given uuid from this contact pool. 
     */
    public static Entry remove(UUID uuid) {
        // Returns the removed entry, or null if the handle was unknown.
        Entry result = get(uuid);
        if(result != null) {
            contacts.remove(uuid);
        }
        return result;
    }
    
    /**
     * Parses activemq urls of the following format: 
     * <pre>aos://host?uuid=ConnectionUUID&#038;...</pre>
     * for the uuid.
     * 
     * This is used to replace everyting in activemq urls with only this handle string
     * to some object.
     * 
     * @param uri The activemq url for aos communication.
     * @return The handle UUID of the object for this url.
     */
    public static UUID getObjectUUID(URI uri) {
        // The query is split on "&" and then on "="; the key is matched ignoring case. Pairs that
        // do not split into exactly two parts are skipped. A value that is not a valid UUID makes
        // UUID.fromString throw IllegalArgumentException.
        String query = uri.getQuery();
        if(query == null) {
            return null;
        }        
        for(String kv : query.split("&")) {
            String[] tokens = kv.split("=");
            if(tokens.length == 2) {
                if(tokens[0].equalsIgnoreCase("uuid")) {
                    return UUID.fromString(tokens[1]);
                }
            }
        }
        log.warn("Unable to parse query URI " + uri);
        // The result is also null when there is no query at all; callers then find no entry.
        return null;
    }

    /**
     * Embeds a uuid into an URI.
     */
    public static String embed(URI uri, UUID objRef) {
        // leave everything other then the query alone
        if (uri == null || objRef == null) {
            // Null input gives null instead of an exception.
            return null;
        }

        // append the uuid
        String query = uri.getQuery();
        if (query == null || query.length() == 0) {
            return uri.toString() + "?uuid=" + objRef;
        }

        return uri.toString() + "&uuid=" + objRef;
    }
}
