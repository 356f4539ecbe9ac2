/*
 * Carries the WebSocket URIs of an Address-Resolution-ACK as a UTF-8 string. The string makes up
 * the whole payload, with no length prefix. Encoding writes the string's bytes, and decoding reads
 * every remaining byte back into the string.
 */
package com.callazo.green.comm.bacnetsc.msg;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A SCMsgAddressResolutionAck represents the BACnet/SC Address-Resolution-ACK message. It provides
 * an encode method for transmit and a decode method for receive.
 */
public class SCMsgAddressResolutionAck extends SCMsgBase {
    public String websocketUris;

    public SCMsgAddressResolutionAck() {
        this.websocketUris = "";
    }

    public SCMsgAddressResolutionAck(String websocketUris) {
        this.websocketUris = websocketUris;
    }

    @Override
    public ByteBuffer encode() {
        byte[] uriBytes = websocketUris.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.wrap(uriBytes);
        // Sets the position to the end, so the buffer is in the same written state as sibling
        // encoders that allocate a buffer and then put into it.
        buf.position(uriBytes.length);
        return buf;
    }

    @Override
    protected void decode(ByteBuffer buf) {
        int remaining = buf.remaining();
        // An empty payload leaves websocketUris unchanged, which is the empty string for an
        // instance made with the default constructor.
        if (remaining > 0) {
            byte[] srcBytes = new byte[remaining];
            buf.get(srcBytes);
            this.websocketUris = new String(srcBytes, StandardCharsets.UTF_8);
        }
    }

    @Override
    public String toString() {
        return "SCMsgAddressResolutionAck{" +
                "websocketUris='" + websocketUris + '\'' +
                '}';
    }
}
