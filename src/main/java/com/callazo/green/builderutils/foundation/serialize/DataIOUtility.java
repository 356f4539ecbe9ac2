package com.callazo.green.builderutils.foundation.serialize;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Copying between DataInputters, DataOutputters and files.
 */
public class DataIOUtility
{
    private DataIOUtility()
    {
    }

    /**
     * Writes every entry of the inputter to the outputter. Protected entries go through cipherEntry
     * when the outputter can protect them. The outputter is not closed.
     */
    public static void writeOut(DataInputter dataInputter, DataOutputter dataOutputter) throws Exception
    {
        for (String entryName : dataInputter.getEntryNames())
        {
            byte[] bytes = getBytes(dataInputter, entryName);
            // Entries that are listed but hand out no stream are skipped rather than written
            // empty, for example protected entries of SecureSignedZipStreamDataInputter.
            if (bytes == null)
            {
                continue;
            }
            // If the outputter cannot protect entries, a protected entry is written as a plain
            // one.
            if (dataInputter.isEncrypted(entryName) && dataOutputter instanceof DataOutputterEx)
            {
                ((DataOutputterEx) dataOutputter).cipherEntry(entryName, bytes);
            }
            else
            {
                dataOutputter.writeEntry(entryName, bytes);
            }
        }
    }

    /**
     * @return the bytes of the entry, or null if there is no such entry
     */
    public static byte[] getBytes(DataInputter dataInputter, String entryName) throws IOException
    {
        EntryInputStreamInfo info = dataInputter.getInputStream(entryName);
        if (info == null)
        {
            return null;
        }
        InputStream inputStream = info.inputStream;
        try
        {
            return IOUtils.toByteArray(inputStream);
        }
        finally
        {
            // The stream is closed whether or not the read succeeds.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Writes the file's bytes as the named entry.
     * @return false if the file could not be read or written
     */
    public static boolean writeFileEntry(DataOutputter dataOutputter, File file, String entryName)
    {
        try
        {
            dataOutputter.writeEntry(entryName, FileUtils.readFileToByteArray(file));
            return true;
        }
        catch (Exception e)
        {
            // A failure is reported only by the printed trace and the false result. Nothing is
            // thrown.
            e.printStackTrace();
            return false;
        }
    }
}
