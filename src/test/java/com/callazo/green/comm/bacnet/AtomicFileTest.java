/*
 * Both tests use the same setup: a file object, instance 1, backed by a file named data in the
 * temporary folder, is added to stack B, and stack A's client helper reaches it by its object id.
 * The first test writes a string and reads all of it back. The second writes the same string, sets
 * the file size to 8 and reads 8 bytes, getting back only the first eight characters.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.objects.FileObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 8: stack A writes a stream into a file object served by stack B (backed by a file in a
 * temporary folder) with AtomicWriteFile and reads it back with AtomicReadFile.
 */
class AtomicFileTest
{
    @TempDir
    Path dir;

    @Test
    void streamWrittenToTheOtherStackIsReadBack() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(32))
        {
            FileObject file = new FileObject(dir.toString(), "data", 1);
            file.init();
            pair.b.getDevice().addLocalObject(file);
            // Object type 10 is the BACnet File type; instance 1 matches the file object created
            // above.
            int fileId = BACnet.makeObjid(10, 1);
            BACnetClientHelper client = pair.clientA();
            byte[] data = "loopback file data".getBytes(StandardCharsets.US_ASCII);

            assertEquals(0, client.writeAtomicStreamFile(pair.deviceB, fileId, 0, new ASNBuffer(data)));

            // The reply decodes in order: a boolean, then opening context tag 0, the start
            // position 0, and the octet string holding the data.
            ASNBuffer read = (ASNBuffer) client.readAtomicStreamFile(pair.deviceB, fileId, 0, data.length);
            assertTrue(read.decodeBoolean(-1));
            read.decodeOpen(0);
            assertEquals(0, read.decodeInteger(-1));
            assertArrayEquals(data, read.decodeOctetString(-1));
        }
    }

    @Test
    void writingTheFileSizeKeepsTheContentsUpToIt() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(32))
        {
            FileObject file = new FileObject(dir.toString(), "data", 1);
            file.init();
            pair.b.getDevice().addLocalObject(file);
            int fileId = BACnet.makeObjid(10, 1);
            BACnetClientHelper client = pair.clientA();
            client.writeAtomicStreamFile(pair.deviceB, fileId, 0, new ASNBuffer("loopback file data".getBytes(StandardCharsets.US_ASCII)));

            ASNBuffer size = new ASNBuffer(8);
            size.encodeUnsigned(-1, 8);
            // Property 42 is the BACnet file size; writing 8 cuts the stored file to its first 8
            // bytes, loopback.
            client.writeProperty(pair.deviceB, fileId, 42, -1, -1, size);

            ASNBuffer read = (ASNBuffer) client.readAtomicStreamFile(pair.deviceB, fileId, 0, 8);
            assertTrue(read.decodeBoolean(-1));
            read.decodeOpen(0);
            assertEquals(0, read.decodeInteger(-1));
            assertArrayEquals("loopback".getBytes(StandardCharsets.US_ASCII), read.decodeOctetString(-1));
        }
    }
}
