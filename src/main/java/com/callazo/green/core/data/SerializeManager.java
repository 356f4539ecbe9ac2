/*
 * Caches serialized child or delta data of master nodes for one session, keeping encoded bytes in
 * an access-ordered map and moving the least recently used entries to files in a shared disk
 * directory once the map passes a size cap. Reads go through pageInBlobData first, which moves a
 * paged-out entry from its file back into the map before it is used. Encoded blobs are a two-byte
 * 's','m' header, a deflated object stream, and an eight-byte Adler32 trailer that is checked
 * whenever bytes are decoded or read back from disk. A database listener sets the directory and
 * cap on open and deletes the directory on open and close.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class SerializeManager
{
    private static final CJTrace trace = new CJTrace(SerializeManager.class);

    /**
     * Shared by every instance and assigned only in databaseOpen, so instances must not page data
     * in or out before the database has been opened.
     */
    protected static File diskDir;
    /**
     * Counts map entries, not bytes; the default is 400 entries, and -1 turns paging off so the
     * map grows without limit.
     */
    protected static int maxInMemoryBlobDataSize;

    static
    {
        CoreDatabaseServer.addListener(new CoreDatabaseListener()
        {
            public void databaseOpen()
            {
                diskDir = new File(Core.getSystemDirectory(), "imbdata");
                maxInMemoryBlobDataSize = CJProduct.getIntProperty("max.imbdata.size", 400);

                // Files left over from an earlier run are removed, because their dbids would not
                // be listed in any new instance's inDiskBlobData.
                if(diskDir.exists())
                    CJFileUtils.deleteDirectory(diskDir);
            }

            public void databaseClose()
            {
                if(diskDir.exists())
                    CJFileUtils.deleteDirectory(diskDir);
            }
        });
    }

    /**
     * Holds the encoded bytes per dbid; an entry is consumed (removed) when the data is
     * deserialized or handed out by serializeData.
     */
    protected Map<Long, byte[]> inMemoryBlobData;
    /**
     * Dbids whose bytes currently live only in a file under diskDir; a dbid is never in both this
     * set and the map.
     */
    protected Set<Long> inDiskBlobData = new HashSet<Long>();

    /**
     * Adds a ".root" suffix to file names so the root session and other sessions can page out the
     * same dbid without sharing a file.
     */
    private boolean isForRootSession;

    public SerializeManager()
    {
        // The third argument true makes iteration order follow access order, so the eldest entry
        // is the one least recently read or written.
        inMemoryBlobData = new LinkedHashMap<Long, byte[]>(800, 1.0f, true)
        {
            @Override
            public boolean removeEldestEntry(Map.Entry eldest)
            {
                // With the default cap of 400, inserting the 401st entry gives size() 401, so the
                // eldest entry is written to disk.
                if(maxInMemoryBlobDataSize == -1 || size() <= maxInMemoryBlobDataSize)
                    return false;

                // Returning true makes the map drop the eldest entry after it reached disk; on a
                // write failure false keeps it in memory.
                return pageOutBlobData((Long) eldest.getKey(), (byte[]) eldest.getValue());
            }
        };
    }

    void setForRootSesion(boolean rootSession)
    {
        this.isForRootSession = rootSession;
    }
    //////////////////////////////////////////////////////////
    protected void reset()
    {
        inMemoryBlobData.clear();
        // Deletes each paged-out file by rebuilding its name with the same pattern used by
        // pageOutBlobData.
        for(Long dbidObj : inDiskBlobData)
            //noinspection ResultOfMethodCallIgnored
            new File(diskDir, "imb" + dbidObj.longValue() + (isForRootSession ? ".root" : "")).delete();
        inDiskBlobData.clear();
    }

    //////////////////////////////////////////////////////////
    public boolean removeSerializedData(BaseNode master)
    {
        // make sure it's in memory
        pageInBlobData(master.getDbidObject());

        // True only when encoded bytes existed for the node, whether they were in memory or on
        // disk.
        return inMemoryBlobData.remove(master.getDbidObject())!= null;
    }

    //////////////////////////////////////////////////////////
    public List<CoreNode> deserialize(BaseNode master, byte[] data) throws SerializationException
    {
        // Decodes the given bytes directly without reading or changing either cache.
        return deserializeHelper(master, data);
    }

    //////////////////////////////////////////////////////////
    public List<CoreNode> deserialize(BaseNode master) throws SerializationException
    {
        pageInBlobData(master.getDbidObject());

        // Removing consumes the cached bytes, so a second call for the same node returns null
        // until new data is cached.
        byte[] data = inMemoryBlobData.remove(master.getDbidObject());

        return data != null ? deserialize(master, data) : null;
    }

    //////////////////////////////////////////////////////////
    public byte[] serializeData(BaseNode master) throws SerializationException
    {
        pageInBlobData(master.getDbidObject());

        byte[] result = inMemoryBlobData.remove(master.getDbidObject());
        // Bytes stored by serializeDataPrecommit are reused once; otherwise the node is encoded
        // now.
        return result != null ? result : serialize(master);
    }

    //////////////////////////////////////////////////////////
    public void serializeDataPrecommit(BaseNode master) throws SerializationException
    {
        // Place the serialized value into the in-memory list so that
        // serializeData can reuse it instead of serializing again.
        inMemoryBlobData.put(master.getDbidObject(), serialize(master));
    }

    //////////////////////////////////////////////////////////
    public static byte[] serialize(BaseNode master) throws SerializationException
    {
        // Bytes flow ObjectOutputStream to Deflater to the checksum buffer, which writes the
        // 's','m' header as soon as it is created.
        ChecksumedByteArrayOutputStream bos = new ChecksumedByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(bos);
        ObjectOutputStream out = null;
        try
        {
            out = new ObjectOutputStream(dos);

            if(master.getIsBlobMaster())
                master.writeChildren(out, master.children);
            else if(master.getIsDeltaMaster())
                master.getDeltaInfo().writeDeltaInfo(out);
           
            // TODO: Need handling for masters that are neither blob nor delta
        }
        catch(Exception e)
        {
            String msg = "Exception serializing node " + master.toString();

            if(trace.general)
                trace.error(msg, e);

            if(e.getMessage() != null)
                msg +=  ": " + e.getMessage();

            throw new SerializationException(msg, e);
        }
        finally
        {
            try
            {
                // Closing the outer streams first flushes the object stream and finishes the
                // deflater, so all compressed bytes reach bos before the checksum is added.
                if(out != null)
                    out.close();
                dos.close();
                bos.close();
            }
            catch(IOException e)
            {
                if(trace.general)
                    trace.error("Exception closing output stream: ", e);
            }
        }

        // Runs only after the streams are closed, so the Adler32 trailer covers the header plus
        // the complete compressed payload.
        bos.appendChecksum();
        return bos.toByteArray();
    }

    //////////////////////////////////////////////////////////
    public static List<CoreNode> deserializeHelper(BaseNode master, byte[] blobData) throws SerializationException
    {
        ChecksumedByteArrayInputStream bin = null;
        InputStream iis = null;
        ObjectInputStream ois = null;
        try
        {
            // The constructor checks the header and checksum, throwing IOException on a mismatch,
            // which is wrapped into SerializationException below.
            bin = new ChecksumedByteArrayInputStream(blobData);
            iis = new InflaterInputStream(bin);
            ois = new ObjectInputStream(iis);

            // Any master that is not a blob master is read as a delta master.
            if(master.getIsBlobMaster())
                return master.readChildren(ois); // can ignore returned list
            else
            {
                DeltaInfo dInfo = DeltaInfo.readDeltaInfo(ois, master);
                master.setDeltaInfo(dInfo, null);
                return null;
            }
        }
        catch(Exception e)
        {
            String msg = "Error deserializing: ";
            if(trace.general)
                trace.error(msg, e);

            throw new SerializationException(msg + e.getMessage(), e);
        }
        finally
        {
            try
            {
                if(ois != null)
                    ois.close();
                if(iis != null)
                    iis.close();
                if(bin != null)
                    bin.close();
            }
            catch(IOException e)
            {
                // Close failures are only logged, so a successful decode still returns its result.
                CJProduct.logFault("Exception while closing InputStream: ", e);
            }
        }
    }

    //////////////////////////////////////////////////////////
    private boolean pageOutBlobData(Long dbidObj, byte[] blobData)
    {
        if(!diskDir.exists())
            diskDir.mkdir();

        if(trace.on)
            trace.info("Paging out blob data for dbid: " + dbidObj);

        // For dbid 42 in a root session the file is imb42.root; in any other session it is imb42.
        File dataFile = new File(diskDir, "imb" + dbidObj.longValue() + (isForRootSession ? ".root" : ""));
        if(dataFile.exists()) // this is bad, but would be ok
        {
            CoreProduct.logFault("Deleting unexpected serialized blob data on disk: " + dataFile.getAbsolutePath());
            //noinspection ResultOfMethodCallIgnored
            dataFile.delete();
        }

        OutputStream os = null;
        try
        {
            os = new BufferedOutputStream(new FileOutputStream(dataFile));
            os.write(blobData);
            os.close();

            // The dbid is recorded only after the write and close succeed, so a failure when
            // closing keeps the data in memory.
            inDiskBlobData.add(dbidObj);
            if(trace.on)
                trace.info("The in memory blob data for " + dbidObj.longValue() + " has been paged out");
            return true;
        }
        catch(Exception e)
        {
            // Returning false keeps the entry in the map, which can then stay above the cap.
            CoreProduct.logFault("Cannot write serialized blob data to disk. Keeping data in in-memory cache.", e);
            return false;
        }
        finally
        {
            if(os != null)
            {
                try
                {
                    os.close();
                }
                catch(IOException e)
                {
                    CoreProduct.logFault("Exception closing blob data disk file: ", e);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////
    private void pageInBlobData(Long dbidObj)
    {
        // Entries that are already in memory, or were never cached, need no work here.
        if(!inDiskBlobData.contains(dbidObj))
            return;

        if(trace.on)
            trace.info("Paging in blob data for dbid: " + dbidObj);

        File cacheFile = new File(diskDir, "imb" + dbidObj.longValue() + (isForRootSession ? ".root" : ""));
        if(!cacheFile.exists())
        {
            throw new SerializationException("Expected datafile " + "imb" + dbidObj.longValue() + " not found in the \"datacache\" directory");
        }

        InputStream is = null;
        byte[] blobData;
        try
        {
            is = new BufferedInputStream(new FileInputStream(cacheFile));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteBuff = new byte[1024];
            // Copies the whole file into memory in 1024-byte chunks until read returns -1.
            int bytesRead = is.read(byteBuff);
            while(bytesRead != -1)
            {
                baos.write(byteBuff, 0, bytesRead);
                bytesRead = is.read(byteBuff);
            }
            blobData = baos.toByteArray();

            // Built only to verify the trailer; on a mismatch the exception leaves the file and
            // its inDiskBlobData entry in place.
            new ChecksumedByteArrayInputStream(blobData); // test data for checksum

            if(trace.on)
                trace.info("The in disk blob data for " + dbidObj.longValue() + " has been paged in");
        }
        catch(Exception e)
        {
            throw new SerializationException("Exception when deserializing blob data from disk: ", e);
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    CoreProduct.logFault("Exception closing blob data disk file: ", e);
                }
            }
        }

        //noinspection ResultOfMethodCallIgnored
        cacheFile.delete();
        // Runs only after a successful read and checksum check, keeping a dbid in exactly one of
        // the two stores.
        inDiskBlobData.remove(dbidObj);

        // This put can evict and page out another eldest entry when the map is at its cap.
        inMemoryBlobData.put(dbidObj, blobData);

    }

    ////////////////////////////////////////////////////////////////
    private static final class ChecksumedByteArrayOutputStream extends ByteArrayOutputStream
    {
        public ChecksumedByteArrayOutputStream()
        {
            // Marker bytes the input stream uses to tell checksummed data from data without a
            // trailer.
            write('s');
            write('m');
        }

        public void appendChecksum()
        {
            Adler32 checksum = new Adler32();
            // The checksum covers the header and compressed payload, everything written before the
            // trailer.
            checksum.update(buf, 0, count);
            long val = checksum.getValue();

            // Grows the internal buffer directly, because the trailer is written into buf rather
            // than through write.
            int newcount = count + 8;

            if(newcount > buf.length)
            {
                byte[] newbuf = new byte[Math.max(buf.length << 1, newcount)];
                System.arraycopy(buf, 0, newbuf, 0, count);
                buf = newbuf;
            }

            byte[] b = buf;
            int off = count;
            // Stores the 64-bit value big-endian; Adler32 values fit in 32 bits, so the first four
            // trailer bytes are zero.
            b[off+7] = (byte)(val >>>  0);
            b[off+6] = (byte)(val >>>  8);
            b[off+5] = (byte)(val >>> 16);
            b[off+4] = (byte)(val >>> 24);
            b[off+3] = (byte)(val >>> 32);
            b[off+2] = (byte)(val >>> 40);
            b[off+1] = (byte)(val >>> 48);
            b[off+0] = (byte)(val >>> 56);

            count = newcount;

        }

    }

    ////////////////////////////////////////////////////////////////
    private static final class ChecksumedByteArrayInputStream extends ByteArrayInputStream
    {
        public ChecksumedByteArrayInputStream(byte[] buf) throws IOException
        {
            super(buf, 0, buf.length);

            // Data without the 's','m' header is read from position 0 as is, with no checksum
            // check.
            if(buf.length > 2 && buf[0] == 's' && buf[1] == 'm') // if it doesn't have checksum, just ignore it
            {
                // Hides the trailer from readers and starts reading after the header, while the
                // checksum below still covers buf[0..count).
                count -= 8;
                pos = 2;

                compareChecksum();
            }
        }

        private void compareChecksum() throws IOException
        {
            byte[] b = buf;
            int off = count;
            // Rebuilds the big-endian value written by appendChecksum from the eight bytes
            // starting at the new count.
            long stored = (((long)b[off+7] & 0xff) <<  0) +
                          (((long)b[off+6] & 0xff) <<  8) +
                          (((long)b[off+5] & 0xff) << 16) +
                          (((long)b[off+4] & 0xff) << 24) +
                          (((long)b[off+3] & 0xff) << 32) +
                          (((long)b[off+2] & 0xff) << 40) +
                          (((long)b[off+1] & 0xff) << 48) +
                          (((long)b[off+0] & 0xff) << 56);

            Adler32 checksum = new Adler32();
            checksum.update(buf, 0, count);

            if(checksum.getValue() != stored)
                throw new IOException("Data is corrupt; checksum does not match");

        }

    }
}
