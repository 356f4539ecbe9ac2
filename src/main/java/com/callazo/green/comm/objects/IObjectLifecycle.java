package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnetServer;

/**
 * An object of the local device with work of its own to start when its server starts (timers,
 * alarm evaluation) and to stop when the device goes down.
 */
public interface IObjectLifecycle
{
    void start(BACnetServer server);

    void stop();
}
