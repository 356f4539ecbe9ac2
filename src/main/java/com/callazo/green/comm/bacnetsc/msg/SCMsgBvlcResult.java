/*
 * Encodes and decodes the BVLC-Result payload. It starts with the function code the result answers
 * and an ACK/NAK result byte. A NAK adds an error header marker byte, two-byte error class and
 * error code values, and optional UTF-8 error details that fill the rest of the payload. Every
 * constructor that takes arguments builds a NAK, so an ACK comes only from decoding or from
 * setting resultCode directly.
 */
package com.callazo.green.comm.bacnetsc.msg;

import com.callazo.green.comm.bacnetsc.datalink.BVLCException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * A SCMsgBvlcResult represents the BACnet/SC BVLC-Result message, error and results. it provides
 * an encode method for transmit and a decode method for receive.
 */
public class SCMsgBvlcResult extends SCMsgBase {
    public final static int ACK = 0x00;
    public final static int NAK = 0x01;

    public int forFunction;                         // the associated message type's functional code.
    public int resultCode;
    public int errorHeaderMarker;
    public int errorClass;
    public int errorCode;
    @Nullable
    public String errorDetails;

    public SCMsgBvlcResult() {
    }

    /**
     * Copies the source function, marker, class, code and details from the exception, so the reply
     * reports the same error that was raised.
     */
    public SCMsgBvlcResult(BVLCException bvlcex) {
        this(bvlcex.sourceBvlcFunction, bvlcex.errorHeaderMarker,
                bvlcex.errorClass, bvlcex.errorCode, bvlcex.errorDetails);
    }

    public SCMsgBvlcResult(int forFunction, int errorHeaderMarker, int errorClass, int errorCode, @Nullable String errorDetails) {
        this.forFunction = forFunction;
        // The result is always set to NAK here, whatever the other arguments are.
        this.resultCode = NAK;
        this.errorHeaderMarker = errorHeaderMarker;
        this.errorClass = errorClass;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }


    @Override
    public String toString() {
        StringBuilder msgbuilder = new StringBuilder();
        msgbuilder.append("BVLC NAK");
        // A zero marker is left out of the text.
        if (errorHeaderMarker != 0)
            msgbuilder.append(" header=").append(errorHeaderMarker);

        msgbuilder.append(" class=").append(errorClass)
                .append(" code=").append(errorCode).append(' ').append(errorDetails);

        return msgbuilder.toString();
    }

    private int getBufferSize() {
        // ACK is the function and result bytes only. A NAK adds 1 + 2 + 2 bytes for the error
        // fields, which gives 7, plus the UTF-8 length of the details, so details of "bad" make 10
        // bytes.
        if (resultCode == ACK) return 2;

        return 7 + (errorDetails == null ? 0 : errorDetails.getBytes(StandardCharsets.UTF_8).length);
    }

    @Override
    public ByteBuffer encode() {
        // If an error, return supplied error info

        ByteBuffer buffer = ByteBuffer.allocate(getBufferSize());
        buffer.put((byte) forFunction);
        buffer.put((byte) resultCode);

        if (resultCode == NAK) {
            buffer.put((byte) errorHeaderMarker);
            buffer.putShort((short)errorClass);
            buffer.putShort((short)errorCode);
            if (errorDetails != null && !errorDetails.isBlank())
                buffer.put(errorDetails.getBytes(StandardCharsets.UTF_8));
        }

        return buffer;
    }

    @Override
    protected void decode(ByteBuffer buf) throws BVLCException {
        // Bytes are read signed, so a value above 127 becomes negative in forFunction and
        // resultCode.
        forFunction = buf.get();
        resultCode = buf.get();
        if (resultCode == SCMsgBvlcResult.NAK) {
            errorHeaderMarker = buf.get();
            errorClass = buf.getShort();
            errorCode = buf.getShort();
            // All remaining bytes become the error details, so after a NAK nothing is left over.
            if (buf.remaining() > 0) {
                int msgRemaining = buf.remaining();
                byte[] detailBytes = new byte[msgRemaining];
                buf.get(detailBytes);
                errorDetails = new String(detailBytes, StandardCharsets.UTF_8);
            }
        }

        // After a NAK every byte has been read, so in practice this rejects an ACK that carries
        // any bytes past its first two.
        if (buf.remaining() > 0)
            throw new BVLCException("BVLC result had unexpected extra data");
    }
}
