/*
 * Process-wide registry, reached through INSTANCE, that records announced network-port objects and
 * relays add and remove events to listeners. Every method locks on the listener list, so
 * registration, notification and clearing are serialized, and listener callbacks run while that
 * lock is held. A new listener first receives added for every recorded port, in insertion order,
 * and then joins the list.
 */
package com.callazo.green.core.comm.connection.netport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class NetworkPortChangeNotifier {

    public static final NetworkPortChangeNotifier INSTANCE = new NetworkPortChangeNotifier();
    private List<NetworkPortListener> listeners = new ArrayList<>();
    /**
     * A LinkedHashSet keeps announcement order and drops ports that are equal to one already held.
     */
    private Set<BACnetNetworkPortObject> ports = new LinkedHashSet<>();
    public void registerListener(NetworkPortListener listener) {
        synchronized (listeners) {
            notifyListenerOfExistingPorts(listener);
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkPortListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are notified even when the set already held an equal port, so they may see added
     * twice for it.
     */
    public void sendAddNotification(BACnetNetworkPortObject networkPortObject) {
        synchronized (listeners) {
            ports.add(networkPortObject);
            for (NetworkPortListener listener : listeners) {
                listener.added(networkPortObject);
            }
        }
    }

    public void sendRemoveNotification(BACnetNetworkPortObject networkPortObject) {
        synchronized (listeners) {
            ports.remove(networkPortObject);
            for (NetworkPortListener listener : listeners) {
                listener.removed(networkPortObject);
            }
        }
    }

    private void notifyListenerOfExistingPorts(NetworkPortListener listener) {
        // Java monitors are reentrant, so taking the lock again while registerListener holds it
        // does not block.
        synchronized (listeners) {
            for (BACnetNetworkPortObject port : ports) {
                listener.added(port);
            }
        }
    }

    /**
     * Only listeners are dropped; recorded ports remain, so a listener registered later still
     * receives added for them.
     */
    public void clear() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
