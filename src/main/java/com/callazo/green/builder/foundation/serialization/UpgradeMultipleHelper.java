/*
 * Walks a list of view files and opens each one as a signed zip, passing itself as the inputter's
 * callback so that noSignaturesFound can clear signatureFound for the current file. Files with
 * missing or invalid signatures, and any that throw, add one localized error each to the
 * interaction. All errors are reported together once the whole list is done. The rewrite path
 * copies every entry except the two signature entries into a secure signed zip written to the same
 * path.
 */
package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.BasicSignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class UpgradeMultipleHelper extends BasicSignedZipStreamInputterInteraction
{
    /**
     * Reset to true before each file and cleared by noSignaturesFound, so one file's result never
     * carries over to the next.
     */
    private boolean signatureFound;

    public void upgrade(List<File> filesToUgprade, UpgradeMultipleInteraction interaction, LanguageInfo languageInfo)
    {
        for (File file : filesToUgprade)
        {
            signatureFound = true;

            try (FileInputStream fileInputStream = new FileInputStream(file);
                 ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
                 SignedZipStreamDataInputter dataInputter = new SignedZipStreamDataInputter(zipInputStream, this))
            {
                // Files with no or mismatched signatures are reported as errors; others pass only when
                // the signature is EAP, so as written every signed file is left untouched.
                if (!signatureFound || !dataInputter.isValid())
                {
                    String error = languageInfo.getText("File_0_could_not_be_upgraded", new Object[]{file.getName()});
                    interaction.addError(error);
                }
                else if (signatureIsEap(dataInputter))
                {
                    upgrade(file, interaction, languageInfo, dataInputter);
                }
            }
            catch (Exception e)
            {
                // Any exception while opening or checking a file adds the same localized error,
                // and the loop moves on to the next file.
                String error = languageInfo.getText("File_0_could_not_be_upgraded", new Object[]{file.getName()});
                interaction.addError(error);
            }
        }

        // Called once per batch, including when no errors were added.
        interaction.reportErrors();
    }

    private boolean signatureIsEap(SignedZipStreamDataInputter dataInputter)
    {
        // EAP signatures are not recognized yet.
        return false;
    }

    private void upgrade(File file, UpgradeMultipleInteraction interaction, LanguageInfo languageInfo, SignedZipStreamDataInputter dataInputter)
    {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
             SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream))
        {
            // The signature list and signature info entries are left out of the copy; every other
            // entry is copied byte for byte under its original name.
            List<String> entryNames = dataInputter.getEntryNames();
            entryNames.remove("resources/sign/signatures");
            entryNames.remove("resources/sign/info.xml");

            for (String entryName : entryNames)
            {
                EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);

                try (InputStream stream = entryInputStreamInfo.inputStream)
                {
                    byte[] bytes = readInputStreamIntoByteArray(stream, entryInputStreamInfo.size);
                    dataOutputter.writeEntry(entryName, bytes);
                }
            }
        }
        catch (Exception e)
        {
            String error = languageInfo.getText("File_0_could_not_be_upgraded", new Object[]{file.getName()});
            interaction.addError(error);
        }
    }

    /**
     * Returns an array of exactly size bytes. If the stream ends early, the remaining bytes stay
     * zero.
     */
    private byte[] readInputStreamIntoByteArray(InputStream stream, int size) throws Exception
    {
        byte[] bytes = new byte[size];
        // A single read may return fewer bytes than requested, so keep reading until full or end of stream.
        int offset = 0;
        while (offset < size)
        {
            int count = stream.read(bytes, offset, size - offset);
            if (count < 0)
            {
                break;
            }
            offset += count;
        }

        return bytes;
    }

    /**
     * Called by the inputter when the zip has no signatures, which makes upgrade report the file
     * as an error.
     */
    @Override
    public void noSignaturesFound()
    {
        signatureFound = false;
    }

    @Override
    public void signatureMismatch(String entryName)
    {
        // Mismatches are checked in upgrade through the inputter's isValid.
    }

    public interface UpgradeMultipleInteraction
    {
        public void addError(String error);

        public void reportErrors();
    }
}
