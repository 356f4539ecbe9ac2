package com.callazo.green.comm.bacnetsc.msg;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.util.UUID;

/**
 * Connect-Accept uses the same 26-byte layout and the same decoding as Connect-Request.
 */
public class SCMsgConnectAccept extends SCMsgConnectRequest {

    public SCMsgConnectAccept() {
        super();
    }

    /**
     * Create an SCMsgConnectAccept object from the given parameters.
     *
     * @param vmac the connect VMAC accepted
     * @param uuid a UUID of form created by UUID.randomUUID() method
     * @param maxBVLClength the maximum BVLC message size in bytes
     * @param maxNPDUlength the maximum NPDU message size in bytes
     */
    public SCMsgConnectAccept(MACAddress vmac,
                              UUID uuid,
                              short maxBVLClength,
                              short maxNPDUlength)
    {
        super(vmac, uuid, maxBVLClength, maxNPDUlength);
    }

    @Override
    public String toString() {
        return "SCMsgConnectAccept{" +
                "uuid=" + uuid +
                ", vmac=" + SCUtil.macToString(vmac) +
                ", maxBVLClength=" + getMaxBVLCLength() +
                ", maxNPDUlength=" + getMaxNPDULength() +
                '}';
    }
}
