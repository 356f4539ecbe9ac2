package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;

/**
 * Handle the unconfirmed service "I am" service by attempting to add an address binding for the source device.
 */
public class IAmServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(IAmServiceExecute.class);

    /**
     * BACnet Service Handler.
     * @param server          The BACnet server handling the request
     * @param packet  The request packet
     * @throws CommException  Throws the exception back up the stack for processing
     */
    @Override
    public void execute(BACnetServer server, BACnetPacket packet) throws CommException
    {
        // Decodes in the I-Am order: device id, max APDU, segmentation, vendor id.
        int devid = packet.decodeObjectId(-1);
        int maxApdu = packet.decodeUnsigned(-1);
        int segSupport = packet.decodeEnumerated(-1);
        int vendorId = packet.decodeUnsigned(-1);

        BACnetAddress address = (BACnetAddress) packet.getSourceAddress();
        BACnetAddressBinding addrbind = new BACnetAddressBinding(devid, address, maxApdu, segSupport, vendorId);

        // A binding without a source address cannot be used, so the request is rejected.
        if (addrbind.getAddress() == null || addrbind.getAddress().getLen() == 0) {
            // Can't do anything with an unknown source address. Return protocol error
            if (trace.general)
                trace.info("******** I am came in with no source **********");
            throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_ADDRESS_INVALID, "No source in the I-AM");
        }
        if (trace.detail)
            trace.info("I-Am:    devid=" + BACnetDebug.tsObjid(addrbind.getDevid()) + " max_apdu=" +
                            addrbind.getMaxApdu() + " seg_sup=" + addrbind.getSegSupport() + " vendor_id=" + addrbind.getVendorId() +
                            "\n         address=" + addrbind.getAddress().toString(MediaType.UNKNOWN));

        // The binding is stored before listeners are notified, so listeners find it in the table.
        server.getDevice().getAddressBindingTable().addAddressBinding(addrbind, true);
        server.getDevice().notifyListeners(7, addrbind);
    }
}
