/*
 * Pairs a DatagramPacket over a caller-supplied buffer with a fixed id and an atomic availability
 * flag.
 */
package com.callazo.green.comm.bacnet.protocol.datagrams;

import java.net.DatagramPacket;
import java.util.concurrent.atomic.AtomicBoolean;

public class DatagramPacketWrapper {
    private boolean broadcast;
    private int myId = 0;
    private final DatagramPacket dPacket;
    /**
     * Starts false, so a new wrapper counts as in use; release sets it true, and getAndSet lets
     * exactly one caller claim it again.
     */
    private final AtomicBoolean atomicAvailable = new AtomicBoolean();
    public DatagramPacketWrapper(byte[] buf, int nextId) {
        myId = nextId;
        dPacket = new DatagramPacket(buf, buf.length);
    }
    public int id() { return myId; }
    public void broadcast(boolean value) {
        broadcast = value;
    }
    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isAvailableAndAcquire() {
        return atomicAvailable.getAndSet(false);
    }

    public void release() {
        atomicAvailable.set(true);
    }

    public DatagramPacket getdPacket() {
        return dPacket;
    }
}
