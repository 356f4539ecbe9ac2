/*
 * Converts the broadcast distribution table to and from its byte form and decodes foreign device
 * table replies read from an ASNBuffer. Each BDT entry is 10 bytes: a 6-byte address and port
 * followed by a 4-byte mask. Each FDT entry is also 10 bytes: a 6-byte address and port, a 2-byte
 * time-to-live and a 2-byte remaining timeout.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Encoder Decoder for BVLC messages from the BVLCClient
 */
public class IPv4BVLCClientEncoderDecoder {

    // BDT Table Encoder Decoder methods
    public ASNBuffer encodeBBMDTable(@NotNull List<BroadcastDistributionEntry> bdtTable) throws CommException {
        // Capacity is 10 bytes per entry, so an empty table gives a zero-capacity buffer with
        // nothing written.
        ASNBuffer reply = new ASNBuffer(10*bdtTable.size());

        for (BroadcastDistributionEntry bde : bdtTable) {
            reply.writeBytes(bde.getAddressAndPort(), 0, 6);
            reply.writeBytes(bde.getMask(), 0, 4);
        }
        return reply;
    }

    public List<BroadcastDistributionEntry> decodeReadBBMDTable(@NotNull ASNBuffer bvlc_buffer) throws CommException {
        List<BroadcastDistributionEntry> bdtTable= new ArrayList<>();

        // Entries are decoded until the buffer has no more data or isClose(2) is true.
        while (bvlc_buffer.hasMore() && !bvlc_buffer.isClose(2)) {
            Address bbmd = decodeBDT(bvlc_buffer);
            bdtTable.add(new BroadcastDistributionEntry("", bbmd.getMacAddress(), bbmd.getSubnet()));
        }
        return bdtTable;
    }

    private Address decodeBDT(Buffer buffer) throws CommException {
        BACnetAddress bbmd = new BACnetAddress();
        byte[] temp = new byte[6];
        for (int i = 0; i < 6; i++)
            temp[i] = buffer.readByte();
        bbmd.setMacAddress(temp);

        byte[] mask = new byte[4];
        for (int i = 0; i < 4; i++)
            mask[i] = buffer.readByte();
        bbmd.setSubnet(mask);
        return bbmd;
    }

    // Foreign Device Table Encoder Decoder Methods
    public List<ForeignDeviceRegistrationEntry> decodeReadForeignDeviceTable(@NotNull ASNBuffer bvlc_buffer) throws CommException {
        List<ForeignDeviceRegistrationEntry> fdTable= new ArrayList<>();

        while (bvlc_buffer.hasMore() && !bvlc_buffer.isClose(2)) {
            Address fdAddress = decodeFDT(bvlc_buffer);
            // TTL and timeout are big-endian unsigned 16-bit values, so bytes 0x01, 0x2C give 300.
            int ttl = (bvlc_buffer.readByte() & 0xff)<<8;
            ttl += (bvlc_buffer.readByte() & 0xff);
            int timeout = (bvlc_buffer.readByte() & 0xff)<<8;
            timeout += (bvlc_buffer.readByte() & 0xff);
            fdTable.add(new ForeignDeviceRegistrationEntry(fdAddress.getMacAddress(), ttl, timeout));
        }
        return fdTable;
    }

    /**
     * Unlike decodeBDT, no mask follows the address here; the caller reads the TTL and timeout
     * next.
     */
    private Address decodeFDT(Buffer buffer) throws CommException {
        BACnetAddress bbmd = new BACnetAddress();
        byte[] temp = new byte[6];
        for (int i = 0; i < 6; i++)
            temp[i] = buffer.readByte();
        bbmd.setMacAddress(temp);

        return bbmd;
    }
}
