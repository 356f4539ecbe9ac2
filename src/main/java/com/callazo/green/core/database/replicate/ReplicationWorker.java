/*
 * Runs replications of the core, event, trend and audit databases in parallel. Each
 * addReplicationPair overload wraps its producer, consumer and feedback in a job labelled with the
 * database name. startReplication then gives each job its own thread. waitForDone joins them all
 * and rethrows a recorded failure. All pairs must be added before startReplication, which may run
 * only once. After that, both adding and starting again throw IllegalStateException.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs database replications (producer to consumer pairs) in background threads, one per pair,
 * and waits for them. Used to migrate a system's databases to another database engine.
 */
public class ReplicationWorker
{
    private static final CJTrace trace = new CJTrace(ReplicationWorker.class);

    /**
     * One replication to run.
     */
    private interface Job
    {
        void run() throws Exception;
    }

    /**
     * names and jobs are parallel lists: names.get(i) labels jobs.get(i) in its thread name and
     * failure log.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<Job> jobs = new ArrayList<Job>();
    /**
     * Being non-empty marks that replication has started, which both add and startReplication
     * check.
     */
    private final List<Thread> threads = new ArrayList<Thread>();
    /**
     * Written by worker threads, so it is guarded by its own lock rather than the worker's
     * monitor. Failures are kept in the order they happened, not the order the jobs were added.
     */
    private final List<Exception> failures = new ArrayList<Exception>();

    public void addReplicationPair(final CoreReplicationProducer producer, final CoreReplicationConsumer consumer, final LongOperationInteractionInterface feedback)
    {
        add("core", () -> producer.replicateTo(consumer, feedback));
    }

    public void addReplicationPair(final EventReplicationProducer producer, final EventReplicationConsumer consumer, final LongOperationInteractionInterface feedback)
    {
        add("event", () -> producer.replicateTo(consumer, feedback));
    }

    public void addReplicationPair(final TrendReplicationProducer producer, final TrendReplicationConsumer consumer, final LongOperationInteractionInterface feedback)
    {
        add("trend", () -> producer.replicateTo(consumer, feedback));
    }

    public void addReplicationPair(final AuditReplicationProducer producer, final AuditReplicationConsumer consumer, final LongOperationInteractionInterface feedback)
    {
        add("audit", () -> producer.replicateTo(consumer, feedback));
    }

    private synchronized void add(String name, Job job)
    {
        if (!threads.isEmpty())
            throw new IllegalStateException("Replication already started");
        names.add(name);
        jobs.add(job);
    }

    /**
     * Starts every replication added, each in its own thread.
     */
    public synchronized void startReplication()
    {
        if (!threads.isEmpty())
            throw new IllegalStateException("Replication already started");
        for (int i = 0; i < jobs.size(); i++)
        {
            final String name = names.get(i);
            final Job job = jobs.get(i);
            // Thread names follow the job label, e.g. "Replication-core".
            Thread thread = new Thread(() -> {
                try
                {
                    job.run();
                }
                catch (Exception e)
                {
                    // The failure is recorded whether or not it is traced.
                    if (trace.general)
                        trace.error("Replication of the " + name + " database failed", e);
                    synchronized (failures)
                    {
                        failures.add(e);
                    }
                }
            }, "Replication-" + name);
            threads.add(thread);
            thread.start();
        }
    }

    /**
     * Waits until every replication has ended.
     *
     * @throws Exception the first failure of a replication, if any
     */
    public void waitForDone() throws Exception
    {
        List<Thread> started;
        synchronized (this)
        {
            // Copying under the lock keeps the joins below from holding the worker's monitor while
            // they wait.
            started = new ArrayList<Thread>(threads);
        }
        for (Thread thread : started)
            thread.join();
        synchronized (failures)
        {
            if (!failures.isEmpty())
                throw failures.get(0);
        }
    }
}
