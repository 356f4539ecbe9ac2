/*
 * Counts datagram buffer creation and reuse per cache slot for one DatagramPacketManager, which
 * calls markCreateDatagramUsage on each new buffer and an acquire method whenever a slot's packet
 * is handed out. init stores the manager, builds counters and an in-use gauge through the factory,
 * and may start a console printer. Counters stay null for a null or default factory, so each mark
 * method checks them before use.
 */
package com.callazo.green.comm.bacnet.protocol.datagrams;

import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.statistics.DefaultStackStatisticsFactory;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJTrace;

public class DatagramCacheStatistics {
    private static final CJTrace trace = new CJTrace(DatagramCacheStatistics.class);

    public IStackCounterStatistic datagramCreateUsage;
    /**
     * Indexed by packet id, which for cached packets equals the slot index, so both arrays hold
     * one counter per slot of the manager's array.
     */
    public IStackCounterStatistic[] acquireMarkerUsage = new IStackCounterStatistic[DatagramPacketManager.MAX_DATAGRAMS_ARRAY_SIZE];
    public IStackCounterStatistic[] acquireMarkerBroadcastUsage = new IStackCounterStatistic[DatagramPacketManager.MAX_DATAGRAMS_ARRAY_SIZE];
    public IStackCounterStatistic acquireTotalUsage;
    public IStackGaugeStatistic inUseCount;
    public DatagramPacketManager datagramPacketManager;

    /**
     * Plain per-slot tallies kept even when no counters exist; only the console output reads them.
     */
    private final int[] acquired = new int[DatagramPacketManager.MAX_DATAGRAMS_ARRAY_SIZE];
    private final int[] acquiredBroadcast = new int[DatagramPacketManager.MAX_DATAGRAMS_ARRAY_SIZE];

    public void startSystemOutput() {
        // prints the cache state every 5 seconds until interrupted
        Runnable r = () -> {
            // Interrupting the thread during its sleep ends the loop; an interrupt raised while
            // printing is seen at the next sleep, which then throws at once.
            boolean done = false;
            while (!done) {
                if (datagramPacketManager != null) {
                    System.out.println("Name: " + datagramPacketManager.getName()
                            + " Created: " + datagramPacketManager.getCreatedCount()
                            + " In Use: " + datagramPacketManager.getInUseCount()
                            + " Acquired(u,b): " + acquiredToString(acquired, acquiredBroadcast)
                    );
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    done = true;
                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Pairs each slot's unicast and broadcast tally, e.g. unicast {3,0} and broadcast {1,2} give
     * "[3,1, 0,2]"; broadcast must be at least as long as unicast.
     */
    private String acquiredToString(int[] unicast, int[] broadcast) {
        if (unicast == null)
            return "null";

        int iMax = unicast.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b1 = new StringBuilder();
        b1.append('[');
        for (int i = 0; ; i++) {
            b1.append(unicast[i]);
            b1.append(",");
            b1.append(broadcast[i]);
            if (i == iMax)
                return b1.append(']').toString();
            b1.append(", ");
        }
    }

    /**
     * factory may be null, which leaves every counter null; the console thread starts only when
     * the property is set to true.
     */
    public void init(DatagramPacketManager datagramPacketManager, IStackStatisticsFactory factory) {
        this.datagramPacketManager = datagramPacketManager;
        if (factory != null)
            createStatistics(factory);
        if (CommEnvironment.getBoolProperty("bacnet.datagram.cache.output", false))
            startSystemOutput();
    }

    private void createStatistics(IStackStatisticsFactory factory) {
        // no statistics are created for the DefaultStackStatisticsFactory
        if (!(factory instanceof DefaultStackStatisticsFactory)) {
            datagramCreateUsage = factory.createCounterStatistic("datagram.create");
            for (int i = 0; i < DatagramPacketManager.MAX_DATAGRAMS_ARRAY_SIZE; i++)
                acquireMarkerUsage[i] = factory.createCounterStatistic("datagram.reuse.unicast." + i);
            for (int i = 0; i < DatagramPacketManager.MAX_DATAGRAMS_ARRAY_SIZE; i++)
                acquireMarkerBroadcastUsage[i] = factory.createCounterStatistic("datagram.reuse.broadcast." + i);
            acquireTotalUsage = factory.createCounterStatistic("datagram.reuse.total");
            inUseCount = factory.createGaugeStatistic("datagram.inuse", this::getInUseCount);
        }
    }

    /**
     * Creations seen before the create counter exists, added to it on the first call after it
     * exists.
     */
    int internalCreateData = 0;
    /**
     * E.g. two calls before counters exist leave internalCreateData at 2; the next call with the
     * counter present increments it three times and brings the backlog back to 0.
     */
    public void markCreateDatagramUsage() {
        if (datagramCreateUsage != null) {
            datagramCreateUsage.inc();
            while (internalCreateData>0) {
                datagramCreateUsage.inc();
                internalCreateData--;
            }
        } else {
            internalCreateData++;
        }
    }

    /**
     * id must lie in 0 to MAX_DATAGRAMS_ARRAY_SIZE - 1 or the array access throws; each call also
     * bumps the total counter shared by unicast and broadcast.
     */
    public void markAcquireUsage(Integer id) {
        acquired[id]++;
        if (acquireMarkerUsage != null && acquireMarkerUsage[id]!=null)
            acquireMarkerUsage[id].inc();
        if (acquireTotalUsage != null)
            acquireTotalUsage.inc();
    }
    public void markAcquireBroadcastUsage(Integer id) {
        acquiredBroadcast[id]++;
        if (acquireMarkerBroadcastUsage != null && acquireMarkerBroadcastUsage[id]!=null)
            acquireMarkerBroadcastUsage[id].inc();
        if (acquireTotalUsage != null)
            acquireTotalUsage.inc();
    }
    /**
     * Supplier for the in-use gauge; returns 0 until init has set a manager.
     */
    public long getInUseCount() {
        if (datagramPacketManager != null)
            return datagramPacketManager.getInUseDatagramCount();
        return 0;
    }
}
