/*
 * Holds a cancelled flag and the number of a bus to skip, where -1 means no bus has been set.
 */
package com.callazo.green.ccn.discovery.notification;

public class CcnDiscoverySkipper {
    boolean cancelled;
    int bus = -1;

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void skipBus(int busNumber)
    {
        bus = busNumber;
    }

    public int getSkippedBus()
    {
        return bus;
    }

    public boolean hasCancelled()
    {
        return cancelled;
    }

    public void operationHasBeenCanceled() {
        this.setCancelled(false);
    }
}
