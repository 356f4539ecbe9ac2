/*
 * Writes named entries into a ZipOutputStream. A byte array becomes an uncompressed STORED entry,
 * while an InputStream is copied using the stream's current method. Each write opens, fills and
 * closes one entry, so calls must not overlap, and close finishes the archive.
 */
package com.callazo.green.builderutils.foundation.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipStreamDataOutputter implements DataOutputter
{
    protected ZipOutputStream zipOutputStream;

    public ZipStreamDataOutputter(ZipOutputStream zipOutputStream)
    {
        this.zipOutputStream = zipOutputStream;
    }


	/**
     * An entry containing any number of bytes is written in the stream.
     * Read the buffered text.
     * @throws IOException
     */
     public void writeEntry(String name, byte[] buffer) throws IOException
	 {
         ZipEntry zipEntry = new ZipEntry(name);
         writeEntryInBytes(zipEntry, buffer);
         zipOutputStream.closeEntry();
	 }

    public void writeEntry(String name, InputStream istream, int size) throws IOException
    {
        ZipEntry zipEntry = new ZipEntry(name);
        writeEntryFromStream(zipEntry, istream);
        zipOutputStream.closeEntry();
    }

    private void writeEntryInBytes(ZipEntry zipEntry, byte[] byteArray) throws IOException
	{
		int byteArraySize = byteArray.length;
		CRC32 crc = new CRC32();
		crc.update(byteArray, 0, byteArraySize);

        // A STORED entry needs its size and CRC set before putNextEntry, which is why the CRC is
        // computed over the whole array first.
        zipEntry.setMethod(ZipEntry.STORED);
        zipEntry.setSize(byteArraySize);
		zipEntry.setCrc(crc.getValue());

        zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.write(byteArray, 0, byteArraySize);
		zipOutputStream.closeEntry();
    }

    protected void writeEntryFromStream(ZipEntry zipEntry, InputStream stream) throws IOException
    {
        zipOutputStream.putNextEntry(zipEntry);
        // Copies until the input is exhausted. The input stream is left open for the caller to
        // close.
        IOUtils.copy(stream, zipOutputStream);
        zipOutputStream.closeEntry();
    }

	public void close() throws IOException
    {
        if (zipOutputStream != null)
            zipOutputStream.close();
    }

}
