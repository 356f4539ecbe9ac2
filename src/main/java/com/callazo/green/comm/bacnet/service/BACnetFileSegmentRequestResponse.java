package com.callazo.green.comm.bacnet.service;

/**
 * One segment of a file read or write done by a BACnetFileTorrent: where it goes in the file,
 * how long it is, where it sits in the container's buffer, and the failure, if any, met while
 * doing it.
 */
public class BACnetFileSegmentRequestResponse
{
    /**
     * upload reads a file from the device; download writes one to it.
     */
    public enum FileOperation
    {
        upload,
        download
    }

    private final FileOperation operation;
    private final int offset;
    private final int segmentSize;
    private final int segmentStart;
    private final BACnetFileContainer bfc;
    /**
     * A failure is kept here instead of thrown, for the caller to read once the segment is done.
     * Both fields null means the segment went through.
     */
    private com.callazo.green.commbase.api.CommException commExcp;
    private RuntimeException rtExcp;

    /**
     * @param offset position in the device file
     * @param segmentSize number of bytes
     * @param segmentStart position in the container's buffer
     */
    public BACnetFileSegmentRequestResponse(FileOperation operation, int offset, int segmentSize, int segmentStart, BACnetFileContainer bfc)
    {
        this.operation = operation;
        this.offset = offset;
        this.segmentSize = segmentSize;
        this.segmentStart = segmentStart;
        this.bfc = bfc;
    }

    public FileOperation getOperation() { return operation; }

    public int getOffset() { return offset; }

    public int getSegmentSize() { return segmentSize; }

    public int getSegmentStart() { return segmentStart; }

    public BACnetFileContainer getBfc() { return bfc; }

    public com.callazo.green.commbase.api.CommException getCommExcp() { return commExcp; }

    public void setCommExcp(com.callazo.green.commbase.api.CommException e) { commExcp = e; }

    public RuntimeException getRtExcp() { return rtExcp; }

    public void setRtExcp(RuntimeException e) { rtExcp = e; }
}
