/*
 * Supplies an NPDU executor with the sender's MAC address, device id and payload bytes.
 */
package com.callazo.green.addonsupport.bacnet.api.service.execute.npdu;

import com.callazo.green.addonsupport.bacnet.MACAddress;

public interface NpduExecutorRequest {

    MACAddress getSourceAddress();
    int getSourceDeviceId();
    byte[] getPayload();

}
