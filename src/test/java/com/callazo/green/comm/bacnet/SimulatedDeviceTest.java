/*
 * Prepares a device folder in a temporary directory and starts a loopback pair of stacks. B's
 * device then builds its objects from that folder's properties, and A reads the results back over
 * BACnet. The first test writes the properties file and a file-object payload by hand. The second
 * produces the properties by saving a table object, then checks that the table's array contents
 * survive the setup.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.NetworkPointTableObject;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.common.PropertyFileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 7: stack B's device is set up from a device folder (device_info.properties naming the
 * objects, and x_File_20.bin, which file object 20 serves) as the device simulator does it; stack A
 * reads the device's model name, an object's configured name and the file's contents.
 */
class SimulatedDeviceTest
{
    /**
     * JUnit creates a fresh directory for each test, so the two device folders do not mix.
     */
    @TempDir
    Path dir;

    @Test
    void deviceFolderDefinesTheServedObjects() throws Exception
    {
        // AV.instances lists instances 3 and 4, and only instance 4 gets a name. The text is
        // written in ISO-8859-1, the charset java.util.Properties uses for streams.
        Files.writeString(dir.resolve(ObjectHelper.getConfigFile()),
                "Model_Name=loopback-sim\nAV.instances=3, 4\nAV.4.name=supply-temp\n", StandardCharsets.ISO_8859_1);
        byte[] contents = "setpoint=21\n".getBytes(StandardCharsets.US_ASCII);
        // The 20 in the file name matches the instance of file object 20 read below.
        Files.write(dir.resolve("x_File_20.bin"), contents);

        try (LoopbackPair pair = new LoopbackPair(80))
        {
            File deviceSource = dir.toFile();
            Properties props = PropertyFileUtils.loadPropertyFile(new File(deviceSource, ObjectHelper.getConfigFile()));
            ((BACnetTestDeviceSpec) pair.b.getDevice()).setupTestDevice(pair.b.getServer(), deviceSource, props);
            BACnetClientHelper client = pair.clientA();

            ASNBuffer model = (ASNBuffer) client.readProperty(pair.deviceB, pair.deviceB, BACnet.PROPID_MODEL_NAME, -1);
            assertEquals("loopback-sim", model.decodeCharacterString(-1));
            ASNBuffer name = (ASNBuffer) client.readProperty(pair.deviceB, BACnet.makeObjid(2, 4), BACnet.PROPID_OBJECT_NAME, -1);
            assertEquals("supply-temp", name.decodeCharacterString(-1));

            // This is a stream read from position 0 for exactly the payload's length. The answer
            // follows the AtomicReadFile acknowledgement layout: its end-of-file flag,
            // stream-access opening tag 0 and start position are read and discarded before the
            // data.
            ASNBuffer file = (ASNBuffer) client.readAtomicStreamFile(pair.deviceB, BACnet.makeObjid(10, 20), 0, contents.length);
            file.decodeBoolean(-1);
            file.decodeOpen(0);
            file.decodeInteger(-1);
            assertArrayEquals(contents, file.decodeOctetString(-1));
        }
    }

    @Test
    void savedTableKeepsItsRowsWhenTheDeviceIsSetUpAgain() throws Exception
    {
        // the device folder as the save command leaves it: the table's properties in the save format
        NetworkPointTableObject table = new NetworkPointTableObject(1);
        // Loading an empty Properties leaves the table with its starting values; saveObject then
        // writes those values in the save format.
        table.loadProperties(new Properties());
        Properties saved = new Properties();
        table.saveObject(saved);
        // The instance list is added by hand so that setup creates this table again as instance 1.
        saved.setProperty(table.getShortName() + ".instances", "1");
        try (Writer out = Files.newBufferedWriter(dir.resolve(ObjectHelper.getConfigFile()), StandardCharsets.ISO_8859_1))
        {
            saved.store(out, null);
        }

        try (LoopbackPair pair = new LoopbackPair(80))
        {
            File deviceSource = dir.toFile();
            Properties props = PropertyFileUtils.loadPropertyFile(new File(deviceSource, ObjectHelper.getConfigFile()));
            ((BACnetTestDeviceSpec) pair.b.getDevice()).setupTestDevice(pair.b.getServer(), deviceSource, props);
            BACnetClientHelper client = pair.clientA();

            // Array index 0 of a BACnet array returns its element count, here 8, and index 1
            // returns its first element. Both must match what was saved.
            assertEquals(8, ((ASNBuffer) client.readProperty(pair.deviceB, table.getObjid(), 3807, 0)).decodeUnsigned(-1));
            assertEquals("OAT", ((ASNBuffer) client.readProperty(pair.deviceB, table.getObjid(), 3807, 1)).decodeCharacterString(-1));
        }
    }
}
