package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.builderutils.foundation.equipment.eikon.OldEikonEquipmentFileUtils;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.logicbuilder.foundation.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

public class DownloadSignatureService {

    public static final String DOWNLOAD_SIGNATURE_ENTRY = "download.signature";

    /**
     * Obtains the download signature for the specified file. The download signature is recorded in the zip file when
     * the zip contains the compiled xml file.  If the signature is not recorded in the zip file, it is calculated
     * from the compiled xml.  This method opens and closes the file.
     *
     * @param file                     the file containing the signature.
     * @return a Integer that represents the download signature, null if there is some problem or the signature
     *         could not be obtained.
     */
    public static Integer getDownloadSignature(File file) {
        return getDownloadSignatureInternal(file, false);
    }

    /**
     * Calculates the download signature for the specified file from the compiled xml in the zip file, ignoring any
     * signature recorded in the zip file.
     *
     * @param file                     the file containing the compiled xml.
     * @return a Integer that represents the download signature, null if there is some problem
     */
    public static Integer calculateSignature(File file) {
        return getDownloadSignatureInternal(file, true);
    }

    /**
     * Returns null on any failure, whether unreadable file, invalid signed zip, bad hex or a
     * missing entry, because every exception is caught and printed.
     */
    private static Integer getDownloadSignatureInternal(File file, boolean forceCalculate) {
        Integer signature = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zipIn = new ZipInputStream(bis);

            SignedZipStreamInputterInteraction interaction = new LogicBuilderInputterInteraction();
            SecureSignedZipStreamDataInputter zipIn2 = new SecureSignedZipStreamDataInputter(zipIn, interaction);
            // If the signed zip fails validation, nothing is read and null is returned.
            if (interaction.isValid()) {
                EntryInputStreamInfo entryInfo = null;
                if (!forceCalculate) {
                    entryInfo = zipIn2.getInputStream(DOWNLOAD_SIGNATURE_ENTRY);
                }
                if (entryInfo != null) {
                    // Reads the stored entry in one call into a buffer of the declared entry size.
                    byte[] byteArray = new byte[entryInfo.size];
                    entryInfo.inputStream.read(byteArray);
                    String signatureString = new String(byteArray);
                    // The stored signature is hexadecimal text, so for example "1A" gives 26.
                    signature = Integer.parseInt(signatureString, 16);
                } else {
                    // if there isn't a signature entry, then calculate the signature from the compiled program
                    String filename = Utility.getFileNameMinusExtension(file.getName());
                    // The compiled program is the entry named after the file with its extension
                    // replaced by ".xml".
                    EntryInputStreamInfo compiledXMLEntryInfo = zipIn2.getInputStream(filename + ".xml");
                    if (compiledXMLEntryInfo != null) {
                        signature = calculateSignature(compiledXMLEntryInfo);
                    }
                }
            }
            // Closing is skipped if an exception occurs earlier, since the closes are inside the
            // try.
            zipIn.close();
            bis.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    public static Integer calculateSignature(EntryInputStreamInfo compiledXMLEntry) {
        return OldEikonEquipmentFileUtils.calculateSignature(compiledXMLEntry.inputStream);
    }

    /**
     * Computes the signature from the XML text that JDOM renders, so it matches the file-based
     * value only if the rendering matches the stored XML.
     */
    public static Integer calculateDownloadSignature(Document compiledStructure) {
        XMLOutputter outputter = new XMLOutputter();
        String xml = outputter.outputString(compiledStructure);
        return OldEikonEquipmentFileUtils.calculateSignature(xml);
    }

}
