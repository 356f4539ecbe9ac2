/*
 * Builds the payload of a network-layer message with message type 0 that carries a single network
 * number as two bytes.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute.npdu;

import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;

import java.nio.ByteBuffer;

public class WhoIsRouterNpduInitiator implements NpduServiceInitiator {
    private final short networkNumber;

    public WhoIsRouterNpduInitiator(short networkNumber) {
        this.networkNumber = networkNumber;
    }

    public short getNetworkNumber() {
        return networkNumber;
    }

    @Override
    public int getMessageType() {
        return 0;
    }

    @Override
    public byte[] invoke() {
        // ByteBuffer is big-endian by default, so network number 5 gives the bytes 0x00, 0x05.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(networkNumber);
        return buffer.array();
    }
}
