package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base of all data links. After init and start a receive thread repeatedly takes the next packet
 * from read() and hands it to process(), which by default queues it for the network layer to
 * collect with checkQueue(). Subclasses open and close the medium in initializeDataLink and
 * closeDataLink and write packets in send.
 */
public abstract class BaseDataLink
{
    private static final CJTrace trace = new CJTrace(BaseDataLink.class);

    /**
     * Layer 2 statistics; each subclass creates the group for its medium.
     */
    protected DLStatGroup DLObservable;

    /**
     * Unbounded, so offer never refuses a packet; packets pile up until checkQueue takes them.
     */
    private final BlockingQueue<Packet> receiveQueue = new LinkedBlockingQueue<Packet>();

    private volatile boolean initialized = false;

    private ReceiveThread receiveThread;

    private class ReceiveThread extends Thread
    {
        private volatile boolean alive = true;

        public void run()
        {
            while (alive)
            {
                try
                {
                    Packet p = read();
                    // alive is checked again so that a packet read while close runs is not
                    // processed.
                    if (p != null && alive) process(p);
                }
                catch (InterruptedException e)
                {
                    // close() interrupts the thread; any other interrupt just retries
                }
                catch (Throwable t)
                {
                    // Any other failure is logged and the loop goes on, so one bad packet does not
                    // stop receiving.
                    if (trace.general) trace.error("Data link receive error ", t);
                    CommEnvironment.logError(4017, "Data link receive error. " + CJIO.traceToString(t));
                }
            }
        }
    }

    /**
     * Opens the medium.
     * @throws CommException if it cannot be opened
     */
    public void init() throws CommException
    {
        initializeDataLink();
        initialized = true;
    }

    /**
     * Starts the receive thread.
     * @param name used to name the thread
     */
    public void start(String name)
    {
        // A second start while a thread exists does nothing.
        if (receiveThread != null) return;
        receiveThread = new ReceiveThread();
        receiveThread.setName(name + " DataLink Thread");
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    /**
     * Stops the receive thread, closes the medium and drops queued packets.
     */
    public void close()
    {
        ReceiveThread t = receiveThread;
        // The field is cleared first, so isAlive turns false at once and start can create a new
        // thread later.
        receiveThread = null;
        initialized = false;
        if (t != null)
        {
            // The flag is set before the interrupt, so the loop ends instead of treating the
            // interrupt as a retry.
            t.alive = false;
            t.interrupt();
        }
        // Closing the medium after the interrupt makes a read blocked on it return.
        closeDataLink();
        // When close runs on the receive thread itself, the join is skipped, since the thread
        // would wait up to 5 s on itself.
        if (t != null && t != Thread.currentThread())
        {
            try
            {
                t.join(5000);
            }
            catch (InterruptedException e)
            {
                // Keeps the caller's interrupt status.
                Thread.currentThread().interrupt();
            }
        }
        // Cleared after the thread has stopped, or after 5 s, so packets it queued last are
        // dropped as well.
        receiveQueue.clear();
    }

    /**
     * @return true between init/start and close
     */
    public boolean isAlive()
    {
        ReceiveThread t = receiveThread;
        // All three must hold: the medium was opened and the thread is running.
        return initialized && t != null && t.isAlive();
    }

    /**
     * Takes the next received packet.
     * @param timeout milliseconds to wait
     * @return the packet, or null if none arrived in time
     */
    public Packet checkQueue(int timeout)
    {
        try
        {
            return receiveQueue.poll(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // An interrupt gives null, as a timeout does, with the status kept for the caller.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Handles a packet returned by read(); by default it is queued for checkQueue.
     */
    protected void process(Packet p)
    {
        receiveQueue.offer(p);
    }

    /**
     * The address other devices see for a packet from the given source; the same address unless
     * a data link translates addresses.
     */
    public Address getEffectiveSourceAddress(Address address)
    {
        return address;
    }

    /**
     * @return the layer 2 statistics of this link
     */
    public IStatGroup getStatGroup()
    {
        return DLObservable;
    }

    /**
     * Text of a packet for traces.
     */
    protected String debugDump(Packet p)
    {
        if (p == null) return "null";
        return CJIO.byteArrayToString(p.getData());
    }

    public abstract void send(Packet p);

    /**
     * The address of this link on its network; null for links that have none.
     */
    public Address getAddress()
    {
        return null;
    }

    /**
     * Blocks until a packet arrives.
     * @throws InterruptedException when the link is closed
     */
    protected abstract Packet read() throws InterruptedException;

    protected abstract void initializeDataLink() throws CommException;

    protected abstract void closeDataLink();
}
