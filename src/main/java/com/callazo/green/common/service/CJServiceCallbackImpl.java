package com.callazo.green.common.service;

/**
 * A callback that counts the requests completed through it and wakes threads waiting for them.
 * Subclasses handle the result and then call super.serviceCompleted.
 */
public class CJServiceCallbackImpl implements CJServiceCallback
{
    private int completed;
    private int failed;

    public CJServiceCallbackImpl()
    {
    }

    /**
     * Counts every call, so a request called back twice counts twice. A null request counts as
     * completed but not failed.
     */
    public synchronized void serviceCompleted(CJServiceRequest originalRequest)
    {
        completed++;
        if (originalRequest != null && originalRequest.failed())
            failed++;
        notifyAll();
    }

    public synchronized int getCompletedCount()
    {
        return completed;
    }

    public synchronized int getFailedCount()
    {
        return failed;
    }

    /**
     * Waits until at least count requests have completed through this callback.
     * @return false if the time ran out first
     */
    public synchronized boolean waitForCompleted(int count, long timeoutMillis) throws InterruptedException
    {
        // A timeout of 0 or less returns false at once unless count is already reached.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (completed < count)
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            // The loop rechecks after each wake, since notifyAll fires on every completion and
            // wait may return early.
            wait(left);
        }
        return true;
    }
}
