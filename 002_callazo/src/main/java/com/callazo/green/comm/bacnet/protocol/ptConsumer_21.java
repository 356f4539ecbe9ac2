package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.Properties;

/**
 * Handler of the simulated device for private-transfer service 21 (write property groups of the controller's
 * program). The simulator holds no property groups, so every request is answered with a
 * ConfirmedPrivateTransfer-Error (services, optional-functionality-not-supported) naming the
 * vendor and service, the answer a device gives to a private transfer it does not support.
 */
public class ptConsumer_21 implements IPTServiceConsumer {

    private static final CJTrace trace = new CJTrace(ptConsumer_21.class);

    private final BACnetProtocol myProtocol;
    private final Properties deviceProperties;

    /**
     * @param protocol the stack of the simulated device
     * @param deviceProperties the simulated device's properties
     */
    public ptConsumer_21(BACnetProtocol protocol, Properties deviceProperties) {
        this.myProtocol = protocol;
        this.deviceProperties = deviceProperties;
    }

    @Override
    public int getServiceNumber() { return SERVICE_NUM_G5_WRITE_PROPERTY; }

    @Override
    public boolean useDeadList() { return false; }

    @Override
    public void process(BACnetPacket p) {
        if (myProtocol == null)
            return;
        try {
            BACnetPacket response = p.createResponsePacket();
            response.resetWritePointers();
            response.setServiceChoice(p.receivedServiceChoice);
            response.encodeError(0, BACnetErrorException.buildReason(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED));
            response.encodeUnsigned(1, myProtocol.getDevice().getPrivateVendorIdentifier());
            response.encodeUnsigned(2, getServiceNumber());
            myProtocol.getAppLayer().confirmed_response(response, 0x50);
        } catch (CommException ex) {
            if (trace.general) trace.error("Private transfer 21 could not be answered", ex);
        }
    }
}
