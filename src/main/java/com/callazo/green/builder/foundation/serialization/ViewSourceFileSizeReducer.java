/*
 * Makes a smaller copy of a signed view archive, leaving out the preview image and the entries
 * under resources/sign/. Both public entry points first open and verify the source through
 * readInSourceFile, then copy every other entry's contents through writeNecessaryThings. One path
 * writes a sibling .viewsource file and the other returns the zip bytes. Problems are reported
 * through ReducerInteraction callbacks and signalled to the caller by a null result.
 */
package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ViewSourceFileSizeReducer {
    /**
     * Callbacks the reducer uses to report rejections and errors and to ask before overwriting.
     */
    public interface ReducerInteraction {
        /*
            file name does not end in "view"
         */
        public void reportFileIsNotCorrectType(File sourceFile);

        /*
            tampered with/invalid signature
         */
        public void reportFileSignatureIsInvalid(File sourceFile);

        /**
         * Asked only by reduceFileSize when the .viewsource output already exists. Returning false
         * makes it return null without writing.
         */
        public boolean shouldOverwriteFile(File outputFile);

        /*
            got exception while reading or writing a file
         */
        public void reportUnknownError(Exception e);
    }

    /**
     * Writes the result beside the source, with the last extension replaced, so home.view becomes
     * home.viewsource. Returns that file, or null when the source is rejected, overwriting is
     * declined or writing fails.
     */
    public static File reduceFileSize(File sourceFile, ReducerInteraction interaction) {
        try {
            DataInputter zipFile = readInSourceFile(sourceFile, interaction);
            if(zipFile == null) {
                return null;
            }

            String fileName = removeFileExtension(sourceFile.getName());
            File outputFile = new File(sourceFile.getParentFile(), fileName + ".viewsource");

            if(outputFile.exists() && !interaction.shouldOverwriteFile(outputFile)) {
                return null;
            }

            if(!writeOutReducedFile(zipFile, outputFile, interaction)) return null;
            return outputFile;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        }
        return null;
    }

    /**
     * Same reduction as reduceFileSize but kept in memory, so no overwrite question arises.
     */
    public static byte[] reduceFileSizeToByteArray(File sourceFile, ReducerInteraction interaction) {
        try {
            DataInputter zipFile = readInSourceFile(sourceFile, interaction);
            if(zipFile == null) {
                return null;
            }

            return writeOutReducedFileToByteArray(zipFile, interaction);
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        }
        return null;
    }

    /**
     * A hidden file gives null without any report. A name not ending in "view" in any letter case
     * is reported as the wrong type, and a failed check is reported as an invalid signature. On
     * success the returned inputter still reads from the file stream opened here, which this
     * method does not close.
     */
    public static DataInputter readInSourceFile(File sourceFile, ReducerInteraction interaction) {
        if (sourceFile.isHidden()) {
            return null;
        } else {
            if (!sourceFile.getName().toLowerCase().endsWith("view")) {
                interaction.reportFileIsNotCorrectType(sourceFile);
                return null;
            }

            try {
                FileInputStream fileInputStream = new FileInputStream(sourceFile);
                ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
                ViewBuilderInputterInteraction inputterInteraction = new ViewBuilderInputterInteraction();
                DataInputter zipFile = new SecureSignedZipStreamDataInputter(zipInputStream, inputterInteraction);
                if (inputterInteraction.isValid()) {
                    return zipFile;
                } else {
                    interaction.reportFileSignatureIsInvalid(sourceFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                interaction.reportUnknownError(e);
            }
        }
        return null;
    }

    /**
     * Returns true once every kept entry is written and the outputter, zip stream and file stream
     * are closed in that order. Any exception is printed, reported and gives false.
     */
    private static boolean writeOutReducedFile(DataInputter sourceZipFile, File outputFile, ReducerInteraction interaction) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);

            writeNecessaryThings(sourceZipFile, dataOutputter);

            dataOutputter.close();
            zipOutputStream.close();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
        }
        return false;
    }

    /**
     * The outputter and zip stream must be closed before toByteArray so that the zip's closing
     * records are in the buffer. Closing a ByteArrayOutputStream has no effect, so reading it
     * afterwards still works.
     */
    private static byte[] writeOutReducedFileToByteArray(DataInputter sourceZipFile, ReducerInteraction interaction) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
            SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);

            writeNecessaryThings(sourceZipFile, dataOutputter);

            dataOutputter.close();
            zipOutputStream.close();
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            interaction.reportUnknownError(e);
            return null;
        }
    }

    /**
     * Goes through entries in the inputter's order and skips names that isEntryWrittenOut rejects.
     * Each kept entry is read into a buffer of its recorded size and handed to cipherEntry when
     * the source reports it encrypted, otherwise to writeEntry.
     */
    private static void writeNecessaryThings(DataInputter sourceZipFile, SecureSignedZipStreamDataOutputter dataOutputter) throws Exception {
        List<String> names = sourceZipFile.getEntryNames();

        for(String entryName : names) {
            EntryInputStreamInfo streamInfo = sourceZipFile.getInputStream(entryName);

            if(isEntryWrittenOut(entryName)) {
                InputStream inputStream = streamInfo.inputStream;
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                byte[] buffer = new byte[streamInfo.size];
                // Reads repeat until the entry size is filled or the stream ends.
                int offset = 0;
                while (offset < buffer.length) {
                    int count = bufferedInputStream.read(buffer, offset, buffer.length - offset);
                    if (count < 0) break;
                    offset += count;
                }

                if(sourceZipFile.isEncrypted(entryName)) {
                    dataOutputter.cipherEntry(entryName, buffer);
                } else {
                    dataOutputter.writeEntry(entryName, buffer);
                }

                bufferedInputStream.close();
                inputStream.close();
            }
        }
    }

    /**
     * Drops the preview image and the two entries under resources/sign/, and keeps every other
     * name.
     */
    private static boolean isEntryWrittenOut(String entryName) {
        if(entryName.equals(CJVSerializerNamespace.getPREVIEW_ENTRY())) return false;
        if(entryName.equals("resources/sign/info.xml")) return false;
        if(entryName.equals("resources/sign/signatures")) return false;
        return true;
    }

    /**
     * Cuts at the last dot, so "a.b.view" gives "a.b" and ".view" gives an empty string. A name
     * without a dot is returned unchanged.
     */
    public static String removeFileExtension(String fileName) {
        int indexOfDot = fileName.lastIndexOf('.');
        if(indexOfDot == -1) return fileName;
        return fileName.substring(0, indexOfDot);
    }
}
