package com.callazo.green.comm.bacnet;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A queue of frames of a virtual data link: the link puts what it sends on its transmit queue
 * and reads what it receives from its receive queue; whatever joins the links moves frames from
 * one to the other.
 */
public class VDLQueue
{
    /**
     * Unbounded, so send never blocks or fails for lack of room; frames leave in the order they
     * came.
     */
    private final LinkedBlockingQueue<VDLPacket> queue = new LinkedBlockingQueue<VDLPacket>();

    /**
     * Adds a frame at the end.
     */
    public void send(VDLPacket packet)
    {
        queue.add(packet);
    }

    /**
     * Takes the first frame, waiting up to the given time for one.
     * @return the frame, or null when none came in time
     * @throws InterruptedException when the waiting thread is interrupted
     */
    public VDLPacket receive(long timeout, TimeUnit unit) throws InterruptedException
    {
        // With a timeout of zero or less, returns at once, giving null when the queue is empty.
        return queue.poll(timeout, unit);
    }

    /**
     * @return the number of frames waiting
     */
    public int size()
    {
        return queue.size();
    }

    public String toString()
    {
        return "VDLQueue(" + queue.size() + ")";
    }
}
