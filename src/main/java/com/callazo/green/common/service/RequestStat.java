/*
 * Holds timing and placement data for one service request and formats it as a single report line.
 * Type, priority and creation time are fixed at construction. The other fields are set later
 * through synchronized setters, so separate threads can record start, end and failure while
 * another formats the line with getContent.
 */
package com.callazo.green.common.service;

import java.util.Date;

/**
 * Statistics of one service request: its number, when it was made, started and ended, the thread
 * and network it ran on, and why it failed.
 */
public class RequestStat
{
    private int requestNumber;
    private final int type;
    private final int priority;
    /**
     * Read from the wall clock when the object is built; the waited time in getContent is measured
     * from it.
     */
    private final long createTime = System.currentTimeMillis();
    private long startTime;
    private long endTime;
    /**
     * -1 means not yet known; getContent leaves out thread and network while they still hold -1.
     */
    private long threadNum = -1;
    private int networkNum = -1;
    private String failureReason;
    private boolean unknownTrendSource;

    public RequestStat(int type, int priority)
    {
        this.type = type;
        this.priority = priority;
    }

    public synchronized int getRequestNumber() { return requestNumber; }

    public synchronized void setRequestNumber(int requestNumber) { this.requestNumber = requestNumber; }

    public int getType() { return type; }

    public int getPriority() { return priority; }

    public long getCreateTime() { return createTime; }

    public synchronized long getStartTime() { return startTime; }

    public synchronized void setStartTime(long startTime) { this.startTime = startTime; }

    public synchronized long getEndTime() { return endTime; }

    public synchronized void setEndTime(long endTime) { this.endTime = endTime; }

    public synchronized long getThreadNum() { return threadNum; }

    public synchronized void setThreadNum(long threadNum) { this.threadNum = threadNum; }

    public synchronized int getNetworkNum() { return networkNum; }

    public synchronized void setNetworkNum(int networkNum) { this.networkNum = networkNum; }

    public synchronized String getFailureReason() { return failureReason; }

    public synchronized void setFailureReason(String failureReason) { this.failureReason = failureReason; }

    public synchronized boolean isUnknownTrendSource() { return unknownTrendSource; }

    /**
     * One-way flag: nothing in this class clears it once it is set.
     */
    public synchronized void setUnknownTrendSource() { unknownTrendSource = true; }

    /** Appends one line describing the request. */
    public synchronized void getContent(StringBuilder builder)
    {
        builder.append("Request #").append(requestNumber)
               .append(" type=").append(type)
               .append(" priority=").append(priority)
               .append(" created=").append(new Date(createTime));
        // A zero start time means the request has not started, so no wait is shown; created at
        // 1000 and started at 1250 prints waited=250ms.
        if (startTime != 0)
            builder.append(" waited=").append(startTime - createTime).append("ms");
        // Processing time needs both ends; an end time recorded without a start time prints no
        // processed part.
        if (endTime != 0 && startTime != 0)
            builder.append(" processed=").append(endTime - startTime).append("ms");
        if (threadNum != -1)
            builder.append(" thread=").append(threadNum);
        if (networkNum != -1)
            builder.append(" network=").append(networkNum);
        if (unknownTrendSource)
            builder.append(" unknown trend source");
        if (failureReason != null)
            builder.append(" failed: ").append(failureReason);
        // Each call adds exactly one line, so several requests can be listed into one builder.
        builder.append(System.lineSeparator());
    }
}
