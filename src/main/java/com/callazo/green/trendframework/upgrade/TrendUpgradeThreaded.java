package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the upgrade of all trends of a {@link TrendUpgradeProcess} on a pool of threads, one
 * {@link TrendUpgradeCallable} per trend id. A user cancel stops the trends not yet started and
 * is thrown once the running ones have ended; a failure of the progress reporting is thrown too.
 * Other failures of single trends are left to the process (it records them in its audit).
 */
public class TrendUpgradeThreaded
{
    private static final CJTrace trace = new CJTrace(TrendUpgradeThreaded.class);

    private final int threadCount;

    public TrendUpgradeThreaded(int threadCount)
    {
        // Values below 1 give one thread.
        this.threadCount = Math.max(1, threadCount);
    }

    public void upgradeTrendsThreaded(TrendUpgradeProcess process) throws TrendUpgradeCancelException
    {
        final AtomicInteger threadNumber = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(threadCount, r ->
        {
            Thread t = new Thread(r, "TrendUpgrade-" + threadNumber.incrementAndGet());
            // Daemon threads, so the pool never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
        List<Future<TrendUpgradeCallable.TrendCallState>> futures = new ArrayList<Future<TrendUpgradeCallable.TrendCallState>>();
        try
        {
            List<Integer> tids = new ArrayList<Integer>(process.getTrendIdContexts().keySet());
            // Trends are submitted in ascending tid order.
            java.util.Collections.sort(tids);
            for (Integer tid : tids)
                futures.add(executor.submit(new TrendUpgradeCallable(process, tid)));

            Exception cancel = null;
            Exception reporter = null;
            for (Future<TrendUpgradeCallable.TrendCallState> future : futures)
            {
                TrendUpgradeCallable.TrendCallState state;
                try
                {
                    // Results are awaited in submission order, so each trend's outcome is handled
                    // even after another has failed.
                    state = future.get();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag for the caller, then stops the trends not yet
                    // started.
                    Thread.currentThread().interrupt();
                    cancelAll(futures);
                    throw new TrendUpgradeCancelException("Trend upgrade interrupted", e);
                }
                catch (CancellationException e)
                {
                    // not started because of an earlier cancel
                    continue;
                }
                catch (ExecutionException e)
                {
                    // A task that threw is logged and the remaining trends go on.
                    if (trace.general)
                        trace.error("Trend upgrade task failed", e.getCause());
                    continue;
                }
                switch (state.getError())
                {
                    case CANCEL:
                        // Only the first cancel is kept, and cancelAll runs once for it.
                        if (cancel == null)
                        {
                            cancel = state.getCallStateException();
                            cancelAll(futures);
                        }
                        break;
                    case REPORTER:
                        if (reporter == null)
                        {
                            reporter = state.getCallStateException();
                            cancelAll(futures);
                        }
                        break;
                    case NONE:
                        break;
                    default:
                        if (trace.general)
                            trace.error("Trend upgrade of a trend failed: " + state.getError(), state.getCallStateException());
                        break;
                }
            }
            // When both occur, the cancel is thrown rather than the reporting failure.
            if (cancel != null)
                throw new TrendUpgradeCancelException(cancel.getMessage(), cancel);
            if (reporter != null)
                throw new TrendReportingRuntimeException(reporter.getMessage(), reporter);
        }
        finally
        {
            // Interrupts tasks still running, for example after this thread was interrupted, and
            // frees the pool threads.
            executor.shutdownNow();
        }
    }

    private static void cancelAll(List<? extends Future<?>> futures)
    {
        // trends already running finish (the process checks for cancellation itself)
        for (Future<?> f : futures)
            f.cancel(false);
    }
}
