package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

/**
 * Snapshot of a service's figures (see Service.getStatistics).
 */
public interface Statistics
{
    public String getServiceName();
    public String getServiceState();
    /**
     * Text the request processor reports, separate from the life cycle state.
     */
    public String getServiceStatus();
    /** milliseconds since 1970 when the service started */
    public long getStartTime();
    /** milliseconds since 1970 when this snapshot was taken */
    public long getSnapshotTime();
    /** milliseconds since 1970 when the service stopped, 0 while it runs */
    public long getShutdownTime();
    public int getNumberOfThreads();
    public int getActiveThreadCount();
    public int getMaxActiveThreadCount();
    public int getQueueSize();
    public int getMaxQueueSize();
    public long getTimeOfMaxQueueSize();
    public long getNumberRequestsSubmitted();
    public long getNumberRequestsDispatched();
    public long getNumberRequestsSucceeded();
    public long getNumberRequestsFailed();
    public long getNumberRequestsTimedOut();
    public long getNumberRequestsRejected();
    /** milliseconds */
    public long getAverageTimeToProcessRequest();
    /** milliseconds */
    public long getMaxTimeToProcessRequest();
    public String getDiagnosticInfo();
    /**
     * May be null; StatisticsImpl leaves it null until set.
     */
    public CJServiceRequest[] getQueuedRequests();

    /**
     * @return the requests that were queued when the snapshot was taken (same as getQueuedRequests)
     */
    default public CJServiceRequest[] getQueueDump()
    {
        // Implementations only need to supply getQueuedRequests.
        return getQueuedRequests();
    }
}
