package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.common.CJTrace;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One outstanding CMnet exchange with a station: the net layer hands every packet that arrives
 * from the station's address to assemblePackets, and the requesting thread takes them in order
 * with waitForPacket.
 */
public class TransactionHandler
{
    private static final CJTrace trace = new CJTrace(TransactionHandler.class);

    private final CMnetAddress address;
    /**
     * The queue is unbounded (capacity Integer.MAX_VALUE), so assemblePackets does not wait on a
     * slow requesting thread.
     */
    private final BlockingQueue<CMnetPacket> received = new LinkedBlockingQueue<CMnetPacket>();

    public TransactionHandler(CMnetAddress address)
    {
        this.address = address;
    }

    public CMnetAddress getAddress()
    {
        return address;
    }

    /**
     * Queues a packet received from the station of this transaction.
     */
    public void assemblePackets(CMnetPacket p)
    {
        if (trace.detail) trace.info("Packet for transaction with " + address + ": " + p);
        received.add(p);
    }

    /**
     * Waits up to timeout milliseconds for the next packet from the station.
     * @return the packet, or null if none arrived in time
     */
    public CMnetPacket waitForPacket(long timeout) throws InterruptedException
    {
        // poll returns null when the time runs out. A timeout of 0 or less returns at once. An
        // interrupt while waiting throws InterruptedException.
        return received.poll(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops packets that were not taken (e.g. late replies of an earlier attempt).
     */
    public void clear()
    {
        // Run this before a new attempt; otherwise waitForPacket may hand back a reply meant for
        // the earlier one.
        received.clear();
    }
}
