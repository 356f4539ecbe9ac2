package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.FileContainer;
import com.callazo.green.commbase.IConnectionSession;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.Arrays;

/**
 * Container for reading (uploading) or writing (downloading) a file object of a device with the
 * atomic stream file services, and for creating a file object. For a read, the segments that
 * come back are put together in the buffer at their place in the file, so they may arrive in any
 * order; for a write, the buffer holds the bytes to write from the offset on.
 */
public class BACnetFileContainer extends BACnetContainer implements FileContainer
{
    /**
     * Octets of an AtomicReadFile/AtomicWriteFile APDU that are not file data (APCI, object id,
     * start position and the tags around the data).
     */
    private static final int FILE_SERVICE_OVERHEAD = 22;

    private int offset;
    private int size;
    /**
     * -1 until setMaxAPDUSize or setMaxSegmentSize gives a value.
     */
    private int maxSegmentSize = -1;
    private int maxAPDUSize = -1;
    private int numberOfTries = 1;
    /**
     * The default allows one outstanding segment each way. The setter ignores null, so this is
     * never null.
     */
    private BACnetFileConcurrencyContainer concurrencySettings = new BACnetFileConcurrencyContainer(1, 1);
    private IConnectionSession connectSession;

    // read results
    private byte[] contents;
    private int contentLength;
    private int bytesRead;
    private boolean endOfFile;

    // create file object
    private String name;
    private String description;
    private CJTimeStamp fileTime;

    /**
     * @param sdevid device id as text
     * @param sobjid file object id as text
     * @param offset position in the file where the read or write starts
     * @param size number of bytes to read or write (-1: read the whole file, its size is asked
     * from the device)
     */
    public BACnetFileContainer(String sdevid, String sobjid, int offset, int size)
    {
        super(sdevid, sobjid);
        this.offset = offset;
        this.size = size;
    }

    /**
     * @param session reset after every segment so the session it stands for stays open
     */
    public BACnetFileContainer(String sdevid, String sobjid, int offset, int size, IConnectionSession session)
    {
        this(sdevid, sobjid, offset, size);
        this.connectSession = session;
    }

    public int getOffset() { return offset; }

    public int getSize() { return size; }

    public void setSize(int size) { this.size = size; }

    /**
     * @return the file bytes carried by one request, -1 when not worked out yet
     */
    public int getMaxSegmentSize() { return maxSegmentSize; }

    public void setMaxSegmentSize(int maxSegmentSize) { this.maxSegmentSize = maxSegmentSize; }

    public int getMaxAPDUSize() { return maxAPDUSize; }

    /**
     * Sets the largest APDU of the path; the segment size becomes what one unsegmented APDU of
     * that size carries.
     */
    public void setMaxAPDUSize(int maxAPDU)
    {
        this.maxAPDUSize = maxAPDU;
        // Example: an APDU of 480 gives 480 - 22 = 458 file bytes per segment. An APDU below 22
        // gives 0, never a negative size.
        this.maxSegmentSize = Math.max(0, maxAPDU - FILE_SERVICE_OVERHEAD);
    }

    public int getNumberOfTries() { return numberOfTries; }

    /**
     * A value below 1 becomes 1, so there is always at least one try.
     */
    public void setNumberOfTries(int tries) { this.numberOfTries = Math.max(1, tries); }

    public BACnetFileConcurrencyContainer getConcurrencySettings() { return concurrencySettings; }

    public void setConcurrencySettings(BACnetFileConcurrencyContainer settings)
    {
        if (settings != null) this.concurrencySettings = settings;
    }

    public IConnectionSession getConnectSession() { return connectSession; }

    /**
     * Stores the data octets of one read segment: length octets taken from the read cursor of
     * buffer are placed at position segmentStart of the file contents read so far.
     */
    public synchronized void addBuffer(ASNBuffer buffer, int length, boolean eof, int segmentStart) throws CommException
    {
        // This moves the read cursor of buffer past the segment's data. The method is synchronized
        // so segments stored from several threads do not race on contents and the counters.
        byte[] data = buffer.readBytes(length);
        int end = segmentStart + length;
        if (contents == null)
            contents = new byte[Math.max(end, Math.max(size, 0))];
        else if (contents.length < end)
            contents = Arrays.copyOf(contents, Math.max(end, contents.length * 2));
        System.arraycopy(data, 0, contents, segmentStart, length);
        // contentLength is the highest end seen, not a sum. Parts of segments not yet arrived stay
        // as zero bytes inside it.
        contentLength = Math.max(contentLength, end);
        // bytesRead adds every segment stored, so a segment stored twice is counted twice.
        bytesRead += length;
        // End of file sticks: a later segment without eof does not clear it.
        if (eof) endOfFile = true;
        // After each segment, the buffer shows contents from 0 up to contentLength. Position 0 of
        // the buffer is file position getStart().
        setBuffer(new ASNBuffer(contents, 0, contentLength));
    }

    /**
     * @return the number of bytes read so far
     */
    public int getBytesRead() { return bytesRead; }

    /**
     * @return the position in the file of the first byte of the buffer
     */
    public int getStart() { return offset; }

    public boolean isEndOfFile() { return endOfFile; }

    public void setEndOfFile(boolean endOfFile) { this.endOfFile = endOfFile; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public CJTimeStamp getFileTime() { return fileTime; }

    public void setFileTime(CJTimeStamp fileTime) { this.fileTime = fileTime; }

    public String toString()
    {
        return whoIs() + " offset=" + offset + " size=" + size + " maxSegmentSize=" + maxSegmentSize;
    }
}
