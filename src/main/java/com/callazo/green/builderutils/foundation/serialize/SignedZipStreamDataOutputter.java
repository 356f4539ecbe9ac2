package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.utf8old.UTF8Old;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Writes entries deflated and records each one's SHA digest. close appends the compressed digest
 * list and an info entry holding its uncompressed size, which the inputter needs to read it.
 */
public class SignedZipStreamDataOutputter implements DataOutputter
{
    private ZipOutputStream zipOutputStream;
    private MessageDigest   digest;
    private Properties      properties = new Properties();

    public static final String SOURCE_SIZE = "source-size";
    public static final String INFO_ENTRY  = "resources/sign/info.xml";
    public static final String SIGNATURES  = "resources/sign/signatures";

    private byte[]   signature;

    public SignedZipStreamDataOutputter(ZipOutputStream zipOutputStream) throws NoSuchAlgorithmException
    {
        this.zipOutputStream = zipOutputStream;
        zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
        zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
        digest = MessageDigest.getInstance("SHA");

    }

    /**
     * An entry containing any number of bytes is written in the stream.
     * Read the buffered text.
     * And finally hash the stream.
     *
     * @param name The entry name to be stored into the archive
     * @param buffer The bytes to be stored in the archive
     * @throws Exception if an IO error occurs
     */
	public void writeEntry(String name, byte[] buffer) throws Exception
	{
       // The signature entries are reserved; they are only written by close()
		if (name.equals(INFO_ENTRY) || name.equals(SIGNATURES))
        {
			return;
		}
        else
            writeEntryInternal(name, buffer);
	}

	protected void writeEntryInternal(final String name, final byte[] buffer) throws IOException
	{
        // Names must be unique. A repeat throws before anything is written for it.
        if (properties.getProperty(name) != null)
        {
	        throw new IOException("Duplicate entry: " + name);
	    }
		// signature keeps only the latest digest, so after close it holds the info entry's digest.
		signature = digest.digest(buffer);
        // The digest is stored as text via UTF8Old, and the reader repeats this conversion before
        // comparing.
        properties.setProperty(name, new String(signature, new UTF8Old()));

        ZipEntry zipEntry = new ZipEntry(name);
        writeZipEntry(zipEntry, buffer);
    }

	private void writeZipEntry(ZipEntry zipEntry, byte[] byteArray) throws IOException
	{
		int byteArraySize = byteArray.length;
		CRC32 crc = new CRC32();
		crc.update(byteArray, 0, byteArraySize);

        zipEntry.setSize(byteArraySize);
		zipEntry.setCrc(crc.getValue());

        zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.write(byteArray, 0, byteArraySize);
		zipOutputStream.closeEntry();
    }
    /**
     * Properties signature stream gets a count of bytes of our properties
     * that our signature need be compressed.
     * @see com.callazo.green.builderutils.foundation.serialize.DataOutputter#close()
     */
	public void close() throws IOException
	{
		try
        {
            // Properties signature stream gets a count of bytes of our properties
            // that our signature need be compressed.
            byte[] uncompressedBytes = writeSignaturesToByteArray();
            // The size is measured before compression because the reader needs this count to
            // decompress.
            int uncompressedSize = uncompressedBytes.length;

            // AFTER we stored the signatures  we compress the signatures so they are the smallest possible
            byte[] compressedBytes = SignedCompressedArchiveDataOutputter.compressByteArray(uncompressedBytes);
            // The signature file is always the same name
            String entryName = SignedZipStreamDataOutputter.SIGNATURES;
            //Zip Output Stream executes the zip name and the hashed of the file
            writeEntryInternal(entryName, compressedBytes);

            // the reader needs to know the uncompressed size of the signatures
            writeOutSourceSizeInfo(uncompressedSize);
        }
		catch (Exception e)
        {
            // Only the message survives the wrap. The stream is closed whether or not writing
            // succeeded.
            throw new IOException(e.getMessage());
        }
        finally
		{
            zipOutputStream.close();
        }
    }
    // Returns the stored signature properties as bytes
    private byte[] writeSignaturesToByteArray() throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		properties.store(byteArrayOutputStream, null);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Element and attribute names must match what SignedZipStreamDataInputter.getSignatureSize
     * reads.
     */
    private void writeOutSourceSizeInfo(int size) throws Exception
    {
        //The XML entry stores the number of bytes in the source
        // example =
        // <?xml version="1.0" encoding="UTF-8"?>
        // <info>
        // <source-size value="93027"/>
        // </info>

        // define the root of the XML document tree
        Element root = new Element("info");
        // initialize document with root element
        Document document = new Document(root);

        // build the XML element composite = info/source-size
        Element sizeElement = new Element(SOURCE_SIZE);
        // add attribute and value to the XML composite
        sizeElement.setAttribute("value", Integer.toString(size));
        // add composite to the root XML element
        root.addContent(sizeElement);

        // store signature file with source file size
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // our signature file
        saveDocumentToByteArrayStream(document, byteArrayOutputStream);
        //write successfully ByteArrayOutputStream to the Zip Entry with the INFO_ENTRY name
        writeEntryInternal(INFO_ENTRY, byteArrayOutputStream.toByteArray());
    }

    protected void saveDocumentToByteArrayStream(Document document, ByteArrayOutputStream byteArrayOutputStream) throws IOException
    {
        XMLOutputter xmlOutputter = new XMLOutputter();
        xmlOutputter.output(document, byteArrayOutputStream);
    }

    public byte[] getSignature()
    {
        return signature;
    }
}
