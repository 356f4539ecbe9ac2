/*
 * Repairs zip files whose central directory cannot be located by re-streaming their entries into a
 * new archive. convertIfMissingCEN probes the file with findVersion, and only an IOException
 * carrying exactly CEN_MISSING_MESSAGE triggers a rewrite. The rewrite goes into a sibling temp
 * file, which then replaces the original with its modified time and read-only flag restored. The
 * result is true only when that rewrite happened; any other IOException from the probe yields
 * false, while failures during the rewrite or replacement propagate.
 */
package com.callazo.salamander.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Convert bad zip files: rewrites zip files that are missing a central directory
 */
public class ZipConvert
{
    public static boolean convertIfMissingCEN(File file) throws IOException
    {
        try
        {
            findVersion(file);
        }
        catch (IOException e)
        {
            if (e.getMessage().equals(CEN_MISSING_MESSAGE))
            {
                File tmpfile = new File(file.getParent(), file.getName() + TMP_EXT);
                rewriteZip(file, tmpfile);
                deleteAndReplaceWith(file, tmpfile);
                return true;
            }

        }
        return false;
    }

    private  static int findVersion(File zfile) throws IOException
    {
        // The length is kept as a long so files of 2 GB and over are measured correctly.
        long size = zfile.length();
        long pos = size - 1;
        RandomAccessFile raf = new RandomAccessFile(zfile, "r");

        try
        {
            int readSize = 1024;

            byte[] buf = new byte[readSize * 2];

            // Scans backwards at most 65535 bytes from the end, up to 1024 bytes per pass; with
            // 64600 bytes already behind pos, count becomes 935.
            while (pos != 0 && (size - pos) < 65535)
            {
                int count = 65535 - (int) (size - pos);

                if (count > readSize)
                {
                    count = readSize;
                }

                // Moves the previous chunk to sit just after the new one, so a signature or
                // comment-length field straddling the boundary is still read whole.
                System.arraycopy(buf, 0, buf, count, readSize);

                pos -= count;

                if (pos < 0)
                {
                    pos = 0;
                }

                raf.seek(pos);
                raf.read(buf, 0, count);

                for (int i = 0; i < count; i++)
                {
                    if (buf[i] == (ENDSIG & 0xff) && get32(buf, i) == ENDSIG)
                    {

                        long ENDpos = pos + i;

                        int commentLength = get16(buf, i + END_HDR_SIZE - 2);

                        // Accepts the record only if it ends exactly at end of file once its
                        // comment is counted, which rejects matching bytes found inside entry
                        // data.
                        if (ENDpos + END_HDR_SIZE + commentLength == size)
                        {
                            // The central directory size sits 12 bytes into the end record, and
                            // the directory is taken to end right where the end record starts.
                            long CENsize = get32(buf, i + 12);

                            if (CENsize < 0 || CENsize > ENDpos)
                            {
                                throw new IOException("File corrupt: invalid central directory size");
                            }

                            long CENpos = ENDpos - CENsize;

                            raf.seek(CENpos);
                            raf.read(buf, 0, CEN_HDR_SIZE);

                            if (get32(buf, 0) == CENSIG)
                            {
                                return get8(buf, 4);
                            }
                        }
                    }

                }
            }

            throw new IOException(CEN_MISSING_MESSAGE);
        }
        finally
        {
            raf.close();
        }
    }

    private static final int get8(byte[] b, int off)
    {
        return b[off] & 0xff;
    }

    private static final int get16(byte[] b, int off)
    {
        return get8(b, off) | (get8(b, off + 1) << 8);
    }

    private static final long get32(byte[] b, int off)
    {
        // Bytes are little-endian and the high half is widened to long, so bytes 01 02 03 04 give
        // 0x04030201 and a set top bit stays positive.
        return get16(b, off) | ((long) get16(b, off + 2) << 16);
    }

    private static void rewriteZip(File infile, File outfile) throws IOException
    {
        ZipInputStream zis = null;
        ZipOutputStream zos = null;

        try
        {
            zis = new ZipInputStream(new FileInputStream(infile));
            zos = new ZipOutputStream(new FileOutputStream(outfile));

            ZipEntry entry = zis.getNextEntry();
            // ZipInputStream walks local entry headers in order without needing the central
            // directory; closing zos writes a new one.
            while (entry != null)
            {
                // keep only the entry's name and time
                ZipEntry newEntry = new ZipEntry(entry.getName());
                newEntry.setTime(entry.getTime());

                zos.putNextEntry(newEntry);
                IOUtils.copy(zis, zos);

                entry = zis.getNextEntry();
            }

        }
        finally
        {
            if (zis != null)
            {
                zis.close();
            }

            if (zos != null)
            {
                zos.close();
            }
        }

    }

    private static void deleteAndReplaceWith(File oldfile, File newfile) throws IOException
    {
        // Captured before the delete, since these attributes go with the old file and are
        // reapplied to the renamed one.
        boolean isReadOnly = !oldfile.canWrite();
        long lastModifiedTime = oldfile.lastModified();

        if (!oldfile.delete())
        {
            throw new IOException("Cannot delete old file");
        }

        if (!newfile.renameTo(oldfile))
        {
            throw new IOException("Cannot rename new file");
        }

        oldfile.setLastModified(lastModifiedTime);
        if (isReadOnly)
        {
            oldfile.setReadOnly();
        }
    }

    private static final String TMP_EXT = ".CVRT_TMP";
    private static final String CEN_MISSING_MESSAGE = "File corrupt: cannot find central directory";

    private static long CENSIG = 0x2014b50;
    private static long ENDSIG = 0x6054b50;

    private static int CEN_HDR_SIZE = 46;
    private static int END_HDR_SIZE = 22;
}
