/*
 * Gives the concrete device specification that wires its request handlers into the protocol's
 * server. init registers handlers for the read, write, event-notification, private-transfer and
 * discovery services. The two change-of-value handlers are registered only when their environment
 * flags are set, and both flags default to false. After the handlers, init records the supported
 * services, registers DEVICE object support and records the supported objects. decodeProperty
 * refuses writes to one property and passes every other property to the superclass.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class BACnetDeviceSpec extends BACnetMinDeviceSpec {
    private static final CJTrace trace = new CJTrace(BACnetDeviceSpec.class);

    public BACnetDeviceSpec(int instance, String name, int publicVendorId, AddressBindingTable addrBinding) {
        super(instance, name, publicVendorId, addrBinding);
    }

    @Override
    public void init(BACnetProtocol protocol) {

        // establish the various read and write services handlers
        BACnetServer myServer = protocol.getServer();
        // Each handler is registered under its service code on the shared server instance.
        myServer.registerConfirmedServiceHandler(
                BACnetServicesSupported.READ_PROPERTY,
                new ReadPropertyServiceExecute());
        myServer.registerConfirmedServiceHandler(
                BACnetServicesSupported.WRITE_PROPERTY,
                new WritePropertyServiceExecute());

        // establish the notification, private transfer and discovery handlers
        myServer.registerConfirmedServiceHandler(
                BACnetServicesSupported.CONFIRMED_EVENT_NOTIFICATION,
                new EventNotificationServiceExecute(true, protocol.getServerName()));

        // Disabled unless the environment property is true; the confirmed and unconfirmed variants
        // are controlled separately.
        if (CommEnvironment.getBoolProperty("bacnet.service.confirmed_cov_notification", false)) {
            myServer.registerConfirmedServiceHandler(
                    BACnetServicesSupported.CONFIRMED_COV_NOTIFICATION,
                    new COVNotificationServiceExecute(true, protocol.getServerName()));
        }
        if (CommEnvironment.getBoolProperty("bacnet.service.unconfirmed_cov_notification", false)) {
            myServer.registerUnconfirmedServiceHandler(
                    BACnetServicesSupported.UNCONFIRMED_COV_NOTIFICATION,
                    new COVNotificationServiceExecute(false, protocol.getServerName()));
        }
        myServer.registerUnconfirmedServiceHandler(
                BACnetServicesSupported.UNCONFIRMED_EVENT_NOTIFICATION,
                new EventNotificationServiceExecute(false, protocol.getServerName()));

        myServer.registerUnconfirmedServiceHandler(
                BACnetServicesSupported.UNCONFIRMED_PRIVATE_TRANSFER,
                new PrivateTransferServiceExecute(false));

        myServer.registerUnconfirmedServiceHandler(
                BACnetServicesSupported.I_AM,
                new IAmServiceExecute());
        myServer.registerUnconfirmedServiceHandler(
                BACnetServicesSupported.I_HAVE,
                new IHaveServiceExecute());
        myServer.registerUnconfirmedServiceHandler(
                BACnetServicesSupported.WHO_IS,
                new WhoIsServiceExecute());
        myServer.registerUnconfirmedServiceHandler(
                BACnetServicesSupported.WHO_HAS,
                new WhoHasServiceExecute());

        // let the specification object build the list of which services the device supports
        buildServicesSupported(protocol);
        // DEVICE support is registered before buildObjectsSupported, so the copied object values
        // are read from the server after that registration.
        myServer.registerObjectSupport(BACnetObjectsSupported.DEVICE);

        buildObjectsSupported(protocol);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        // Writes to property 77 always fail with write-access-denied; all other properties fall
        // through to the superclass dispatch.
        switch (propid) {
            case 77:
                // writes to this property are refused
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, objid, propid, index, -1);
            default:
                super.decodeProperty(p, propid, index, priority);
        }
    }

}
