package com.callazo.green.comm.bacnetsc.msg;

import com.callazo.green.comm.bacnetsc.datalink.BVLCException;
import com.callazo.green.comm.bacnetsc.datalink.SCPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Default for messages without a payload: it encodes to an empty buffer, and decoding fails if any
 * bytes remain.
 */
public class SCMsgBase {
    /**
     * The same zero-length buffer is shared by every call.
     */
    private static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
    private static final int LENGTH = 0;

    /**
     * Encodes SC message into ByteBuffer. Subclasses with payloads need to override this method and are expected to
     * incorporate any payload into the buffer.
     *
     * @return the buffer.
     */
    public ByteBuffer encode() {
        return EMPTY_BUFFER;
    }

    /**
     * Decode the message payloads into a derived SCMsgBase object.
     *
     * @param scPacket the containing received packet
     * @throws BVLCException when decoding or data errors found
     */
    public void decodeMessage(SCPacket scPacket) throws BVLCException {
        // Converts decoding failures into a BVLCException that names the message type and message
        // id of the packet.
        try {
            decode(scPacket.getBuffer());
        } catch (BVLCException bvlcex) {
            throw new BVLCException(scPacket.getBvlcMessageType(),
                    scPacket.getMessageId(),
                    150, // unexpected data
                    bvlcex.getMessage());
        } catch (BufferUnderflowException bux) {
            throw new BVLCException(scPacket.getBvlcMessageType(),
                    scPacket.getMessageId(),
                    147, // message incomplete
                    "message truncated");
        }
    }

    /*
     * Helper function that subclass messages may override for decoding their payload bytes.
     */
    protected void decode(ByteBuffer buf) throws BVLCException {
        int remaining = buf.remaining();
        if (remaining != 0)
            throw new BVLCException(this.getClass().getSimpleName() + " payload length must be 0");
    }
}
