package com.callazo.green.commbase;

import java.util.ArrayList;
import java.util.List;

/**
 * The DLStatGroup implements BaseStatGroup and is used
 * for all Layer 2 Statistics (packets, bytes, raw bytes)
 */
public class DLStatGroup extends BaseStatGroup {

    /**
     * Counts packets; the byte accumulators below count payload sizes.
     */
    private StatAccumulator incomingObservable = new StatAccumulator("Packets Received");
    private StatAccumulator outgoingObservable = new StatAccumulator("Packets Sent");
    private StatAccumulator bytesOutgoingObservable = new StatAccumulator("Bytes Sent");
    private StatAccumulator bytesIncomingObservable = new StatAccumulator("Bytes Received");
    private StatAccumulator rawbytesOutgoingObservable = new StatAccumulator("Raw Bytes Sent");
    private StatAccumulator rawbytesIncomingObservable = new StatAccumulator("Raw Bytes Received");

    private StatLoadAccumulator currentLoadObservable = null;

    /**
     * Capacity used to scale "Percent Max Load". Zero means the default of 38400.
     */
    private int maxLoad = 38400;


    public DLStatGroup(String name, int maxLoad) {
        super(name);
        this.maxLoad = maxLoad;
        // Zero is replaced by the default so the load percentage never uses a zero maximum.
        // Negative values are kept.
        if (this.maxLoad == 0) this.maxLoad = 38400;
        currentLoadObservable = new StatLoadAccumulator("Percent Max Load", this.maxLoad);
    }

    public int getMaxLoad() {
        return maxLoad;
    }

    /**
     * Gets a list of all accumulators in this statistics group
     *
     * @param all true returns both application and datalink layer statistics false returns only datalink layer statistics
     * @return List of all the Accumulators in this group
     */
    @Override
    public List getAccumulators(boolean all) {
        // The raw counters always come first. Payload byte counters are added only when all is
        // true.
        List list = new ArrayList();
        list.add(rawbytesIncomingObservable);
        list.add(rawbytesOutgoingObservable);
        if (all) {
            list.add(bytesIncomingObservable);
            list.add(bytesOutgoingObservable);
        }
        list.add(incomingObservable);
        list.add(outgoingObservable);
        if (currentLoadObservable != null) list.add(currentLoadObservable);
        return list;
    }


    /**
     * Increment the observable stats for inbound packets and bytes
     *
     * @param size size of the packet
     */
    public void addIn(int size) {
        // Counts one packet and adds its size in bytes. Both counters are updated together for
        // every packet.
        this.incomingObservable.updateValue(1L);
        this.bytesIncomingObservable.updateValue(size);
    }

    /**
     * Increment the observable stats for outbound packets and bytes
     *
     * @param size size of the packet
     */
    public void addOut(int size) {
        this.outgoingObservable.updateValue(1L);
        this.bytesOutgoingObservable.updateValue(size);
    }

    /**
     * Increment the observable stats for inbound raw bytes
     *
     * @param size size of the packet
     */
    public void updateRawIn(int size) {
        this.rawbytesIncomingObservable.updateValue(size);
        // Load is driven by raw bytes in either direction, so inbound and outbound traffic share
        // one load figure.
        if (this.currentLoadObservable != null) this.currentLoadObservable.updateValue(size);
    }

    /**
     * Increment the observable stats for outbound raw bytes
     *
     * @param size size of the packet
     */
    public void updateRawOut(int size) {
        this.rawbytesOutgoingObservable.updateValue(size);
        if (this.currentLoadObservable != null) this.currentLoadObservable.updateValue(size);
    }


    /**
     * Clears the observable stats
     */
    @Override
    public void clearStatistics() {
        this.incomingObservable.clear();
        this.outgoingObservable.clear();
        this.bytesIncomingObservable.clear();
        this.bytesOutgoingObservable.clear();
        this.rawbytesIncomingObservable.clear();
        this.rawbytesOutgoingObservable.clear();
        // Not null-checked like the other uses, which relies on the constructor always creating
        // the load accumulator.
        this.currentLoadObservable.clear();

    }


}
