/*
 * Encodes unconfirmed service 0 from four values given at construction. The values are a device
 * object identifier built from the instance number, the maximum accepted APDU, a segmentation
 * enumeration and a vendor id. They are written in that order as application-tagged values. The -1
 * and 0 field defaults are always replaced by the constructor.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.comm.bacnet.protocol.BACnet;

import org.jetbrains.annotations.NotNull;

public class IAmInitiator implements BACnetUnconfirmedServiceInitiator {

    private int deviceInstance = -1;
    private int maxApduAccepted = -1;
    private int segmentationSupportedEnum = 0;
    private int publicVendorId = -1;

    public IAmInitiator(int deviceInstance, int maxApduAccepted, int segmentationSupportedEnum, int publicVendorId) {
        this.deviceInstance = deviceInstance;
        this.maxApduAccepted = maxApduAccepted;
        this.segmentationSupportedEnum = segmentationSupportedEnum;
        this.publicVendorId = publicVendorId;
    }

    @Override
    public int getServiceNumber() {
        return 0;
    }

    @Override
    public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
        // No context tags are used, so the order object id, unsigned, enumerated, unsigned is the
        // only thing that marks each value.
        request.objectId(new BACnetObjectIdentifier(BACnet.OBJTYPE_DEVICE, deviceInstance));
        request.unsignedAsInt(maxApduAccepted);
        request.enumeratedAsInt(segmentationSupportedEnum);
        request.unsignedAsInt(publicVendorId);
    }
}
