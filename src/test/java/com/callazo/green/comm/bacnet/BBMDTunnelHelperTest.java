package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The reply of a BDT write tunnelled to a remote BBMD through a router (CPT 30): source address,
 * BVLC function, and the BVLC-Result's two-octet result code.
 */
class BBMDTunnelHelperTest
{
    private static final BACnetAddress BBMD = new BACnetAddress(5, new byte[]{10, 0, 0, 9, (byte) 0xBA, (byte) 0xC0});

    /**
     * Tagged as the tunnelled reply: [0] the BBMD that answered, [1] BVLC function 0
     * (BVLC-Result), [2] the result code octets.
     */
    private static ASNBuffer reply(byte... resultCode) throws Exception
    {
        ASNBuffer result = new ASNBuffer(40);
        result.encodeAddress(0, BBMD);
        result.encodeUnsigned(1, 0);
        result.encodeOpen(2);
        result.encodeOctetString(0, resultCode);
        result.encodeClose(2);
        return result;
    }

    @Test
    void writeRefusedWithTwoOctetNakIsReported() throws Exception
    {
        BBMDTunnelHelper helper = new BBMDTunnelHelper(new BACnetAddress(1, new byte[]{7}), null);
        // A two-octet result code of 0 is success and must not throw.
        helper.writeBBMDTableToAddress_decode(BBMD, reply((byte) 0, (byte) 0));
        // the single octet 0 that this project's own router answers a good write with
        helper.writeBBMDTableToAddress_decode(BBMD, reply((byte) 0));

        // 0x0010: Write-Broadcast-Distribution-Table NAK
        assertThrows(BACnetErrorException.class, () -> helper.writeBBMDTableToAddress_decode(BBMD, reply((byte) 0, (byte) 0x10)));
    }
}
