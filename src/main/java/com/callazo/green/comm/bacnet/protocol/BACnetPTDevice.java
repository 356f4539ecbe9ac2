package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * Provides basic support for a device that supports Private Transfer Services.
 * This class will register service handlers on the initialization of the device.
 */
public class BACnetPTDevice extends BACnetMinDeviceSpec {
    /**
     * The arguments are passed unchanged to the minimal device spec.
     */
    public BACnetPTDevice(int instance, String name, int publicVendorId, AddressBindingTable addrBinding) {
        super(instance, name, publicVendorId, addrBinding);
    }

    @Override
    public void init(BACnetProtocol protocol) {
        // The private transfer handlers are registered before super.init, so they are in place
        // when the base device setup runs. The flag passed in tells the confirmed handler from the
        // unconfirmed one.
        BACnetServer myServer = protocol.getServer();

		// Add another service capability
        myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(true));
		myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(false));

        super.init(protocol);
    }
}
