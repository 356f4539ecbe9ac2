package com.callazo.green.common.service;

import com.callazo.green.common.CJException;

/**
 * A unit of work for a service: a type (what to do, meaning defined by the service), a priority
 * (lower numbers run first), arguments, and an optional callback told when it is done. The service
 * stores the results or the failure on the request.
 */
public class CJServiceRequest implements Comparable
{
    private int type;
    private int priority;
    private Object args;
    private CJServiceCallback callback;
    /**
     * Volatile: the thread that processes the request sets these, and other threads read them
     * without a lock.
     */
    private volatile Object results;
    private volatile CJException resultFailure;
    private volatile CJException resultThrowableFromRun;
    private volatile boolean finished;
    private volatile boolean cancelled;
    private int requestNumber;
    private CJServiceRequestMonitor requestMonitor;
    private final RequestStat requestStat;
    /**
     * The clock starts when the request is made; startTimer restarts it.
     */
    private long startTime = System.currentTimeMillis();
    private String name;
    private int groupId;
    private CJServiceRequester requester;
    private boolean disableAutoMark;

    public CJServiceRequest(int type, int priority, Object args, CJServiceCallback callback)
    {
        this.type = type;
        this.priority = priority;
        this.args = args;
        this.callback = callback;
        // The stat is created once. The number, start and end times and failure reason are copied
        // into it by the setters below.
        requestStat = new RequestStat(type, priority);
    }

    /**
     * Does the work of requests that carry it themselves; the plain request has none and returns
     * null, its service's processor does the work.
     */
    public Object process() throws Exception
    {
        return null;
    }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public int getPriority() { return priority; }

    /**
     * Returns this so calls can be chained.
     */
    public CJServiceRequest setPriority(int priority) { this.priority = priority; return this; }

    public String getPriorityDisplayString() { return Integer.toString(priority); }

    public Object getArgs() { return args; }

    public void setArgs(Object args) { this.args = args; }

    public CJServiceCallback getCallback() { return callback; }

    public void setCallback(CJServiceCallback callback) { this.callback = callback; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Object getResults() { return results; }

    public void setResults(Object results) { this.results = results; }

    public CJException getResultFailure() { return resultFailure; }

    public void setResultFailure(CJException resultFailure)
    {
        this.resultFailure = resultFailure;
        // Only the message goes to the stat. Setting null afterwards leaves the last reason there.
        if (resultFailure != null)
            requestStat.setFailureReason(resultFailure.getMessage());
    }

    public CJException getResultThrowableFromRun() { return resultThrowableFromRun; }

    public void setResultThrowableFromRun(CJException throwable) { this.resultThrowableFromRun = throwable; }

    /**
     * Only resultFailure counts; a set resultThrowableFromRun alone does not make the request
     * failed.
     */
    public boolean failed() { return resultFailure != null; }

    public boolean isFinished() { return finished; }

    /** Marks the request done and wakes threads waiting in {@link #waitForFinish}. */
    public void setFinished()
    {
        // Locks on this, the same monitor waitForFinish waits on, so waiters are woken.
        synchronized (this)
        {
            finished = true;
            requestStat.setEndTime(System.currentTimeMillis());
            notifyAll();
        }
    }

    /**
     * Waits until the request is finished.
     * @return false if the time ran out first
     */
    public synchronized boolean waitForFinish(long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The loop rechecks after early wake-ups. A timeout of 0 or less returns false unless
        // already finished.
        while (!finished)
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            wait(left);
        }
        return true;
    }

    public boolean hasBeenCancelled() { return cancelled; }

    /** Asks that the request not be carried out (further); processors check it. */
    public void cancelRequest() { cancelled = true; }

    /** Requests of one group (e.g. one data session) share this id. */
    public int getGroupId() { return groupId; }

    public void setGroupId(int groupId) { this.groupId = groupId; }

    public CJServiceRequester getRequester() { return requester; }

    public void setRequester(CJServiceRequester requester) { this.requester = requester; }

    /**
     * @return whether the request should still run: asks its requester, if it has one
     */
    public boolean shouldExecute() { return requester == null || requester.shouldExecute(this); }

    /** Whether a successful download marks its node as downloaded; on unless disabled. */
    public boolean autoMark() { return !disableAutoMark; }

    public void setDisableAutoMark(boolean disableAutoMark) { this.disableAutoMark = disableAutoMark; }

    /** Tells the callback, if any, that the request is done. */
    public void doCallback()
    {
        if (callback != null)
            callback.serviceCompleted(this);
    }

    public int getRequestNumber() { return requestNumber; }

    public void setRequestNumber(int requestNumber)
    {
        this.requestNumber = requestNumber;
        // Also copied into the stat, so both report the same number.
        requestStat.setRequestNumber(requestNumber);
    }

    public CJServiceRequestMonitor getRequestMonitor() { return requestMonitor; }

    public void setRequestMonitor(CJServiceRequestMonitor requestMonitor) { this.requestMonitor = requestMonitor; }

    public RequestStat getRequestStat() { return requestStat; }

    /** Restarts the elapsed-time clock (when processing begins). */
    public void startTimer()
    {
        startTime = System.currentTimeMillis();
        // The stat gets the same start time as getElapsed uses.
        requestStat.setStartTime(startTime);
    }

    /** Milliseconds since the request was made or its timer last started. */
    public long getElapsed() { return System.currentTimeMillis() - startTime; }

    /** Whether the request goes to a CMnet network; plain requests do not. */
    public boolean isCMnet() { return false; }

    public String getStartProcessingMsg() { return "Processing request " + requestNumber + " type " + type; }

    public String getEndProcessingMsg() { return "Processed request " + requestNumber + " type " + type; }

    /** Lower priority numbers first. */
    public int compareTo(Object o)
    {
        // Equal priorities compare as 0 with no further order. A non-request argument throws
        // ClassCastException.
        return Integer.compare(priority, ((CJServiceRequest)o).priority);
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[#" + requestNumber + " type=" + type + " priority=" + priority
                + (finished ? " finished" : "") + (resultFailure != null ? " failed: " + resultFailure.getMessage() : "") + "]";
    }
}
