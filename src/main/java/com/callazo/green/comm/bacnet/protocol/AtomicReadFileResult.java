package com.callazo.green.comm.bacnet.protocol;

/**
 * When reading a file, a result packet may have more data left.
 * This class is intended to pass back values from the read file request
 * to the calling service. Most importantly when a file has been fully read
 * endOfFile will be true.
 *
 */
public class AtomicReadFileResult
{
    boolean endOfFile = false;
    int fileStartPosition = 0;
    /**
     * Holds stream data as received; record-based reads leave it null.
     */
    byte []byteStream = null;

    /**
     * The data array is stored as passed, not copied.
     */
    public AtomicReadFileResult(boolean endOfFile, int fileStartPosition, byte []data) {
        this.endOfFile = endOfFile;
        this.fileStartPosition = fileStartPosition;
        this.byteStream = data;
    }

    /**
     * Get the end of the file indicator
     * @return true if the end of file indicator
     * is set, indicating the whole remaining file was read.
     */
    public boolean isEndOfFile() {
        return this.endOfFile;
    }

    /**
     * The position returned by the request
     */
    public int getFileStartPosition() {
        return this.fileStartPosition;
    }

    /**
     * If reading a byte stream return it. This can
     * be null if reading records for example.
     */
    public byte[] getByteStream() {
        return this.byteStream;
    }
}
