/*
 * Static helpers that write files into zip archives and read single entries back out. zipup opens
 * the archive stream and hands each file to createZip, which adds one entry and copies the bytes.
 * extractFileFromArchive writes one named entry into the archive's own folder after isInsideFolder
 * confirms that the resolved path stays inside it. Writing and entry lookup report failure through
 * return values and console output, while extraction throws IOException.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.api.utility.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtility {

    /**
     * Starts a new entry on streamOut and copies sourceFile into it in 4096-byte chunks, then
     * closes sourceFile but leaves streamOut open for the caller; any exception is printed and
     * turns into false.
     */
    public static boolean createZip(ZipOutputStream streamOut, InputStream sourceFile, String entryName) {

        byte[] data = new byte[4096];

        try {

            ZipEntry entry = new ZipEntry(entryName);

            streamOut.putNextEntry(entry);

            int bytesRead;

            while ((bytesRead = sourceFile.read(data)) != -1) {
                streamOut.write(data, 0, bytesRead);
            }

            sourceFile.close();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void extractFileFromArchive(String zipPath, String entryName) throws IOException {

        ZipFile zip = new ZipFile(zipPath);
        try {

            ZipEntry entry = zip.getEntry(entryName);

            if (entry != null) {

                InputStream entryStream = zip.getInputStream(entry);
                try {

                    String zipFolder = StringUtility.getDirectoryPathFromFullPath(zipPath);

                    String fileName = entry.getName();

                    if (fileName.contains("/")) {
                        fileName = fileName.substring(fileName.indexOf('/') + 1);
                    }

                    File outFile = new File(zipFolder + File.separator + fileName);

                    // Rejects names that climb out of the folder: x/../b.txt becomes ../b.txt,
                    // whose canonical path is the folder's parent, so IOException is thrown before
                    // anything is written.
                    if (!isInsideFolder(new File(zipFolder + File.separator), outFile)) {
                        throw new IOException("Entry is outside of the target folder: " + entry.getName());
                    }

                    // Creates any subfolders the remaining entry path needs.
                    outFile.getParentFile().mkdirs();

                    FileOutputStream fileOutStream = new FileOutputStream(outFile);

                    try {

                        byte[] buffer = new byte[1024];
                        int bytesRead;

                        while ((bytesRead = entryStream.read(buffer)) != -1) {
                            fileOutStream.write(buffer, 0, bytesRead);
                        }

                    } finally {
                        fileOutStream.close();
                    }

                } finally {
                    entryStream.close();
                }

            } else {
                // A missing entry is only reported on the console; no exception is thrown and
                // nothing is written.
                System.out.println((entryName + " not found."));
            }
        } finally {
            zip.close();
        }
    }

    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/zips2 from passing as inside
        // /data/zips by plain prefix match.
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return target.getCanonicalPath().startsWith(folderPath);
    }

    public static InputStream getEntryStreamFromFile(ZipFile zipFile, String entryName) {

        InputStream entryStream = null;

        // A missing entry gives a null ZipEntry, getInputStream then throws, and the catch
        // swallows it, so callers get null for an absent or unreadable entry.
        ZipEntry zipEntry = zipFile.getEntry(entryName);
        try {
            entryStream = zipFile.getInputStream(zipEntry);
        } catch (Exception ex) {
        }

        return entryStream;
    }

    public static boolean zipup(File zipFile, List<File> filesToZip) {

        boolean result = false;

        try {

            // Create zip file
            FileOutputStream fos1 = new FileOutputStream(zipFile);
            ZipOutputStream dos1 = new ZipOutputStream(fos1);

            for (File fileToZip : filesToZip) {

                try {

                    FileInputStream fileIn = new FileInputStream(fileToZip);

                    // Entries use the bare file name, so folder structure is not kept. The result
                    // of createZip is ignored, so a failed entry does not change the returned
                    // value.
                    String entryName = fileToZip.getName();

                    createZip(dos1, fileIn, entryName);

                } catch (FileNotFoundException ex) {
                    // A missing file is skipped and the remaining files are still added.
                    System.out.println("Error generating file - " + fileToZip);
                }
            }

            dos1.close();
            fos1.close();

            // True once every file was attempted and both streams closed without an exception.
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
