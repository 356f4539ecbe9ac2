/*
 * Connects the protocol stack's network-service callback to an add-on NpduServiceExecutor. When
 * the stack passes in a packet whose message type equals the executor's, the packet's source
 * address, device id and data are wrapped in an NpduExecutorRequestImpl. That request is then
 * handed to the executor together with the server given at construction.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute.npdu;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.service.execute.npdu.NpduExecutorRequest;
import com.callazo.green.addonsupport.bacnet.api.service.execute.npdu.NpduServiceExecutor;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.INetworkServiceExecutor;

public class NpduServiceExecutorAdapter implements INetworkServiceExecutor {
    private final BACnetServer bacnetServer;
    private final NpduServiceExecutor serviceExecutor;

    public NpduServiceExecutorAdapter(BACnetServer bacnetServer, NpduServiceExecutor serviceExecutor) {
        this.bacnetServer = bacnetServer;
        this.serviceExecutor = serviceExecutor;
    }

    /**
     * Returns true only when the type matched and the executor was called; false means the packet
     * was left untouched.
     */
    public boolean execute(int messageType, BACnetPacket packet) {
        if (messageType == getMessageType()) {
            // The cast requires the packet's source address to be a BACnetAddress; any other type
            // throws ClassCastException here.
            BACnetAddress sourceAddress = (BACnetAddress) packet.getSourceAddress();
            NpduExecutorRequest request = new NpduExecutorRequestImpl(sourceAddress, packet.getDevid(), packet.getData());
            serviceExecutor.execute(bacnetServer, request);
            return true;
        }

        return false;
    }

    public int getMessageType() {
        // Read from the executor on each call rather than cached, so the matched type is whatever
        // the executor reports now.
        return serviceExecutor.getMessageType();
    }
}
