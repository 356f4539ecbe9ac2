package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The state of one running upgrade: who runs it, the product version it starts from, the progress
 * reporter, the executor that multithreaded steps hand their tasks to, and data that steps keep
 * for the length of the upgrade.
 */
public class UpgradeContext
{
    private final UserSession userSession;
    private final String fromVersion;
    private final ExecutorService executor;
    private final UpgradeProgressReporter reporter;
    /**
     * Shared by all steps and threads; it is only reached through the synchronized putUserData and
     * getUserData.
     */
    private final Map<Object, Object> userData = new HashMap<Object, Object>();
    private final List<Future<?>> pending = new ArrayList<Future<?>>();
    /**
     * Opened lazily by getSession and closed by executorShutdown or executorCancel; guarded by
     * this object's lock.
     */
    private CoreDataSession session;

    /**
     * @param userSession the user the changes are made for
     * @param fromVersion the product version the system is upgraded from, e.g. "6.5"
     * @param executor    runs the tasks of multithreaded steps
     * @param reporter    progress and cancellation
     */
    public UpgradeContext(UserSession userSession, String fromVersion, ExecutorService executor, UpgradeProgressReporter reporter)
    {
        this.userSession = userSession;
        this.fromVersion = fromVersion;
        this.executor = executor;
        this.reporter = reporter;
    }

    public UserSession getUserSession()
    {
        return userSession;
    }

    public UpgradeProgressReporter getReporter()
    {
        return reporter;
    }

    public String getFromVersion()
    {
        return fromVersion;
    }

    /**
     * A data session for the upgrade user, opened on first use and kept for the whole upgrade.
     */
    public synchronized CoreDataSession getSession()
    {
        // One session serves all threads of the upgrade. After closeSession, a later call opens a
        // new one.
        if (session == null)
        {
            try
            {
                session = CoreDataSession.open(userSession);
            }
            catch (CoreDatabaseException e)
            {
                throw new UpgradeFailedException("Cannot open a data session for the upgrade: " + e.getMessage(), e);
            }
        }
        return session;
    }

    /**
     * Only reports the request; nothing is stopped here.
     */
    public boolean upgradeCancelRequested()
    {
        return reporter.hasCancelled();
    }

    /**
     * Work that noticed the cancel request has stopped; the reporter is told the upgrade was
     * cancelled.
     */
    public void upgradeCancelCompleted()
    {
        reporter.operationHasBeenCanceled();
    }

    /**
     * A task tagged with a version runs only when the system comes from that version or an older
     * one.
     */
    public boolean shouldVersionedTaskExecute(String version)
    {
        // With fromVersion "6.5", version "6.5" or "7" runs and "6.4" does not. A null fromVersion
        // sorts first, so it runs every versioned task.
        return compareVersions(fromVersion, version) <= 0;
    }

    /**
     * True when the system comes from the given version: "6.5" accepts "6.5" and "6.5.1", "6"
     * accepts every 6.x.
     */
    public boolean onlyFromVersion(String version)
    {
        if (fromVersion == null || version == null)
            return false;
        // Only as many parts as version has are compared, so "6" matches "6.5.1". A shorter
        // fromVersion ("6" against "6.5") never matches. Numbers compare by value, so "6.05"
        // matches "6.5".
        String[] wanted = version.trim().split("\\.");
        String[] from = fromVersion.trim().split("\\.");
        if (from.length < wanted.length)
            return false;
        for (int i = 0; i < wanted.length; i++)
        {
            if (compareComponent(from[i], wanted[i]) != 0)
                return false;
        }
        return true;
    }

    /**
     * Keeps a value for the rest of the upgrade.
     *
     * @return the value kept before under the key, or null
     */
    public synchronized Object putUserData(Object key, Object value)
    {
        return userData.put(key, value);
    }

    public synchronized Object getUserData(Object key)
    {
        return userData.get(key);
    }

    public void executorSubmit(Runnable work)
    {
        // The future is kept so that executorWait can wait for it and see its failure.
        Future<?> future = executor.submit(work);
        synchronized (pending)
        {
            pending.add(future);
        }
    }

    /**
     * Waits for all submitted work; the first failure is thrown again here.
     */
    public void executorWait()
    {
        RuntimeException failure = null;
        while (true)
        {
            Future<?> future;
            // Futures are taken one at a time under the lock, so work submitted while waiting is
            // waited for as well.
            synchronized (pending)
            {
                if (pending.isEmpty())
                    break;
                future = pending.remove(0);
            }
            try
            {
                // Keeps waiting after a failure, so all work has ended before the first failure is
                // rethrown.
                future.get();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag; the futures left in pending are not waited for.
                Thread.currentThread().interrupt();
                throw new UpgradeCancelledException("Interrupted while waiting for upgrade tasks");
            }
            catch (ExecutionException e)
            {
                if (failure == null)
                {
                    Throwable cause = e.getCause();
                    // Later failures are dropped. A checked cause is wrapped, and a null message
                    // becomes "null".
                    failure = (cause instanceof RuntimeException) ? (RuntimeException) cause
                            : new UpgradeFailedException(String.valueOf(cause.getMessage()), cause);
                }
            }
        }
        if (failure != null)
            throw failure;
    }

    /**
     * Lets submitted work finish and stops the executor.
     */
    public void executorShutdown()
    {
        executor.shutdown();
        try
        {
            // Has no practical time limit. If interrupted, it stops waiting, keeps the flag and
            // still closes the session.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        closeSession();
    }

    /**
     * Stops the executor at once, dropping work not started.
     */
    public void executorCancel()
    {
        // Interrupts running tasks and drops queued ones; pending is cleared, so a later
        // executorWait returns at once.
        executor.shutdownNow();
        synchronized (pending)
        {
            pending.clear();
        }
        closeSession();
    }

    private synchronized void closeSession()
    {
        if (session != null)
        {
            session.close();
            session = null;
        }
    }

    /**
     * Compares dotted version strings by number ("6.10" is after "6.9"); a missing component
     * counts as 0. Null sorts first.
     */
    static int compareVersions(String a, String b)
    {
        if (a == null || b == null)
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            // A missing part counts as "0", so "6" equals "6.0"; "6.10" is after "6.9" because 10
            // > 9.
            int c = compareComponent(i < pa.length ? pa[i] : "0", i < pb.length ? pb[i] : "0");
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static int compareComponent(String a, String b)
    {
        try
        {
            return Integer.compare(Integer.parseInt(a.trim()), Integer.parseInt(b.trim()));
        }
        catch (NumberFormatException e)
        {
            // A part that is not a number falls back to text order, e.g. "10" against "9b"
            // compares "1" with "9" and is negative.
            return a.compareTo(b);
        }
    }
}
