/*
 * Keeps a named group of BACnet link counters. Each event method adds to one accumulator,
 * getAccumulators hands the accumulators out for reading, and clearStatistics resets all eight.
 * The fields are never reassigned, so every getAccumulators call returns the same accumulator
 * objects, and clearing resets them in place.
 */
package com.callazo.green.comm;

import com.callazo.green.commbase.BaseStatGroup;
import com.callazo.green.commbase.StatAccumulator;
import com.callazo.green.commbase.StatAveAccumulator;

import java.util.ArrayList;
import java.util.List;

public class BACnetStatGroup extends BaseStatGroup
{
    private StatAccumulator incomingObservable = new StatAccumulator("Packets Received");
    private StatAccumulator outgoingObservable = new StatAccumulator("Packets Sent");
    private StatAccumulator broadcastObservable = new StatAccumulator("Broadcasts Received");
    /**
     * This is the only averaging accumulator and is fed by responses(time); the other seven add
     * one per event.
     */
    private StatAveAccumulator aveResponseObservable = new StatAveAccumulator("Ave Response");
    private StatAccumulator retriesObservable = new StatAccumulator("Retries");

    private StatAccumulator confirmedRequestsObservable = new StatAccumulator("Conf Req");
    private StatAccumulator unconfirmedRequestsObservable = new StatAccumulator("UnConf Req");
    private StatAccumulator confirmedDroppedObservable = new StatAccumulator("Conf Dropped");

    public BACnetStatGroup(String name)
    {
        super(name);
    }

    /**
     * Always lists the six protocol counters. With all true, the received and sent packet counters
     * come first, giving eight entries. The dropped counter is listed before the unconfirmed one,
     * unlike the field order.
     */
    public List getAccumulators(boolean all)
    {
        List list = new ArrayList();

         if(all)
         {
             list.add(incomingObservable);
             list.add(outgoingObservable);
         }

        list.add(broadcastObservable);
        list.add(aveResponseObservable);
        list.add(retriesObservable);
        list.add(confirmedRequestsObservable);
        list.add(confirmedDroppedObservable);
        list.add(unconfirmedRequestsObservable);

        return list;
    }

    public void confInDrop() { confirmedDroppedObservable.updateValue(1L); }
    public void confOut() { confirmedRequestsObservable.updateValue(1L); }
    public void unconfOut() { unconfirmedRequestsObservable.updateValue(1L); }

    /**
     * Passes the response time with a count of one, so each reply is one sample.
     */
    public void responses(int time) { aveResponseObservable.updateValue(time, 1L); }
    public void updateRetries()
    {
        retriesObservable.updateValue(1L);
    }
    /**
     * Counts one packet per call.
     */
    public void addIn(int size)
    {
        incomingObservable.updateValue(1L);
    }
    public void addOut(int size)
    {
        outgoingObservable.updateValue(1L);
    }
    public void updateBroadcast() { broadcastObservable.updateValue(1L); }

    public void clearStatistics()
    {
        incomingObservable.clear();
        outgoingObservable.clear();
        broadcastObservable.clear();
        aveResponseObservable.clear();
        retriesObservable.clear();

        confirmedRequestsObservable.clear();
        unconfirmedRequestsObservable.clear();
        confirmedDroppedObservable.clear();
    }
}
