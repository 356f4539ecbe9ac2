/*
 * Measures CPU time used by a thread since construction, through the platform ThreadMXBean. The
 * constructor throws UnsupportedOperationException if thread CPU time is unavailable, and turns
 * measurement on if it was off, remembering that so destroy turns it off again.
 */
package com.callazo.green.addonsupport.bacnet.impl.result;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

class ThreadTimer
{

    private final ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
    private final boolean enabledThreadTimer;
    private final long markTime;

    public ThreadTimer()
    {
        if (!mxBean.isThreadCpuTimeSupported())
            throw new UnsupportedOperationException();

        enabledThreadTimer = !mxBean.isThreadCpuTimeEnabled();

        if (enabledThreadTimer)
            mxBean.setThreadCpuTimeEnabled(true);

        markTime = mxBean.getCurrentThreadCpuTime();
    }

    public long elapsed()
    {
        return elapsed(TimeUnit.MILLISECONDS);
    }

    public long elapsed(TimeUnit unit)
    {
        // The mark and this reading both come from the current thread, so the difference is
        // meaningful only on the thread that built the timer.
        return unit.convert(mxBean.getCurrentThreadCpuTime() - markTime, TimeUnit.NANOSECONDS);
    }

    public void destroy()
    {
        if (enabledThreadTimer)
            mxBean.setThreadCpuTimeEnabled(false);
    }

}
