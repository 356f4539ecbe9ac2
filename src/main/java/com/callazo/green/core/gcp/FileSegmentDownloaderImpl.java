/*
 * Writes a byte array or an input stream into a BACnet file object on a device by cutting it into
 * chunks and sending each chunk as a synchronous download-file service request. The constructors
 * capture the device id, file object id, connection session, concurrency settings, comm service
 * and timeout. Each writeFileContent variant picks a chunk size and calls writeSegment once per
 * chunk with a rising file offset. Empty content still produces one zero-length write. The array
 * overload without a consumer reports progress through updateStatus, which reads the contentSize
 * field that writeFileContent sets first.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetFileConcurrencyContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.BACnetFileConcurrencyHelper;
import com.callazo.green.serviceframework.Service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Consumer;

public class FileSegmentDownloaderImpl implements FileSegmentDownloader {
    private static final CJTrace trace = new CJTrace(FileSegmentDownloaderImpl.class);

    String devId;
    String objId;
    ConnectionSession connUser;
    BACnetFileConcurrencyContainer cachedConcurrencySettings;
    Service commService;
    TuningParameter doSyncTimeout;
    /**
     * Chunk size used only when maxSegs is not positive. It comes from the
     * download.file_chunk_size product property, defaults to 500000, and can be replaced with
     * setFileChunkSize.
     */
    private int defaultFileChunkSize = CJProduct.getIntProperty("download.file_chunk_size", 500000);    //500kb
    /** if positive, sets the maximum segment size and the chunk size (maxSegs * 64) */
    int maxSegs;

    /**
     * Leaves every field at its default, so devId, connUser, commService and the rest must be
     * assigned before any segment is written.
     */
    protected FileSegmentDownloaderImpl(){}

    /**
     * Constructor how to use this class:
     *  FileSegmentDownloaderImpl fileDL = new FileSegmentDownloaderImpl(myDevice, instanceId, maxSegs, commService, doSyncTimeout);
     *
     *   while(write a Segment)
     *       fileDL.writeSegment(...)
     *
     */
    public FileSegmentDownloaderImpl(CoreHWDevice device, String objId, int maxSegs, Service commService, TuningParameter doSyncTimeout) throws ConnectionException {
        this.devId = getDeviceId(device);
        this.objId = objId;
        this.maxSegs = maxSegs;
        // The session must be fetched first because the concurrency settings lookup on the next
        // line reads its connection.
        connUser         = ConnectionManager.getConnectionSession(device);
        cachedConcurrencySettings = BACnetFileConcurrencyHelper.getFileConcurrencySettings(device, connUser.getConnection(), objId);
        this.commService = commService;
        this.doSyncTimeout = doSyncTimeout;
    }

    /**
     * Alternate constructor that allows bypassing cached calls in the default
     *  constructor version.
     */
    public FileSegmentDownloaderImpl(String devid, String objId, int maxSegs, ConnectionSession connUser,
                                     BACnetFileConcurrencyContainer concurrencySettings,
                                     Service commService, TuningParameter doSyncTimeout) {
        // Stores the given session and concurrency settings as they are, with no lookups, so the
        // caller supplies values it has already fetched.
        this.devId                = devid;
        this.objId                = objId;
        this.maxSegs              = maxSegs;
        this.connUser             = connUser;
        this.cachedConcurrencySettings = concurrencySettings;
        this.commService          = commService;
        this.doSyncTimeout        = doSyncTimeout;
    }

    @Override
    public void writeSegment(int writeOffset, int byteOffset, int writeSize, byte[] contents)
                                                                throws CommException {

        // Each segment gets a fresh container bound to its offset in the device file (writeOffset)
        // and its length, with the session wrapped in a ConnectionSessionResetImpl.
        BACnetFileContainer container = new BACnetFileContainer(this.devId,
                                                                this.objId,
                                                                writeOffset,
                                                                writeSize,
                                                                new ConnectionSessionResetImpl(this.connUser));
        container.setConcurrencySettings(this.cachedConcurrencySettings);
        // Only a positive maxSegs overrides the container's maximum segment size; zero or a
        // negative value leaves the container as built.
        if (maxSegs > 0)
            container.setMaxSegmentSize(maxSegs);
        // The buffer spans contents from byteOffset up to byteOffset + writeSize. For example,
        // byteOffset 1000 and writeSize 500 cover indices 1000 to 1499.
        container.setBuffer(new ASNBuffer(contents, byteOffset, byteOffset + writeSize));
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE, 20, container, null);
        try {
            this.commService.doSyncRequest(request, doSyncTimeout);
        }
        catch (CommException commException) {
            // A CommException passes through unchanged. Any other CJException is logged and
            // rethrown as a CommException with code 4901, naming the file, offset, size and
            // maxSegs.
            throw commException;
        }
        catch (CJException cjEx) {
            String msg = "Request to download file " + objId + " at offset " + byteOffset + " size " + writeSize + " failed.  MaxSegs Allowed was " + maxSegs + ". ";
            if (trace.general)
                trace.error(msg, cjEx);

            throw new CommException(4901, msg + ": " + cjEx.getMessage());
        }
    }

    /**
     * Running byte count for the console progress line, advanced only by updateStatus. Nothing
     * shown resets it, so it carries over between writes on the same instance.
     */
    int offset = 0;
    private void updateStatus(int size){
        // Prints the offset before adding this chunk. With contentSize 1000000 and 500000-byte
        // chunks it prints 0% and then 50%. The long cast keeps offset * 100 from overflowing int
        // once offset passes about 21 million.
        System.out.println("Writing offset: "+offset+" of " + contentSize + " " + (long) offset * 100 / contentSize +"%");
        offset += size;
    }

    /**
     * Write the bytes provided into the file referenced by the objId provided in the
     * constructor.  Separates the file into segment sized chunks and writes each chunk.
     */
    @Override
    public void writeFileContent(byte[] contents) throws CommException {
        // Uses updateStatus as the progress consumer, so each chunk prints a console line.
        writeFileContent(contents, this::updateStatus);
    }

    /**
     * Takes effect on the next writeFileContent call, and only while maxSegs is not positive.
     */
    public void setFileChunkSize(int value) {
        defaultFileChunkSize = value;
    }

    private int contentSize;
    @Override
    public void writeFileContent(byte[] contents, Consumer<Integer> currentOffsetProgress) throws CommException {
        contentSize = contents.length;
        int byteOffset  = 0;
        // An empty array still sends one segment of size zero at file offset zero.
        if (contents.length == 0){
            writeSegment(0, byteOffset, 0, contents);
        } else {
            int writeEnd    = contents.length;
            // For example, maxSegs 10 gives chunks of 640 bytes, and maxSegs 0 gives the default
            // of 500000.
            int writeChunkSize = maxSegs > 0 ? maxSegs*64 : defaultFileChunkSize;
            int writeOffset    = 0;

            while(byteOffset < writeEnd) {
                int writeSize = writeChunkSize;
                // The last chunk is trimmed to what remains. 1300 bytes in 640-byte chunks go out
                // as 640, 640 and 20.
                if ((byteOffset + writeSize) > writeEnd)
                    writeSize = writeEnd - byteOffset;

                if (currentOffsetProgress != null) {
                    // Progress is reported with the chunk size before that chunk is sent, so a
                    // failed write has already been counted.
                    currentOffsetProgress.accept(writeSize);
                }
                writeSegment(writeOffset, byteOffset, writeSize, contents);

                byteOffset += writeSize;
                // Both offsets start at zero and advance together, so the device file offset
                // always equals the array index here.
                writeOffset += writeSize;
            }
        }
    }

    @Override
    public void writeFileContent(InputStream inputStream, int contentLength, Consumer<Integer> currentOffsetProgress)
            throws CommException, IOException {
        // contentLength feeds only progress reporting. Reading stops at the end of the stream, not
        // at contentLength.
        contentSize = contentLength;
        int writeChunkSize     = maxSegs > 0 ? maxSegs*64 : defaultFileChunkSize;
        int offset = 0;
        // The first chunk is read up front to tell an empty stream from a non-empty one.
        byte[] chunk = readToSize(inputStream, writeChunkSize);
        if (chunk.length == 0){
            writeSegment(offset, 0, chunk.length, chunk);
        } else {
            while (chunk.length > 0) {
                // Each chunk is its own array, so byteOffset is always 0 and offset alone tracks
                // the position in the device file.
                writeSegment(offset, 0, chunk.length, chunk);
                offset+=chunk.length;
                if (currentOffsetProgress != null) {
                    // Unlike the array variant, progress is reported only after the segment has
                    // been written.
                    currentOffsetProgress.accept(chunk.length);
                }
                chunk = readToSize(inputStream, writeChunkSize);
            }
        }
    }

    /**
     * Fills a buffer until numBytes have been read or read returns 0 or -1. A full buffer is
     * returned as is, and a short read returns a trimmed copy. With numBytes 640 and 100 bytes
     * left it returns 100 bytes, and at end of stream it returns an empty array.
     */
    private byte[] readToSize(InputStream source, int numBytes) throws IOException {
        byte[] buf = new byte[numBytes];
        int n;
        int nread = 0;
        // Once nread reaches numBytes, read is called with length 0 and returns 0, which ends the
        // loop.
        while ((n = source.read(buf, nread, numBytes - nread)) > 0) {
            nread += n;
        }
        return (numBytes == nread) ? buf : Arrays.copyOf(buf, nread);
    }


    /**
     * Casts to CoreHWDevice, so any other CoreNode type throws ClassCastException.
     */
    protected String getDeviceId(CoreNode device){
        return ((CoreHWDevice)device).getDeviceId(false);
    }

}
