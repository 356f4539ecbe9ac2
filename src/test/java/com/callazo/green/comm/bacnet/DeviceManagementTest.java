package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 11: stack A cold-starts stack B's simulated device with ReinitializeDevice, after which B
 * reports its post-cold-start firmware revision; DeviceCommunicationControl, which B does not
 * serve, is rejected.
 */
class DeviceManagementTest
{
    @Test
    void coldStartAppliesNewFirmwareAndCommunicationControlIsRejected() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(24))
        {
            ((BACnetTestDeviceSpec) pair.b.getDevice()).setPostColdStartFirmwareRevision("2.0");
            BACnetClientHelper client = pair.clientA();

            assertTrue(client.reinitializeDevice(pair.deviceB, 0, ""));
            ASNBuffer firmware = (ASNBuffer) client.readProperty(pair.deviceB, pair.deviceB, BACnet.PROPID_FIRMWARE_REVISION, -1);
            assertEquals("2.0", firmware.decodeCharacterString(-1));

            BACnetRejectException reject = assertThrows(BACnetRejectException.class,
                    () -> client.deviceCommandControl(pair.deviceB, pair.deviceB, 1, 0, ""));
            assertEquals(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue(), reject.getReason());
        }
    }
}
