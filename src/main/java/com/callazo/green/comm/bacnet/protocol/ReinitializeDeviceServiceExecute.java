package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Serves ReinitializeDevice. Any decoded state is acknowledged with a Simple-ACK.
 */
public class ReinitializeDeviceServiceExecute implements IBACnetServiceExecutor {
    private static final CJTrace trace = new CJTrace(ReinitializeDeviceServiceExecute.class);

    /**
     * Executes this confirmed service
     *
     * @param server the BACnetServer executing this service
     * @param inp    the incoming packet requesting this service
     * @throws CommException if a problem executing this service
     */
    @Override
    public void execute(final BACnetServer server, BACnetPacket inp) throws CommException {
        int stateOfDevice;
        BACnetPacket p = (BACnetPacket) inp.clone();
        stateOfDevice = p.decodeEnumerated(0);
        String password = "";
        if (p.isContext(1)) {
            password = p.decodeCharacterString(1);
        }

       // Only a cold start (state 0) changes anything, and only on a test device. Every other
       // state is acknowledged without effect.
       if(stateOfDevice == 0) { // cold start
           // a cold start of a test device applies its post-cold-start firmware revision and application version
           if(server.getDevice() instanceof BACnetTestDeviceSpec) {
               server.getDevice().setFirmwareRevision(((BACnetTestDeviceSpec)server.getDevice()).getPostColdStartFirmwareRevision());
               server.getDevice().setSoftwareVersion(((BACnetTestDeviceSpec)server.getDevice()).getPostColdStartApplicationSoftwareVersion());
           }
       }

       sendResult(server, p);
    }

    private void sendResult(final BACnetServer server, final BACnetPacket p)
            throws CommException {

        final BACnetPacket response = p.createResponsePacket();

        // add service to APCI
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);
        // 0x20 is the BACnet Simple-ACK PDU type. It carries only the service choice.
        server.confirmed_response(response, (byte) 0x20);
    }
}
