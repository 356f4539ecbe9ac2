/*
 * Implements every CcnDiscoveryObserver callback with an empty body, so a discovery run can be
 * handed an observer that discards start, attempts, skips, progress, device updates, user
 * messages, errors, failures, completion and deletions. Nothing is stored, so calls in any order
 * or repeated calls have no effect.
 */
package com.callazo.green.ccn.discovery.notification;

import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveryObserver;
import com.callazo.green.comm.ccn.CcnAddress;

import org.jetbrains.annotations.Nullable;

/**
 * A CCN discovery observer that ignores all notifications.
 */
public class StandardCcnDiscoveryObserver implements CcnDiscoveryObserver {

    @Override
    public void start() {
    }

    @Override
    public void attempt(CcnAddress address) {
    }

    @Override
    public void skipped(CcnAddress address) {
    }

    @Override
    public void update(CcnDiscoveredDevice deviceBean) {
    }

    @Override
    public void reportProgress(int totalTries, int numSuccesses) {
        // do nothing
    }

    /**
     * The message key and parameters are dropped whether or not addToLog is set.
     */
    @Override
    public void notifyUser(final String messageKey, final Object[] messageParameters, boolean addToLog) {
        // do nothing
    }

    @Override
    public void notifyUserOfError(final String messageKey, @Nullable final String[] messageParameters) {
        // do nothing
    }

    @Override
    public void failure(final CcnAddress address, final String messageKey, @Nullable final String[] messageParameters) {
        // do nothing
    }

    @Override
    public void complete(boolean cancelled) {
    }

    @Override
    public void delete(final Long dbIndex) {
    }
}
