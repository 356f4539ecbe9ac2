package com.callazo.green.core.comm.connection;

import java.util.List;

/**
 * What the CMnet event and trend consumer needs of a CMnet connection (IP, dial-in or dial-out):
 * whether alarms and trends are taken, the site and the gateways to poll, and how often.
 */
public interface CMnetConnectionInterface
{
    void registerForEventsAndTrends();

    void unregisterForEventsAndTrends();

    /**
     * Two separate flags, so a connection may give alarms without trends or the reverse.
     */
    boolean areEventsEnabled();

    boolean areTrendsEnabled();

    int getSite();

    /** Seconds between polls of the gateways. */
    int getPollingInterval();

    boolean isPollingContinuous();

    /** Address infos (CmnetAddressInfo) of the gateways to poll for alarms and trends. */
    List findPollableGateways();
}
