/*
 * Opens a logic file as a ZIP archive and reads two facts without loading its program: an optional
 * hexadecimal download signature from its own entry, and the creation and modified dates stored as
 * attributes of the version-info directory inside info.xml. readFileInfo reads the signature
 * first, then getVersionInfo finds and parses info.xml, then parseDate converts each date
 * attribute with one formatter made per call. The results go into an immutable EquipmentFileInfo.
 * I/O, XML and number failures all surface as CJException naming the file.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.common.CJException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the general facts of a logic (equipment) file without opening the program: the download
 * signature (entry "download.signature", hexadecimal text) and the dates of the "version-info"
 * directory of the "info.xml" entry.
 */
public class LogicBuilderFileInfo
{
    public static final String DOWNLOAD_SIGNATURE_ENTRY = "download.signature";
    public static final String INFO_ENTRY = "info.xml";
    /**
     * Four-digit year, dotted month and day, 24-hour time, then milliseconds after a space; an
     * attribute in any other shape makes parseDate throw.
     */
    private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss S";

    /**
     * The facts read from one file.
     */
    public static class EquipmentFileInfo
    {
        /**
         * Null when the archive has no signature entry; either date is null when its attribute is
         * missing.
         */
        private final Integer downloadSignature;
        private final Date fileCreationDate;
        private final Date fileModifiedDate;

        public EquipmentFileInfo(Integer downloadSignature, Date fileCreationDate, Date fileModifiedDate)
        {
            this.downloadSignature = downloadSignature;
            this.fileCreationDate = fileCreationDate;
            this.fileModifiedDate = fileModifiedDate;
        }

        /**
         * @return the stored download signature, null if the file has none
         */
        public Integer getDownloadSignature()
        {
            return downloadSignature;
        }

        public Date getFileCreationDate()
        {
            return fileCreationDate;
        }

        public Date getFileModifiedDate()
        {
            return fileModifiedDate;
        }
    }

    private LogicBuilderFileInfo()
    {
    }

    /**
     * @throws CJException if the file is not a readable logic file or its info lacks the version
     * information
     */
    public static EquipmentFileInfo readFileInfo(File file) throws CJException
    {
        // The archive is closed whether reading succeeds or throws, including when getVersionInfo
        // or parseDate throws CJException.
        try (ZipFile zipFile = new ZipFile(file))
        {
            Integer signature = null;
            ZipEntry signatureEntry = zipFile.getEntry(DOWNLOAD_SIGNATURE_ENTRY);
            if (signatureEntry != null)
            {
                try (InputStream in = zipFile.getInputStream(signatureEntry))
                {
                    // The whole entry is read as single-byte text, trimmed and parsed in base 16,
                    // e.g. "1A2B" gives 6699; a value past 7FFFFFFF or a non-hex character throws
                    // NumberFormatException, which the catch below wraps.
                    signature = Integer.valueOf(new String(in.readAllBytes(), "ISO-8859-1").trim(), 16);
                }
            }
            Element versionInfo = getVersionInfo(zipFile, file);
            // SimpleDateFormat is not thread-safe, so each call makes its own, and both dates use
            // it in turn.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            return new EquipmentFileInfo(signature, parseDate(format, versionInfo, "file-creation-date"), parseDate(format, versionInfo, "file-modified-date"));
        }
        catch (IOException | NumberFormatException e)
        {
            throw new CJException("Cannot read logic file '" + file + "'", e);
        }
    }

    private static Element getVersionInfo(ZipFile zipFile, File file) throws IOException, CJException
    {
        ZipEntry infoEntry = zipFile.getEntry(INFO_ENTRY);
        if (infoEntry == null)
        {
            // With no top-level info.xml, the first entry in archive order whose name ends in
            // "/info.xml" is used and the loop stops there; a name like "xinfo.xml" does not match
            // because the slash is required.
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements() && infoEntry == null; )
            {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith("/" + INFO_ENTRY))
                {
                    infoEntry = entry;
                }
            }
        }
        if (infoEntry == null)
        {
            throw new CJException("Logic file '" + file + "' has no " + INFO_ENTRY);
        }
        try (InputStream in = zipFile.getInputStream(infoEntry))
        {
            SAXBuilder builder = new SAXBuilder();
            // External entities are switched off so the parser never fetches content named outside
            // the entry.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = builder.build(in);
            // A missing version-info directory is an error here, while a missing date attribute
            // inside it only gives a null date.
            Element versionInfo = JDomUtility.getChild(document.getRootElement(), "DIR", "reference-name", "version-info");
            if (versionInfo == null)
            {
                throw new CJException("Logic file '" + file + "' has no version information");
            }
            return versionInfo;
        }
        catch (org.jdom.JDOMException e)
        {
            throw new CJException("Cannot read " + INFO_ENTRY + " of '" + file + "'", e);
        }
    }

    private static Date parseDate(SimpleDateFormat format, Element versionInfo, String attribute) throws CJException
    {
        String text = versionInfo.getAttributeValue(attribute);
        if (text == null)
        {
            // An absent attribute means the date is unknown, not that the file is bad.
            return null;
        }
        try
        {
            return format.parse(text);
        }
        catch (ParseException e)
        {
            // The rejected text goes into the message so the offending value can be seen.
            throw new CJException("Bad " + attribute + " '" + text + "'", e);
        }
    }
}
