package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;

/**
 * Stream and file helpers. The copy methods do not close the streams.
 */
public class CJIoUtils
{
    /** Copy block size; a copy with feedback reports one step per full block plus one at the end. */
    public static final int COPY_BUFFER_SIZE = 10 * 1024;

    private CJIoUtils()
    {
    }

    /**
     * Without feedback no steps are reported and the copy cannot be cancelled.
     */
    public static void streamCopy(InputStream in, OutputStream out) throws IOException
    {
        streamCopy(in, out, null);
    }

    /**
     * Copies the stream to its end. With feedback, a step is completed for every
     * {@link #COPY_BUFFER_SIZE} bytes copied and once more at the end (so a file of n bytes
     * takes n / COPY_BUFFER_SIZE + 1 steps), and a cancel asked for through the feedback stops
     * the copy with an {@link InterruptedIOException}.
     */
    public static void streamCopy(InputStream in, OutputStream out, LongOperationInteractionInterface feedback)
        throws IOException
    {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
            if (feedback != null)
            {
                // Only blocks completed by this read are counted, so short reads still add up. For
                // example, with reads of 6144 bytes each, the second takes total from 6144 to
                // 12288, which completes block 1 (12288 / 10240).
                long before = total / COPY_BUFFER_SIZE;
                total += n;
                for (long block = before; block < total / COPY_BUFFER_SIZE; block++)
                    feedback.stepComplete();
                // Cancel is checked only after a read returns, so a read that blocks delays it.
                checkCancel(feedback);
            }
        }
        out.flush();
        // This closing step is always reported, also for an empty stream, so 0 bytes gives 1 step
        // and 10240 bytes gives 2.
        if (feedback != null)
            feedback.stepComplete();
    }

    private static void checkCancel(LongOperationInteractionInterface feedback) throws InterruptedIOException
    {
        if (feedback.hasCancelled())
        {
            // The feedback learns that the cancel took effect before the exception leaves the
            // copy. The output keeps what was already written.
            feedback.operationHasBeenCanceled();
            throw new InterruptedIOException("Copy cancelled");
        }
    }

    /**
     * Same copy for characters, without feedback or cancel.
     */
    public static void streamCopy(Reader in, Writer out) throws IOException
    {
        char[] buffer = new char[COPY_BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        out.flush();
    }

    /** A buffered stream on the file; the caller closes it. */
    public static InputStream getStreamFromFile(File file) throws IOException
    {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /** The whole content of the file. */
    public static byte[] getFileContentsAsByteArray(File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }
}
