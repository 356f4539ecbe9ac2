package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.utf8old.UTF8Old;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Reads the whole archive into memory when constructed, then checks each entry against the SHA
 * digests stored in the signatures entry. Results come through isValid and the interaction
 * callbacks.
 */
public class SignedZipStreamDataInputter implements DataInputter
{
    private ZipInputStream zipInputStream;
    protected HashMap<String, byte[]> entries;
    private Properties properties;
    private MessageDigest digest;
    protected SignedZipStreamInputterInteraction interaction;

    private static final int BYTE_ARRAY_SIZE = 100000;
    private static final int READ_CHUNK = 5000;
    protected boolean signatureValid;
    protected boolean signatureFound;

    /**
     * @see #cacheEntrys()
     *
     * @param zipInputStream A stream to original file
     */
    public SignedZipStreamDataInputter(ZipInputStream zipInputStream, SignedZipStreamInputterInteraction interaction) throws NoSuchAlgorithmException, IOException
    {
        this.zipInputStream = zipInputStream;
        this.interaction = interaction;

        entries = new HashMap<String, byte[]>();
        properties = new Properties();
        digest = MessageDigest.getInstance("SHA");

        // Both flags start true. Only a load failure clears signatureFound, and only a failed
        // check clears signatureValid.
        signatureValid = true;
        signatureFound = true;

        // Caching must come first, because the signatures and info are read from the cached
        // entries, not from the stream.
        cacheEntrys();
        // Any failure while loading lands in the catch below and marks the archive as unsigned
        // rather than invalid. A missing info or signatures entry or an unreadable size are
        // examples.
        try
        {
            loadSignatures();
        }
        catch (Exception e)
        {
            signatureFound = false;
            // no signatures found due to original zip missing signatures or signatures were removed from file
            interaction.noSignaturesFound();
        }
        // With nothing loaded, properties is empty and signatureFound is false, so validate
        // reports nothing and signatureValid stays true.
        validate();
    }

    /**
     * A stream at the original zip file saves to the <code>HashMap</code> entries.
     * {@link com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter#readEntry()}
     * @throws IOException
     */
    private void cacheEntrys() throws IOException
    {
        ZipEntry entry;
        // If the stream reports nothing available, no entries are cached and the stream is left
        // open.
        if (zipInputStream.available() <= 0)
            return;
        while ((entry = zipInputStream.getNextEntry()) != null)
        {
           readEntry(entry);
        }
        // The stream is consumed and closed here, so every later read uses the cached bytes.
        IOUtils.closeQuietly(zipInputStream);
    }

    /**
     * Reads the bytes of the given zip entry and saves them to the HashMap entries. <br/>
     * entry string name -> bytes array
     *
     * @param entry            original zip file entry
     */
    private void readEntry(ZipEntry entry) throws IOException
    {
        String name = entry.getName();
        // our bytes array to all original file, it may have to be reallocated if needed
        byte[] destination = readEntry();
        entries.put(name, destination);

    }

    /**
     * This Method will read ZIP entry bytes.<br/>
     * However it has no knowledge of the size so it must use a re-allocation process to
     * increase the buffer so it can read in unknown entry sizes. <br/>
     *
     * @return the bytes of the entry
     * @throws IOException if an IO problem
     */
    private byte[] readEntry() throws IOException
    {
        // ZipInputStream.available() drops to 0 once the current entry's end is reached, so the
        // loop reads exactly one entry.
        byte[] tempBytes = new byte[BYTE_ARRAY_SIZE];
        int totalRead = 0;
        // loop will perform re-allocation if file size is bigger
        while (zipInputStream.available() > 0)
        {
            // The buffer grows before less than READ_CHUNK bytes of room remain, so the read below
            // never overruns. For example, at 95,001 bytes read the 100,000 byte buffer becomes
            // 200,000.
            if (totalRead > tempBytes.length - READ_CHUNK)
            {
                tempBytes = reallocate(tempBytes);
            }
            //  read bytes and advance buffer - it will need to be reallocated if it's big enough
            int read = zipInputStream.read(tempBytes, totalRead, READ_CHUNK);
            if (read != -1)
                totalRead += read;
        }
        // Only the first totalRead bytes are kept. An empty entry yields a zero-length array.
        byte[] destination = new byte[totalRead];
        ByteBuffer byteBuffer = ByteBuffer.wrap(tempBytes);
        byteBuffer.get(destination);

        return destination;
    }

    /**
     * Increase the buffer size. <br/>
     * This method will increase size by BYTE_ARRAY_SIZE and it will make a copy of the data contact for same count bytes.<br/>
     *
     * @param oldTempBytes the old smaller data so it can accept a bigger file
     * @return a reallocated array big enough to read more items in
     */
    private byte[] reallocate(byte[] oldTempBytes)
    {
        // Each growth adds BYTE_ARRAY_SIZE and copies the whole old array to the front.
        byte[] newTempByte = new byte[oldTempBytes.length + BYTE_ARRAY_SIZE];
        ByteBuffer byteBuffer = ByteBuffer.wrap(oldTempBytes);
        // make a copy of the data contact for same count bytes
        byteBuffer.get(newTempByte, 0, oldTempBytes.length);
        return newTempByte;
    }

    /**
     * Queries for the name of a file returns stream to the HashMap entries.
     *
     * @param entryName Name of a file and return stream to the HashMap entries
     * @return an <code>InputStream</code> for the given entry, or null if there is no such entry
     */
    public EntryInputStreamInfo getInputStream(String entryName)
    {
        // Unknown names give null. The stream reads the cached array directly.
        byte[] buffer = entries.get(entryName);   //get name of the stream
        if (buffer == null)
            return null;
        return new EntryInputStreamInfo(new ByteArrayInputStream(buffer), buffer.length);
    }

    /**
     * Queries for the name of a file and returns an array of bytes that corresponds to the name of entry.
     *
     * @param entryName Name of a file
     * @return an <code>byte array</code> for the given entry
     */
    public byte[] getBytes(String entryName)
    {
        // Returns the cached array itself, or null for an unknown name. Changes to the array alter
        // what later reads see.
        return entries.get(entryName);
    }

    /**
     * Lists the cached entries minus the three signature bookkeeping names, which must stay the
     * same as the exclusions at the end of validate. The order follows the HashMap, not the
     * archive.
     */
    public List<String> getEntryNames()
    {
        List<String> keys = new ArrayList<String>(entries.keySet());
        List<String> names = new ArrayList<String>();

        // retrieve all the keys (names) except signatures info file and store in the Arraylist
        for (String key : keys)
            if (!key.equals("resources/sign/size-values")
                    && !key.equals(SignedZipStreamDataOutputter.INFO_ENTRY)
                    && !key.equals(SignedZipStreamDataOutputter.SIGNATURES))
                names.add(key);

        return names;
  }

    /**
     * Load all signature files
     *
     * @throws IOException   If an IO problem
     * @throws JDOMException if xml parsing issues occur
     */
    private void loadSignatures() throws IOException, JDOMException
    {
        // Reads info from our entries hashmap that was loaded in cacheEntrys
        byte[] info = entries.get(SignedZipStreamDataOutputter.INFO_ENTRY);
        // The decompressor needs the uncompressed size recorded in the info entry.
        int signatureSize = getSignatureSize(info);

        // reads compressed signatures stored in our entries hashmap
        byte[] compressedSignatures = entries.get(SignedZipStreamDataOutputter.SIGNATURES);
        // retrieves signatures
        byte[] signatures = CompressedArchiveDataInputter.decompressByteArray(compressedSignatures, signatureSize);
        // load file signature stream into properties hash map
        properties.load(new ByteArrayInputStream(signatures));
    }

    /**
     * Will validate if a file has been tampered with.
     * It uses the signatures and validates against each entry in the hashmap property.
     * If the properties hash map name is not one of the wrote property files
     * DataOutputterEx.Properties.values() we include the file
     * from the properties hash map so it can be compared with the hash for that file
     * produced by application logic used to digest the file.
     */
    private void validate()
    {
        // The properties map can be indexed using all the keys within the map.
        // The method below returns an Enumeration of the keys contained in this map.
        Enumeration entryNames = properties.keys();

        // loop until there are no more elements have
        while (entryNames.hasMoreElements())
        {
            // get the name identify each element
            String entryName = (String) entryNames.nextElement();
            // A signed name with no cached entry makes digest throw. Any exception here is
            // reported as a mismatch for that name.
            try
            {
                // If name does not match one of the wrote property files
                // DataOutputterEx.Properties.values()
                // then it is included in the hash check and it will be compared before used.
                if (entryNotStoredProperty(entryName))
                {
                    // retrieves the value to this property, if it exists
                    String storedHash = properties.getProperty(entryName);
                     // retrieves the bytes of this entry from our entries hash map
                    byte[] entry = entries.get(entryName);
                    //  Returns the hash result
                    byte[] newHash = digest.digest(entry);
                    // The digest is compared as text. It is decoded with UTF8Old, as the outputter
                    // did when storing it, and then both strings are encoded with the platform
                    // default charset.
                    String stringHash = new String(newHash, new UTF8Old());
                    // Compares two digests for equality.
                    boolean valid  = MessageDigest.isEqual(stringHash.getBytes(), storedHash.getBytes());

                    // A failed comparison goes to tryOldDecoder, which makes the final call and
                    // does the reporting.
                    if (!valid )
                    {
                        tryOldDecoder(storedHash, newHash, entryName);
                   }
                }
            }
            catch (Exception e)
            {
                signatureValid = false;
                interaction.signatureMismatch(entryName);
            }
        }

        // entries that have no signature line are not covered by the loop above
        if (signatureFound)
            for (String name : entries.keySet())
                if (!properties.containsKey(name)
                        && !name.equals("resources/sign/size-values")
                        && !name.equals(SignedZipStreamDataOutputter.INFO_ENTRY)
                        && !name.equals(SignedZipStreamDataOutputter.SIGNATURES))
                {
                    // Only when signatures were loaded is an entry without a signature line
                    // counted as a failure.
                    signatureValid = false;
                    interaction.signatureMismatch(name);
                }
    }

    /**
     * Repeats the digest comparison. A mismatch or any exception clears signatureValid and reports
     * the entry.
     */
    private void tryOldDecoder(String storedHash, byte[] newHash, String entryName)
    {
        try
        {
            String stringHash = new String(newHash, new UTF8Old());
            // Compares two digests for equality.
            boolean valid = MessageDigest.isEqual(stringHash.getBytes(), storedHash.getBytes());
            if (!valid)
            {
                signatureValid = false;
                interaction.signatureMismatch(entryName);
            }
        }
        catch (Exception e)
        {
            signatureValid = false;
            interaction.signatureMismatch(entryName);
        }
    }

    /**
     * If file name does match one of the wrote property files
     * {@link com.callazo.green.builderutils.foundation.serialize.DataOutputterEx.Properties#values()}
     *
     * @param storedHash properties mesh name
     * @return true if it does not match any of the above properties
     */
    private boolean entryNotStoredProperty(String storedHash)
    {
        // retrieve property files
        DataOutputterEx.Properties[] properties = DataOutputterEx.Properties.values();
        // check to see if the passed property exists in any of the property files
        for (DataOutputterEx.Properties property : properties)
            if (storedHash.equals(property.toString()))
                return false;

        // This is reached only when no DataOutputterEx.Properties constant's toString equals the
        // argument, which is an entry name. Such names are hash-checked.
        return true;
    }

    /**
     * Queries for the name of a file and retrieves its size of the signatures file.
     *
     * @param signatures
     * @return an exact byte count of the signatures files
     * @throws JDOMException if a xml problem
     * @throws IOException   if a problem reading from zip input stream
     */
    private int getSignatureSize(byte[] signatures) throws JDOMException, IOException
    {
        // reads info from our entries hashmap and stores signatures info in ByteArrayInputStream
        InputStream inputStream = new ByteArrayInputStream(signatures);
        // load XML component of the signatures
        Document document = loadXML(inputStream);
        // retrieve the root element from the Document info
        Element size = document.getRootElement().getChild(SignedZipStreamDataOutputter.SOURCE_SIZE);
        // A missing source-size element throws NullPointerException and a non-numeric value throws
        // NumberFormatException. Both reach the constructor's catch as no signatures found.
        String sizeAsString = size.getAttributeValue("value");
        return Integer.parseInt(sizeAsString);
    }

    /**
     * Loads XML component of the signatures
     *
     * @param input ByteArrayInputStream being build above from signatures info
     * @return an XML file
     *
     * @throws JDOMException if a xml problem
     * @throws IOException   if a problem reading from zip input stream
     */
    private Document loadXML(InputStream input) throws JDOMException, IOException
    {
        SAXBuilder saxBuilder = new SAXBuilder();
        // the info entry comes from the archive, so DOCTYPEs (and with them external entities) are refused
        saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Build the ByteArrayInputStream
        return saxBuilder.build(input);
    }

    /**
     * Indicates whether or not this file will pass signature validation.
     *
     * @return true if signature is valid
     */
    public boolean isValid()
    {
         // This reflects only this reader's checks. The interaction keeps its own validity.
         return signatureValid;
    }

    public void close()
    {
        // After a full cache the stream is already closed. closeQuietly ignores any error from
        // closing it again.
        IOUtils.closeQuietly(zipInputStream);
    }

    public boolean isEncrypted(String entryName)
    {
        return false;
    }

    public boolean hasEncryptedEntries()
    {
        return false;
    }
}
