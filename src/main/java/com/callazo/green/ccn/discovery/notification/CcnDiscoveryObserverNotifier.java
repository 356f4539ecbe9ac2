/*
 * Forwards every CCN discovery callback to each registered observer, so the discovery process can
 * treat many observers as one. Observers are added through addIfNew and removed through
 * unregister, all held in one ListenerList. Before forwarding, start and complete are traced at
 * general level and the per-address callbacks at detail level. The calls run synchronously, so an
 * unchecked exception from one observer stops delivery to the rest.
 */
package com.callazo.green.ccn.discovery.notification;

import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveryObserver;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;

import org.jetbrains.annotations.Nullable;

/**
 * Forwards each {@link CcnDiscoveryObserver} notification to all observers registered in a {@link ListenerList}.
 */

public class CcnDiscoveryObserverNotifier implements CcnDiscoveryObserver{
    private static final CJTrace trace = new CJTrace(CcnDiscoveryObserverNotifier.class);
    /**
     * All forwarding loops walk this list, so an observer added here receives every later callback
     * until it is unregistered.
     */
    private ListenerList<CcnDiscoveryObserver> observers = new ListenerList<CcnDiscoveryObserver>();

    public void register(CcnDiscoveryObserver observer) {
        observers.addIfNew(observer);
    }

    public void unregister(CcnDiscoveryObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * returns true if there is someone observing
     * @return true if there are observers
     */
    public boolean isObserved()
    {
        // The count is zero when none were ever registered or when all have been unregistered.
        return observers.size()>0;
    }

    @Override
    public void start() {
        if (trace.general) {
            trace.info("starting CCN discovery");
        }

        // Observers are called one after another in the list's iteration order. An unchecked
        // exception from one ends the loop, and the later observers miss this call.
        for (CcnDiscoveryObserver obs : observers) {
            obs.start();
        }
    }

    @Override
    public void attempt(CcnAddress ccnAddress) {
        if (trace.detail) {
            trace.info("attempting to discover " + ccnAddress);
        }

        for (CcnDiscoveryObserver obs : observers) {
            obs.attempt(ccnAddress);
        }
    }

    @Override
    public void skipped(CcnAddress ccnAddress) {
        if (trace.detail) {
            trace.info("attempting to discover " + ccnAddress);
        }

        for (CcnDiscoveryObserver obs : observers) {
            obs.skipped(ccnAddress);
        }
    }

    @Override
    public void update(CcnDiscoveredDevice bean) {
        if (trace.detail) {
            trace.info("successful discovery of " + bean.getCcnAddress() + " as " + bean.getEqDisplayName());
        }

        for (CcnDiscoveryObserver obs : observers) {
            obs.update(bean);
        }
    }

    @Override
    public void failure(CcnAddress address, String messageKey, @Nullable String[] messageParams) {
        if (trace.detail) {
            trace.info("failed discovery of " + address + "  " + messageKey);
        }

        for (CcnDiscoveryObserver obs : observers) {
            obs.failure(address, messageKey, messageParams);
        }
    }

    @Override
    public void complete(boolean cancelled) {
        if (trace.general) {
            trace.info("completed CCN discovery");
        }
        
        for (CcnDiscoveryObserver obs : observers) {
            obs.complete(cancelled);
        }
    }

    /**
     * The dbid is forwarded as given, with no trace output.
     */
    @Override
    public void delete(Long deleted) {
        for (CcnDiscoveryObserver obs : observers) {
            obs.delete(deleted);
        }
    }

    @Override
    public void notifyUser(String msg, Object[] args, boolean isKey) {
        for (CcnDiscoveryObserver obs : observers) {
            obs.notifyUser(msg, args, isKey);
        }
    }

    @Override
    public void notifyUserOfError(String messageKey, @Nullable String[] messageParams) {
        for (CcnDiscoveryObserver obs : observers) {
            obs.notifyUserOfError(messageKey, messageParams);
        }
    }

    @Override
    public void reportProgress(int totalSteps, int completedSteps) {
        // Traced only at verbose level. Example: totalSteps 40 and completedSteps 10 trace
        // "discovery progress 10 of 40".
        if (trace.verbose) {
            trace.info("discovery progress " + completedSteps + " of " + totalSteps);
        }

        for (CcnDiscoveryObserver obs : observers) {
            obs.reportProgress(totalSteps, completedSteps);
        }
    }

}
