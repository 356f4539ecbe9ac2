package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

/**
 * Handles DeviceCommunicationControl: the state asked for (0 enable, 1 disable, 2 disable
 * initiation) becomes the server's communication state, for the time duration in minutes when
 * one is given, after which communication is enabled again. The state is set before the
 * acknowledgement (a response is sent whatever the state), so a request sent after it is dropped.
 */
public class DeviceCommunicationControlServiceExecute implements IBACnetServiceExecutor
{
    @Override
    public void execute(BACnetServer server, BACnetPacket request) throws CommException
    {
        BACnetPacket p = (BACnetPacket) request.clone();
        // The time duration is optional; absent or 0 means no time limit.
        int minutes = p.isContext(0) ? p.decodeUnsigned(0) : 0;
        int state = p.decodeEnumerated(1);
        if (p.isContext(2))
            p.decodeCharacterString(2);
        if (p.hasMore())
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, -1, -1, -1);

        // Example: 5 minutes gives now + 300000 ms. The long multiplier keeps large minute counts
        // from overflowing int. Long.MAX_VALUE keeps the state until the next request.
        long until = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : Long.MAX_VALUE;
        // The supplier checks the clock on every call, so expiry needs no timer.
        server.setDCCSupplier(() -> System.currentTimeMillis() < until ? state : BACnet.DeviceCommunicationControlRequest.ENABLE.ordinal());

        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);
        server.confirmed_response(response, (byte) 32);
    }
}
