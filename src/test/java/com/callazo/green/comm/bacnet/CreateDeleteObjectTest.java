/*
 * Runs one loopback pair in which B's simulated device is given a temporary folder for
 * CreateObject. A's client then creates and deletes objects there and checks each error code B
 * returns.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Job 11: stack A creates a file object in stack B's simulated device, which keeps new files in
 * its folder; B refuses other object types and file names outside the folder. A then deletes the
 * file object; deleting it again, or deleting B's device object, is refused.
 */
class CreateDeleteObjectTest
{
    /**
     * A fresh folder for the test run, handed to B as the place where created file objects are
     * kept.
     */
    @TempDir
    Path dir;

    @Test
    void fileObjectIsCreatedAndDeletedOthersAreRefused() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(64))
        {
            ((BACnetTestDeviceSpec) pair.b.getDevice()).setCreateObjectServicePath(pair.b.getServer(), dir.toString());
            BACnetClientHelper client = pair.clientA();

            // Asks B to create an object of type 10 with the name new.bin. The answer buffer holds
            // the new object's id.
            ASNBuffer created = (ASNBuffer) client.createObjectHelper(pair.deviceB, 10, -1, "new.bin");
            int fileId = created.decodeObjectId(-1);
            // The first file created gets instance 1.
            assertEquals(BACnet.makeObjid(10, 1), fileId);
            assertNotNull(pair.b.getDevice().getLocalObject(fileId));

            // Type 2 is not a type B creates, so the request is denied.
            BACnetErrorException denied = assertThrows(BACnetErrorException.class,
                    () -> client.createObjectHelper(pair.deviceB, 2, -1, null));
            assertEquals(BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED.getValue(), denied.getErrorCode());
            // A name that climbs out of the folder with .. is denied the same way.
            BACnetErrorException outside = assertThrows(BACnetErrorException.class,
                    () -> client.createObjectHelper(pair.deviceB, 10, -1, "../outside.bin"));
            assertEquals(BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED.getValue(), outside.getErrorCode());

            client.deleteObject(pair.deviceB, fileId);
            // Deletion removes the object from B's device, so deleting it a second time finds it
            // unknown.
            assertNull(pair.b.getDevice().getLocalObject(fileId));
            BACnetErrorException gone = assertThrows(BACnetErrorException.class, () -> client.deleteObject(pair.deviceB, fileId));
            assertEquals(BACnetErrorException.ERROR_UNKNOWN_OBJECT.getValue(), gone.getErrorCode());
            // B's own device object is refused with deletion-not-permitted.
            BACnetErrorException kept = assertThrows(BACnetErrorException.class, () -> client.deleteObject(pair.deviceB, pair.deviceB));
            assertEquals(BACnetErrorException.ERROR_OBJECT_DELETION_NOT_PERMITTED.getValue(), kept.getErrorCode());
        }
    }
}
