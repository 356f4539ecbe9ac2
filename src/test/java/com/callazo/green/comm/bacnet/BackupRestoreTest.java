/*
 * Puts three file objects, instances 1, 20 and 23, on stack B in a served folder, writes known
 * text into instance 1 from stack A, and backs up the device through a service that wraps stack A.
 * The backup folder must hold file 1's bytes and a file for instance 23. Instance 1 is then
 * overwritten with longer text, restore is run, and the file is read again into a fresh folder,
 * where it must equal the first text. The service is registered under a name and stopped in
 * finally.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetBackupRestore;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Device backup and restore: stack A backs up the configuration files of the simulated device on
 * stack B through a client service, then restores them after B's copy was overwritten.
 */
class BackupRestoreTest
{
    @TempDir
    Path dir;

    @Test
    void configurationFilesAreBackedUpAndRestored() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(96))
        {
            File served = dir.resolve("served").toFile();
            served.mkdirs();
            int[] instances = {1, 20, 23};
            FileObject[] files = new FileObject[instances.length];
            for (int i = 0; i < instances.length; i++)
            {
                files[i] = new FileObject(served.getPath(), "cfg" + instances[i], instances[i]);
                files[i].init();
                pair.b.getDevice().addLocalObject(files[i]);
            }
            // Backup and restore take the device id in this string form.
            String devid = BACnet.intToString(pair.deviceB);
            byte[] first = "first configuration file of the device".getBytes(StandardCharsets.US_ASCII);
            pair.clientA().writeAtomicStreamFile(pair.deviceB, BACnet.makeObjid(10, 1), 0, new ASNBuffer(first));

            String name = "backup test Client";
            // The factory's request processors run on stack A, so the service's requests go out
            // from A to B.
            Service service = ServiceManager.addService(new ServiceFactory(name, 1)
            {
                public RequestProcessor createRequestProcessor()
                {
                    return new BACnetClientRequestProcessor(pair.a);
                }
            });
            try
            {
                File backup = dir.resolve("backup").toFile();
                new BACnetBackupRestore(service).backup(devid, backup, "");
                String file1 = BACnet.intToString(BACnet.makeObjid(10, 1));
                // Backup saves each file under its object id with colons replaced by underscores
                // and .bin added, the same name that saved builds.
                assertArrayEquals(first, Files.readAllBytes(new File(backup, saved(file1)).toPath()));
                assertTrue(new File(backup, saved(BACnet.intToString(BACnet.makeObjid(10, 23)))).isFile());

                // The new text is longer than the first, so a restored file equal to the first
                // text shows that the restore also removed the extra bytes rather than only
                // rewriting the opening ones.
                byte[] other = "overwritten text that is longer than the first one".getBytes(StandardCharsets.US_ASCII);
                pair.clientA().writeAtomicStreamFile(pair.deviceB, BACnet.makeObjid(10, 1), 0, new ASNBuffer(other));

                new BACnetBackupRestore(service).restore(devid, backup, "");
                File again = dir.resolve("again").toFile();
                again.mkdirs();
                // readAndSaveFile saves the device's current file 1 into the again folder and
                // returns the saved File.
                byte[] restored = Files.readAllBytes(new BACnetBackupRestore(service).readAndSaveFile(devid, file1, again, 480).toPath());
                assertArrayEquals(first, restored);
            }
            finally
            {
                // Runs in finally, so the named service is stopped even when an assertion fails.
                ServiceManager.stop(name);
            }
        }
    }

    /**
     * For example, a:b becomes a_b.bin.
     */
    private static String saved(String fileid)
    {
        return fileid.replace(':', '_') + ".bin";
    }
}
