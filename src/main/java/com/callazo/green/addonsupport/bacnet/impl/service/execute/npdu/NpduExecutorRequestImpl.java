/*
 * Holds one received network-layer message for an NpduExecutorRequest consumer: the source BACnet
 * address, the source device id and the payload bytes, all fixed at construction. The address is
 * kept in its protocol form and turned into a MACAddress only when asked for.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute.npdu;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.api.service.execute.npdu.NpduExecutorRequest;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;

public class NpduExecutorRequestImpl implements NpduExecutorRequest {
    private final BACnetAddress sourceAddress;
    private final int sourceDevId;
    private final byte[] payload;

    public NpduExecutorRequestImpl(BACnetAddress sourceAddress, int sourceDevId, byte[] payload) {
        this.sourceAddress = sourceAddress;
        this.sourceDevId = sourceDevId;
        this.payload = payload;
    }

    @Override
    public MACAddress getSourceAddress() {
        // A new MACAddress is built from the stored address's MAC bytes on every call, so two
        // calls give two separate objects.
        return MACAddressImpl.create(sourceAddress.getMacAddress());
    }

    @Override
    public int getSourceDeviceId() {
        return sourceDevId;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // The MACAddress string is kept as a fallback; if the BACnet/IP formatting below throws
        // anything, that fallback is printed instead.
        String sourceAddressStr = getSourceAddress().toString();
        try {
            sourceAddressStr = CJCommUtility.createSimpleMacAddressString(sourceAddress.getMacAddress(), MediaType.BACNET_IP);
        }
        catch (Exception ignored) {
        }
        // The device id is cast to short and read unsigned, so only its low 16 bits show; for
        // example 70000 prints as 4464.
        return "source address : " + sourceAddressStr + " | source device id : " + Short.toUnsignedInt((short) (getSourceDeviceId())) + " | payload : " + getPayload();
    }
}
