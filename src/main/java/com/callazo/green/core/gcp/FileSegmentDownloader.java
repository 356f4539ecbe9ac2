package com.callazo.green.core.gcp;

import com.callazo.green.commbase.api.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Pushes file content to a CMnet device in segments. Every method reports a service failure as a
 * CommException.
 */
public interface FileSegmentDownloader
{
    /**
     * Sends a sequence of file content bytes to a CMnet device -- similar to a firmware update in some
     * ways, but to a much smaller part of memory.
     * 
     * @param site          site number of device
     * @param gateway       gateway number of device
     * @param module        module number of device
     * @param bytes         array of bytes to be sent
     * 
     * @throws CommException if the service layer encounters an error
     */
    void writeSegment(int site, int gateway, int module, byte[] bytes) throws CommException;

    /**
     * Sends a complete sequence of file content bytes to a CMnet device -- similar to a firmware update in some
     * ways, but to a much smaller part of memory.
     *
     *
     * @param bytes         array of bytes to be sent
     *
     * @throws CommException if the service layer encounters an error
     */
    void writeFileContent(byte[] bytes) throws CommException;

    /**
     * Sends a complete sequence of file content bytes to a CMnet device -- similar to a firmware update in some
     * ways, but to a much smaller part of memory.  This version also provides for reporting the progress of the download.
     *
     *
     * @param fileContent         array of bytes to be sent
     * @param progressTracker     a {@link Consumer} to be passed the percentage (0 to 100) completed
     *
     * @throws CommException if the service layer encounters an error
     */
    void writeFileContent(byte[] fileContent, Consumer<Integer> progressTracker) throws CommException;

    /**
     * Sends a complete sequence of file content bytes to a CMnet device.  This differs slightly from
     * the previous version, in that it allows you to pass an {@link InputStream}.
     *
     *
     * @param fileContentStream   {@link InputStream} of bytes to be sent to the controller
     * @param size                size of the stream
     * @param progressTracker     a {@link Consumer} to be passed the percentage (0 to 100) completed
     *
     * @throws CommException if the service layer encounters an error
     * @throws IOException if the file content stream's read operation encounters an error
     */
    void writeFileContent(InputStream fileContentStream, int size, Consumer<Integer> progressTracker)
        throws CommException, IOException;
}
