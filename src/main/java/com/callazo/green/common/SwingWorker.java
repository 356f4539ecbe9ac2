package com.callazo.green.common;

import javax.swing.SwingUtilities;

/**
 * Runs a piece of work on its own thread and then a follow-up on the Swing event thread (the
 * classic pre-Java 6 SwingWorker API): subclass, put the work in {@link #construct()} and the
 * UI update in {@link #finished()}, then call {@link #start()}.
 * <p>
 * An object handed to the constructor is kept in {@link #myObject} for the work to use. If
 * construct throws, the value is null and finished still runs.
 */
public abstract class SwingWorker
{
    private static final CJTrace trace = new CJTrace(SwingWorker.class);

    /** The object handed to the constructor, for the work to use. */
    protected final Object myObject;

    private Object value;
    private Thread thread;
    private boolean started = false;
    private boolean done = false;

    public SwingWorker()
    {
        this(null);
    }

    public SwingWorker(Object myObject)
    {
        this.myObject = myObject;
    }

    /** The work; runs on the worker thread. Its result becomes {@link #getValue()}. */
    public abstract Object construct();

    /** Runs on the event thread after construct has returned. Does nothing by default. */
    public void finished()
    {
    }

    /** Starts the worker thread (once). */
    public void start()
    {
        start(Thread.NORM_PRIORITY);
    }

    /** Starts the worker thread (once) with the thread priority. */
    public synchronized void start(int priority)
    {
        // A second call does nothing; a worker runs only once and cannot be restarted.
        if (started)
            return;
        started = true;
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                Object result = null;
                try
                {
                    result = construct();
                }
                catch (RuntimeException e)
                {
                    trace.error("Background work failed", e);
                }
                catch (Error e)
                {
                    trace.error("Background work failed", e);
                }
                finally
                {
                    // The value is set and waiters are woken before finished is queued, so get()
                    // called inside finished returns at once.
                    setValue(result);
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            finished();
                        }
                    });
                }
            }
        }, getClass().getName());
        // A daemon thread, so an unfinished worker does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
    }

    private synchronized void setValue(Object result)
    {
        value = result;
        done = true;
        // Cleared so that interrupt() after completion does nothing.
        thread = null;
        notifyAll();
    }

    /** The result of construct; null until it has returned. */
    public synchronized Object getValue()
    {
        return value;
    }

    /** Whether construct has returned. */
    public synchronized boolean isDone()
    {
        return done;
    }

    /** Interrupts the worker thread, if it is still running. */
    public synchronized void interrupt()
    {
        // This only sets the interrupt flag. construct stops only if it checks the flag or is in
        // an interruptible blocking call.
        if (thread != null)
            thread.interrupt();
    }

    /**
     * Waits for construct to return and gives its result. If the waiting thread is interrupted it
     * stops waiting, keeps its interrupt and gets null.
     */
    public Object get()
    {
        synchronized (this)
        {
            // Before start(), this returns null at once instead of waiting. Called on the event
            // thread, it blocks the UI until construct returns.
            while (started && !done)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt status that catching the exception cleared.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return value;
        }
    }
}
