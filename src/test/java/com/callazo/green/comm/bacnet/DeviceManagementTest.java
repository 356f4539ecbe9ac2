package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 11: stack A cold-starts stack B's simulated device with ReinitializeDevice, after which B
 * reports its post-cold-start firmware revision; DeviceCommunicationControl disables B's
 * communication for a while and enables it again.
 */
class DeviceManagementTest
{
    @Test
    void coldStartAppliesNewFirmwareAndCommunicationControlSilencesTheDevice() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(24))
        {
            ((BACnetTestDeviceSpec) pair.b.getDevice()).setPostColdStartFirmwareRevision("2.0");
            BACnetClientHelper client = pair.clientA();

            // State 0 with an empty password is a cold start; true means B accepted it.
            assertTrue(client.reinitializeDevice(pair.deviceB, 0, ""));
            // After the cold start, B reports the revision set before it, not its earlier one.
            ASNBuffer firmware = (ASNBuffer) client.readProperty(pair.deviceB, pair.deviceB, BACnet.PROPID_FIRMWARE_REVISION, -1);
            assertEquals("2.0", firmware.decodeCharacterString(-1));

            // while B's communication is disabled it drops every request but DeviceCommunicationControl: no answer
            client.deviceCommandControl(pair.deviceB, pair.deviceB, 1, 5, "");
            assertThrows(CommException.class, () -> client.readProperty(pair.deviceB, pair.deviceB, BACnet.PROPID_FIRMWARE_REVISION, -1));
            // Communication is enabled again, so the same read must answer, and the cold-start
            // revision has stayed.
            client.deviceCommandControl(pair.deviceB, pair.deviceB, 0, 0, "");
            assertEquals("2.0", ((ASNBuffer) client.readProperty(pair.deviceB, pair.deviceB, BACnet.PROPID_FIRMWARE_REVISION, -1)).decodeCharacterString(-1));
        }
    }
}
