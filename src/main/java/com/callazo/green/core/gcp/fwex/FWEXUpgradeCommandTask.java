/*
 * Sends one upgrade command to a device as a BACnet private transfer and keeps the reply for
 * getResponse. execute encodes the command code and the target version, waits synchronously, then
 * reads the reply from the same container it sent.
 */
package com.callazo.green.core.gcp.fwex;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

/**
 * Task that sends an FWEX upgrade command to a device.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class FWEXUpgradeCommandTask {
    private final static CJTrace trace = new CJTrace(FWEXUpgradeCommandTask.class);
    private FWEXUpgradeCommand command;
    private String version_to, deviceId;
    // Stays null until an execute call returns data; each execute clears it first.
    private ASNBuffer response = null;

    public FWEXUpgradeCommandTask(String devid, FWEXUpgradeCommand fwex, String version_to) {
        this.deviceId = devid;
        this.command = fwex;
        this.version_to = version_to;
    }

    /**
     * Return the timeout value used when waiting for a sync response.
     *
     * @param service a reference to a BACnet service for obtaining the timeout value.
     * @return the time out value.
     */
    private int getSyncTimeout(Service service){
        // Requires the service's request processor to be a BACnetClientRequestProcessor.
        return ((BACnetClientRequestProcessor)service.getRequestProcessor()).getSyncTimeout();
    }

    public ASNBuffer getResponse(){
        return this.response;
    }

    public void execute(Service service) throws CommNoResponseException, BACnetException, CommException, CJException {
        // Clearing first means a failed call never leaves an earlier reply visible.
        response = null;

        ASNBuffer buffer = new ASNBuffer(50);
        // The payload is the command code followed by the version string, encoded with
        // character-set byte 0.
        buffer.encodeEnumerated(-1, command.getValue());
        buffer.encodeCharacterString(-1, version_to, (byte) 0);

        // This same container object is read back after the request, and that is where the reply
        // buffer is taken from.
        BACnetPTContainer container = new BACnetPTContainer(deviceId, 22, buffer, true);
        CJServiceRequest r = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER,
                0, container, null);
        try {
            if(trace.general) { trace.info("FWEX Upgrade Command sent to " + deviceId); }
            // Blocks for up to the processor's sync timeout.
            service.doSyncRequest(r, new CJNamedIntValue("PWEX Wait", getSyncTimeout(service)));
            response = (ASNBuffer) ((BACnetContainer)container).getBuffer();

            if(trace.detail) {
                trace.info("Response:");
                if (response == null)
                    trace.info(" NULL ");
                else
                    trace.info(hexDump(response.getData(),0));
            }
        }
        catch (CJException e) {
            // Failures are logged and rethrown unchanged, so response stays null.
            if(trace.on){ trace.error("Failed processing FWEXCommand: ", e); }
            throw e;
        }
    }

    private String toHex(int value, int digits) {
        // OR-ing in the high 32 bits forces a 16-digit hex string, so the last digits keep their
        // leading zeros; e.g. byte 0x0A gives "0a", and byte -1, after sign extension, gives "ff".
        return Long.toHexString(value | 0xffffffff00000000L).substring(16- digits);
    }

    private String hexDump(byte[] data, int offset){
        StringBuffer line = new StringBuffer(80);
        // Each row shows a 4-digit offset, 16 hex byte columns and then the printable characters;
        // e.g. 20 bytes make two rows, the second labelled 0010, with its 12 missing columns
        // padded by three spaces each.
        for(int row = 0; (row*16) < data.length; row++) {
            line.append(toHex(offset+ row*16, 4) + ": ");

            for(int i = 0; i < 16; i++) {
                if( (row*16+i) < data.length )
                    line.append(toHex(data[row*16 + i],2) + " ");
                else
                    line.append("   ");
            }
            for(int i = 0; i < 16; i++)
                if((row*16+i) < data.length){
                    byte b = data[row*16 + i];
                    // Only printable ASCII from 32 to 126 is shown; every other byte appears as
                    // '.'.
                    if( b >= 32 && b <= 126)
                        line.append((char)b);
                    else
                        line.append('.');
                }
            line.append("\r\n");
        }
        return line.toString();
    }
}
