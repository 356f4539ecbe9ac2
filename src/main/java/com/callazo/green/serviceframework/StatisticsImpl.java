/*
 * Holds one snapshot of a service's figures. The service name, start time and thread count are
 * fixed by the constructor, and the snapshot time is read from the clock when the object is made.
 * Every other figure starts at zero or null and is filled in afterwards through its setter. The
 * getters return the stored values unchanged, and toString condenses the name, the state and four
 * of the counters into one line.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

/**
 * Statistics filled in by StatisticsCollector.
 */
public class StatisticsImpl implements Statistics
{
    private final String serviceName;
    private final long startTime;
    private final int numberOfThreads;
    /**
     * The initializer runs as the object is built, before the constructor body, so this is the
     * moment of construction in milliseconds since 1970. Figures set later through the setters can
     * be newer than this time.
     */
    private final long snapshotTime = System.currentTimeMillis();

    /**
     * These fields have no initializer, so the numbers start at 0 and the strings and the array
     * start at null. A getter called before its setter returns that default; getShutdownTime then
     * returns 0.
     */
    private String serviceState;
    private String serviceStatus;
    private long shutdownTime;
    private int activeThreadCount;
    private int maxActiveThreadCount;
    private int queueSize;
    private int maxQueueSize;
    private long timeOfMaxQueueSize;
    private long numberRequestsSubmitted;
    private long numberRequestsDispatched;
    private long numberRequestsSucceeded;
    private long numberRequestsFailed;
    private long numberRequestsTimedOut;
    private long numberRequestsRejected;
    private long averageTimeToProcessRequest;
    private long maxTimeToProcessRequest;
    private String diagnosticInfo;
    /**
     * The setter keeps the array reference it is given, and the getter hands back that same
     * reference.
     */
    private CJServiceRequest[] queuedRequests;

    /**
     * Sets only the three values that cannot change; everything else is left for the setters.
     */
    public StatisticsImpl(String serviceName, long startTime, int numberOfThreads)
    {
        this.serviceName = serviceName;
        this.startTime = startTime;
        this.numberOfThreads = numberOfThreads;
    }

    public String getServiceName() { return serviceName; }
    public long getStartTime() { return startTime; }
    public int getNumberOfThreads() { return numberOfThreads; }
    public long getSnapshotTime() { return snapshotTime; }

    public String getServiceState() { return serviceState; }
    public void setServiceState(String serviceState) { this.serviceState = serviceState; }
    public String getServiceStatus() { return serviceStatus; }
    public void setServiceStatus(String serviceStatus) { this.serviceStatus = serviceStatus; }
    public long getShutdownTime() { return shutdownTime; }
    public void setShutdownTime(long shutdownTime) { this.shutdownTime = shutdownTime; }
    public int getActiveThreadCount() { return activeThreadCount; }
    public void setActiveThreadCount(int count) { activeThreadCount = count; }
    public int getMaxActiveThreadCount() { return maxActiveThreadCount; }
    public void setMaxActiveThreadCount(int count) { maxActiveThreadCount = count; }
    public int getQueueSize() { return queueSize; }
    public void setQueueSize(int queueSize) { this.queueSize = queueSize; }
    public int getMaxQueueSize() { return maxQueueSize; }
    public void setMaxQueueSize(int maxQueueSize) { this.maxQueueSize = maxQueueSize; }
    public long getTimeOfMaxQueueSize() { return timeOfMaxQueueSize; }
    public void setTimeOfMaxQueueSize(long time) { timeOfMaxQueueSize = time; }
    public long getNumberRequestsSubmitted() { return numberRequestsSubmitted; }
    public void setNumberRequestsSubmitted(long n) { numberRequestsSubmitted = n; }
    public long getNumberRequestsDispatched() { return numberRequestsDispatched; }
    public void setNumberRequestsDispatched(long n) { numberRequestsDispatched = n; }
    public long getNumberRequestsSucceeded() { return numberRequestsSucceeded; }
    public void setNumberRequestsSucceeded(long n) { numberRequestsSucceeded = n; }
    public long getNumberRequestsFailed() { return numberRequestsFailed; }
    public void setNumberRequestsFailed(long n) { numberRequestsFailed = n; }
    public long getNumberRequestsTimedOut() { return numberRequestsTimedOut; }
    public void setNumberRequestsTimedOut(long n) { numberRequestsTimedOut = n; }
    public long getNumberRequestsRejected() { return numberRequestsRejected; }
    public void setNumberRequestsRejected(long n) { numberRequestsRejected = n; }
    public long getAverageTimeToProcessRequest() { return averageTimeToProcessRequest; }
    public void setAverageTimeToProcessRequest(long ms) { averageTimeToProcessRequest = ms; }
    public long getMaxTimeToProcessRequest() { return maxTimeToProcessRequest; }
    public void setMaxTimeToProcessRequest(long ms) { maxTimeToProcessRequest = ms; }
    public String getDiagnosticInfo() { return diagnosticInfo; }
    public void setDiagnosticInfo(String info) { diagnosticInfo = info; }
    public CJServiceRequest[] getQueuedRequests() { return queuedRequests; }
    public void setQueuedRequests(CJServiceRequest[] requests) { queuedRequests = requests; }

    public String toString()
    {
        // Prints, for example, "Poller [RUNNING] submitted=5 succeeded=4 failed=1 queue=0". A
        // state that was never set prints as "null", and the other figures are left out of this
        // line.
        return serviceName + " [" + serviceState + "] submitted=" + numberRequestsSubmitted
               + " succeeded=" + numberRequestsSucceeded + " failed=" + numberRequestsFailed
               + " queue=" + queueSize;
    }
}
