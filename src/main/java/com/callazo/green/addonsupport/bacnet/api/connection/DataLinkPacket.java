/*
 * Describes a packet passing through a data link, with its MAC addresses, payload buffer and
 * broadcast flag, plus defaults for the remaining fields.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import com.callazo.green.commbase.api.CommEnvironment;

import java.nio.ByteBuffer;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface DataLinkPacket {
    /**
     * Read once from the bacnet.windowsize property, defaulting to 20; the byte cast keeps only
     * the low eight bits, so values above 127 turn negative.
     */
    public static final byte DatalinkWindowSizeLimit = (byte) CommEnvironment.getIntProperty("bacnet.windowsize", 20);

    byte[] getDestMacAddress();

    byte[] getSourceMacAddress();

    ByteBuffer getBuffer();

    boolean isBroadcast();

    default byte[] getSeqNum() {
        return new byte[]{0, 0, 0, 0};
    }

    default boolean getReplyPostponed() {
        return false;
    }

    default boolean getDataExpectingReply() {
        return false;
    }

    default boolean getLocalPacket() {
        return true;
    }

    default byte getDatalinkWindowSizeLimit() {
        return DatalinkWindowSizeLimit;
    }

    default @Nullable List<DataAttribute> getDataAttributes() {
        return null;
    }
}
