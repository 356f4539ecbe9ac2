/*
 * Computes CRC32 or Adler32 checksums of streams or files; each public method hands a fresh
 * java.util.zip Checksum to checkSum, which reads to the end and closes the stream.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Checksums of streams and files. The stream methods read the stream to its end and close it.
 */
public class ChecksumUtils
{
    private ChecksumUtils()
    {
    }

    public static long checkSum(InputStream in, Checksum checksumImpl) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            // Only the n bytes actually read are added; an empty stream yields the checksum's
            // initial value, 0 for CRC32 and 1 for Adler32.
            while ((n = in.read(buffer)) != -1)
                checksumImpl.update(buffer, 0, n);
            return checksumImpl.getValue();
        }
        finally
        {
            // Runs even when reading throws, so the stream is closed on every path.
            in.close();
        }
    }

    public static long crc32Checksum(InputStream in) throws IOException
    {
        return checkSum(in, new CRC32());
    }

    public static long crc32Checksum(File file) throws IOException
    {
        return checkSum(new FileInputStream(file), new CRC32());
    }

    public static long adler32Checksum(InputStream in) throws IOException
    {
        return checkSum(in, new Adler32());
    }

    public static long adler32Checksum(File file) throws IOException
    {
        return checkSum(new FileInputStream(file), new Adler32());
    }
}
