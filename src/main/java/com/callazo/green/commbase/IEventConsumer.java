package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommException;

/**
 * This is the interface for all the objects that consume events
 * and then do something with them.
 */
public interface IEventConsumer
{
    /**
     * Takes a whole packet and may raise CommException; the BACnet form takes only a buffer and
     * throws nothing checked.
     */
    public void processCMnetEvent(Packet packet) throws CommException;
    public void processBACnetEvent(Buffer buffer);

}
