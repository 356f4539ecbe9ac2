package com.callazo.green.comm.bacnet.protocol.datagrams;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps up to MAX_SIZE reusable packets per instance; once that many have been cached, further
 * packets are created fresh and left out of the cache.
 */
public class DatagramPacketManager {
    private static final CJTrace trace = new CJTrace(DatagramPacketManager.class);

    /**
     * Read once when the class loads; it sizes this cache and all the statistics arrays.
     */
    public static final int MAX_DATAGRAMS_ARRAY_SIZE = CommEnvironment.getIntProperty("bacnet.datagram.queue.size", 10);
    private static int global_instance = 0;
    private final AtomicInteger nextId = new AtomicInteger(0);
    private final int MAX_SIZE = MAX_DATAGRAMS_ARRAY_SIZE;                     // max number of datagrams saved

    private int instanceNumber = 0;
    private final String name;

    /**
     * Counts packets created: it is the cache slot count up to MAX_SIZE and keeps rising past it.
     */
    private volatile int next = 0;                                              // next available datagram index in queue
    private final Object lockObject = new Object();

        private final DatagramCacheStatistics datagramCacheStatistics;
    private final DatagramPacketWrapper[] arrayOfDatagramPackets; //a list of datagram objects used to reduce garbage collection
    private final AtomicInteger outstandingCount = new AtomicInteger(0);
    private final int datagramSize;


    public DatagramPacketManager(String givenName, DatagramCacheStatistics datagramCacheStatistics, int datagramSize) {
        arrayOfDatagramPackets = new DatagramPacketWrapper[MAX_SIZE];
        // global_instance is a static counter incremented without synchronization; it only makes
        // names distinct.
        instanceNumber = global_instance++;
        this.name = givenName + "_" + instanceNumber;
        this.datagramSize = datagramSize;
        this.datagramCacheStatistics =  datagramCacheStatistics;
    }

    public long getInUseDatagramCount() {
        return outstandingCount.get();
    }
    /**
     * Gets a packet for a broadcast
     *
     * @return a cached or newly created packet
     */
    public DatagramPacketWrapper getBroadcast() {
        return getOrCreateNextPacket(true);
    }
    public DatagramPacketWrapper get() {
        return getOrCreateNextPacket(false);
    }

    /**
     * Makes the packet available for reuse and lowers the in-use count; call it once per get.
     */
    public void release(DatagramPacketWrapper p) {
        outstandingCount.decrementAndGet();
        p.release();
        if (trace.detail)
           trace.info(getName() + ": Release buffer");
    }
    String getName() { return name;}
    int getCreatedCount() { return next;}
    int getInUseCount() { return outstandingCount.get();}

    /**
     * Increments the in-use count first, so it covers the packet returned on every path, cached or
     * new.
     */
    private DatagramPacketWrapper getOrCreateNextPacket(boolean broadcast) {

        outstandingCount.getAndIncrement();

        int i = 0;
        DatagramPacketWrapper dp = null;

        for (i = 0; i < arrayOfDatagramPackets.length; i++) {

            // See if we have an existing DatagramPacket available

            dp = arrayOfDatagramPackets[i];
            // Slots fill in order, so the first empty slot means no further cached packets exist.
            if (dp == null) break;

            // The atomic test-and-clear lets only one caller claim a freed packet.
            if (dp.isAvailableAndAcquire()) {
                if (trace.verbose)
                    trace.info(getName() + ": Return existing buffer");
                acquired(dp.id(), broadcast);
                return dp;
            }
        }

        // No cached packet is available, so create a new one;
        // it is cached only while there is room left
        if (trace.detail)
            trace.info(getName() + ": Create new buffer");
        datagramCacheStatistics.markCreateDatagramUsage();
        byte[] buffer = new byte[datagramSize];

        // Checked again under the lock so two threads cannot write past the array or into the same
        // slot. The id is taken under the same lock, so a cached packet's id is its slot index.
        if (next < MAX_SIZE) {
            synchronized (lockObject) {
                if (next < MAX_SIZE) {
                    dp = new DatagramPacketWrapper(buffer, nextId.getAndIncrement());
                    arrayOfDatagramPackets[next++] = dp;
                    acquired(dp.id(), broadcast);
                    return dp;
                }
            }
        }
        // Past capacity the packet is returned without a usage mark, since its id is out of range
        // for the statistics arrays.
        dp = new DatagramPacketWrapper(buffer, nextId.getAndIncrement());
        next++;

        return dp;
    }

    private void acquired(int id, boolean broadcast) {
        if (broadcast)
            datagramCacheStatistics.markAcquireBroadcastUsage(id);
        else
            datagramCacheStatistics.markAcquireUsage(id);
    }

}
