/* Stand-in for the host platform (not the real one): waits until one of its sockets or server sockets
 * can be read or accepted from. */
package org.zenbeto.aos.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zenbeto.aos.kernel.Cookie;
import org.zenbeto.aos.systemservices.communicator.KernelClient;

public class AosSocketSelector {

    private final Set<AosSelectableResource> resources = new LinkedHashSet<AosSelectableResource>();
    private final List<AosSelectableResource> readable = new ArrayList<AosSelectableResource>();
    private boolean interrupted;

    public AosSocketSelector(KernelClient kernel, Cookie cookie) {
    }

    public void add(AosSelectableResource[] added) {
        synchronized (AosSocket.LOCK) {
            for (AosSelectableResource r : added) {
                if (r != null) {
                    resources.add(r);
                }
            }
        }
    }

    /**
     * Finds the readable resources; with block, waits until there is one. A socket whose other end
     * closed is reported once, then dropped. Throws InterruptedException once after interrupt().
     */
    public void select(boolean block) throws InterruptedException {
        synchronized (AosSocket.LOCK) {
            readable.clear();
            while (true) {
                if (interrupted) {
                    interrupted = false;
                    throw new InterruptedException("select interrupted");
                }
                for (Iterator<AosSelectableResource> i = resources.iterator(); i.hasNext();) {
                    AosSelectableResource r = i.next();
                    if (r instanceof AosServerSocket ? ((AosServerSocket) r).isReadable() : ((AosSocket) r).isReadable()) {
                        readable.add(r);
                        if (r instanceof AosSocket && ((AosSocket) r).isFinished()) {
                            i.remove();
                        }
                    }
                }
                if (!readable.isEmpty() || !block) {
                    return;
                }
                AosSocket.LOCK.wait();
            }
        }
    }

    public Collection<AosSelectableResource> getReadable() {
        synchronized (AosSocket.LOCK) {
            return new ArrayList<AosSelectableResource>(readable);
        }
    }

    /** Wakes the select that runs now, or the next one. */
    public void interrupt() {
        synchronized (AosSocket.LOCK) {
            interrupted = true;
            AosSocket.LOCK.notifyAll();
        }
    }
}
