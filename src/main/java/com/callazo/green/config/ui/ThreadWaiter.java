/*
 * Blocks the calling thread until the definition loader stops. The constructor registers this
 * object as a loader observer. waitForThreadsToEnd asks the loader to stop and, unless it already
 * reports finished, polls every 100 ms for the flag set by allDevicesLoaded, then unregisters.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.DefinitionLord;

/**
 * Helper that allows the UI to be aware of when the DefinitionLord is actually finished processing
 */
public class ThreadWaiter implements DefinitionLord.DefinitionLoaderObserver {
    /**
     * Written by the loader's callback and read by the polling loop on another thread, hence
     * volatile.
     */
    private volatile boolean finished = false;
    private DefinitionLord definitionLord;

    public ThreadWaiter(DefinitionLord definitionLord) {
        this.definitionLord = definitionLord;
        addObservers();
    }

    private void addObservers() {
        definitionLord.addDefinitionLoaderObserver(this, false);
    }

    private void deleteObservers() {
        definitionLord.removeDefinitionLoaderObserver(this);
    }

    private boolean areAllObservedObjectsComplete() {
        return definitionLord.isFinished();
    }

    private void requestThreadsToEnd() {
        definitionLord.setStopIsRequested();
    }

    public void waitForThreadsToEnd() {
        requestThreadsToEnd();

        // Skips polling when the loader is already done, so the loop only waits on a callback
        // still to come.
        if (!areAllObservedObjectsComplete()) {
            while(!finished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        finished();
    }

    private void finished() {
        deleteObservers();
    }

    // ------------------------------------------------------------------------
    // Interface implementations
    // ------------------------------------------------------------------------

    public void devicesLoaded(DefinitionLord.LoadedItem item) {
    }


    public void allDevicesLoaded(DefinitionLord loader) {
        // The flag is set only if the loader itself reports finished, so a callback that comes
        // early keeps the wait going.
        finished = areAllObservedObjectsComplete();
    }
}
