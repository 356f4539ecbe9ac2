/*
 * Acts as a single table-discovery observer that forwards each callback to every registered
 * observer. Start, attempt, update, completion and cancellation are traced at general level first.
 * Cancellation works in two directions. setCancelled pushes the flag to every observer, while
 * hasCancelled reports true as soon as any one observer says it has cancelled.
 */
package com.callazo.green.ccn.discovery.notification;

import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;

/**
 * Forwards each {@link CcnTableDiscoveryObserver} notification to all observers registered in a {@link ListenerList}.
 */

public class CcnTableDiscoveryObserverNotifier  implements CcnTableDiscoveryObserver {
    private static final CJTrace trace = new CJTrace(CcnTableDiscoveryObserverNotifier.class);
    /**
     * The list is public, so code can change it directly as well as through register and
     * unregister.
     */
    public ListenerList<CcnTableDiscoveryObserver> observers = new ListenerList<CcnTableDiscoveryObserver>();

    public void register(CcnTableDiscoveryObserver observer) {
        observers.addIfNew(observer);
    }

    public void unregister(CcnTableDiscoveryObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * returns true if there is someone observing
     * @return true if there are observers
     */
    public boolean isObserved()
    {
        return observers.size()>0;
    }

    @Override
    public void start() {
        if (trace.general) {
            trace.info("starting CCN table discovery");
        }
        for (CcnTableDiscoveryObserver obs : observers) {
            obs.start();
        }
    }

    @Override
    public void attempt(String status) {
        if (trace.general) {
            trace.info("starting CCN table discovery for " + status);
        }
        for (CcnTableDiscoveryObserver obs : observers) {
            obs.attempt(status);
        }
    }

    @Override
    public void update(String changedTable) throws CJException {
        if (trace.general) {
            trace.info("updating CCN table discovery for table " + changedTable);
        }
        // update can throw CJException. The first observer that throws ends the loop and the
        // exception reaches the caller, so the later observers do not receive this table.
        for (CcnTableDiscoveryObserver obs : observers) {
            obs.update(changedTable);
        }
    }

    @Override
    public void complete() {
        if (trace.general) {
            trace.info("completed CCN table discovery");
        }
        for (CcnTableDiscoveryObserver obs : observers) {
            obs.complete();
        }
    }

    @Override
    public void setCancelled(boolean cancelled) {
        for (CcnTableDiscoveryObserver obs : observers) {
            obs.setCancelled(cancelled);
        }
    }

    @Override
    public boolean hasCancelled() {
        // Stops at the first observer that reports cancellation, and with no observers the result
        // is false. Example: for observers answering false, true, false, only the first two are
        // asked and true is returned.
        for (CcnTableDiscoveryObserver obs : observers) {
            if (obs.hasCancelled())
                return true;                
        }
        return false;
    }

    @Override
    public void operationHasBeenCanceled() {
        if (trace.general) {
            trace.info("CCN table discovery has been cancelled");
        }
        for (CcnTableDiscoveryObserver obs : observers) {
            obs.operationHasBeenCanceled();
        }
    }
}
