package com.callazo.green.builderutils.foundation.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * The signed zip inputter of the current file formats, which also knows the entries stored in
 * protected (enciphered) form: their names are listed, space separated, under the property
 * DataOutputterEx.Properties.EncryptedEntries of the archive's signatures. No protection key or
 * cipher is part of this build, so protected entries are reported by isEncrypted and
 * hasEncryptedEntries but their content is not handed out (getInputStream and getBytes give null).
 */
public class SecureSignedZipStreamDataInputter extends SignedZipStreamDataInputter
{
    /**
     * Fixed at construction and never changed afterwards.
     */
    private final Set<String> encryptedEntries;

    public SecureSignedZipStreamDataInputter(ZipInputStream zipInputStream, SignedZipStreamInputterInteraction interaction)
            throws NoSuchAlgorithmException, IOException
    {
        super(zipInputStream, interaction);
        // The entries and signatureFound are filled in by the superclass constructor, which has
        // already run at this point.
        encryptedEntries = readEncryptedEntryNames();
    }

    private Set<String> readEncryptedEntryNames()
    {
        byte[] info = entries.get(SignedZipStreamDataOutputter.INFO_ENTRY);
        byte[] compressedSignatures = entries.get(SignedZipStreamDataOutputter.SIGNATURES);
        // Without signatures no entry counts as protected, so every entry is handed out as plain
        // data.
        if (!signatureFound || info == null || compressedSignatures == null)
        {
            return Collections.emptySet();
        }
        try
        {
            SAXBuilder saxBuilder = new SAXBuilder();
            // Refusing a DOCTYPE means the info entry cannot pull in external entities or declare
            // entities that expand.
            saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = saxBuilder.build(new ByteArrayInputStream(info));
            Element size = document.getRootElement().getChild(SignedZipStreamDataOutputter.SOURCE_SIZE);
            // The decompressed size of the signatures is needed to inflate them. A missing element
            // or attribute throws and ends in the catch below.
            int signatureSize = Integer.parseInt(size.getAttributeValue("value"));
            Properties signatures = new Properties();
            signatures.load(new ByteArrayInputStream(
                    AbstractCompressedArchiveDataInputter.decompressByteArray(compressedSignatures, signatureSize)));
            String names = signatures.getProperty(DataOutputterEx.Properties.EncryptedEntries.toString());
            if (names == null || names.trim().length() == 0)
            {
                return Collections.emptySet();
            }
            Set<String> result = new HashSet<String>();
            // Names are split on runs of whitespace, so a name containing a space cannot be
            // listed. Example: " a.xml  b.xml " gives {a.xml, b.xml}.
            Collections.addAll(result, names.trim().split("\\s+"));
            return result;
        }
        catch (Exception e)
        {
            // the signature entries were unreadable; the base class has reported it already
            return Collections.emptySet();
        }
    }

    @Override
    public EntryInputStreamInfo getInputStream(String entryName)
    {
        // Protected entries are withheld, so DataIOUtility.writeOut skips them.
        return isEncrypted(entryName) ? null : super.getInputStream(entryName);
    }

    @Override
    public byte[] getBytes(String entryName)
    {
        return isEncrypted(entryName) ? null : super.getBytes(entryName);
    }

    @Override
    public boolean isEncrypted(String entryName)
    {
        return encryptedEntries.contains(entryName);
    }

    @Override
    public boolean hasEncryptedEntries()
    {
        return !encryptedEntries.isEmpty();
    }

    /**
     * @return the names of the protected entries
     */
    public List<String> getEncryptedEntryNames()
    {
        // A copy in the set's unspecified order; changing it does not affect the inputter.
        return new ArrayList<String>(encryptedEntries);
    }
}
