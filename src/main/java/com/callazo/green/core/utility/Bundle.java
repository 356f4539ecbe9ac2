/*
 * Command-line tool that packs the files sharing one base name into a "<name>.equipment" archive
 * written through SecureSignedZipStreamDataOutputter, and unpacks such archives. The constructor
 * derives the working directory, base name and archive path from a single file name, and main runs
 * one operation chosen by a two-character option. Zipping selects files with accept, reads each
 * fully into memory and, on success, removes the base name's .xml, .png, _parameters.xml and
 * _status.xml files; an IOException removes the partial archive instead. Unzipping writes entries
 * back into the archive's directory.
 */
package com.callazo.green.core.utility;

import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.bundle.Entry;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class Bundle implements FileFilter {
    private static final int BUFFER_SIZE = 0x1000;

    private static final String bundleExtension = ".equipment";
    private static final String graphicExtension = ".png";
    private static final String nativeExtension = ".native";
    private static final String propertiesExtension = ".properties";
    private static final String xmlExtension = ".xml";
    public static final String parametersExtension = "_parameters.xml";
    public static final String statusExtension = "_status.xml";
    private static final String[] EXT_TO_DELETE = {xmlExtension, graphicExtension, parametersExtension, statusExtension};

    private File currentDir = null;
    private File currentFile = null;
    private String currentFileName = null;
    private File zipFile = null;

    public Bundle(String equipmentFileName) {

        File tempFile = new File(equipmentFileName);
        String tempFileName = tempFile.getName();
        // The base name stops at the last '.', so "/data/ahu.v2.xml" gives "ahu.v2" and the
        // archive "/data/ahu.v2.equipment". A name with no '.' makes lastIndexOf return -1 and
        // substring throw, which main reports as an error.
        currentFileName = tempFileName.substring(0, tempFileName.lastIndexOf("."));
        // The absolute form gives a parent directory even for a bare filename.
        currentDir = tempFile.getAbsoluteFile().getParentFile();

        currentFile = new File(currentDir, currentFileName);
        zipFile = new File(currentFile + bundleExtension);
    }

    // Zips up each of the files in the directory which match the filename.
    // Each file is read fully into memory before it is added.
    public void zipFiles() throws Exception {
        File[] fileList = currentDir.listFiles(this);
        if (fileList.length == 0) {
            System.err.println("Could not find any files with the name " + currentFileName + " in " + currentDir + ". Exiting.");
            return;
        }
        try {
            ZipOutputStream out = openZipOutputStream(zipFile);
            final SecureSignedZipStreamDataOutputter outputter = new SecureSignedZipStreamDataOutputter(out);
            try {
                for (File file : fileList)
                    makeZipEntry(file, outputter, !file.getName().endsWith(nativeExtension)); // Only .native files should not be lowercased.
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Runs after the finally has closed the stream; the partial archive is deleted and the
            // error rethrown, so deleteFiles is skipped and the source files stay.
            zipFile.delete();
            throw e;
        }
        deleteFiles();
    }

    // Zips up just the files needed for import on interop.
    // Each file is read fully into memory before it is added.
    private void zipInteropFiles() throws Exception {

        try {
            // Entries are fixed to the base name's .xml, _parameters.xml and _status.xml files; a
            // missing one fails in makeZipEntry and triggers the same delete-and-rethrow as
            // zipFiles.
            ZipOutputStream out = openZipOutputStream(zipFile);
            final SecureSignedZipStreamDataOutputter outputter = new SecureSignedZipStreamDataOutputter(out);
            try { // entry names are lowercased
                // These paths resolve against currentDir.
                makeZipEntry(new File(currentDir, currentFileName+xmlExtension), outputter, true);
                makeZipEntry(new File(currentDir, currentFileName+parametersExtension), outputter, true);
                makeZipEntry(new File(currentDir, currentFileName+statusExtension), outputter, true);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            zipFile.delete();
            throw e;
        }
        deleteFiles();
    }


    private void unzipAllFiles() throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entryName;
        while ((entryName = in.getNextEntry()) != null) {
            // Each entry name goes through resolveEntryFile before anything is written, and
            // writeFile stops at the end of the current entry, so every entry becomes exactly one
            // file.
            writeFile(resolveEntryFile(entryName.getName()), in);
        }
        in.close();
    }

    private File resolveEntryFile(String name) throws IOException {
        // Both paths are made canonical so "." and ".." are resolved before comparing.
        // Path.startsWith compares whole name elements: with currentDir "/data", entry "../etc/x"
        // resolves to "/etc/x" and is rejected, and "../database/x" is rejected too even though
        // its text begins with "/data".
        File base = (currentDir == null ? new File("") : currentDir).getCanonicalFile();
        File target = new File(currentDir, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return target;
    }

    private void unzipFile(String fileName) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entryName;
        while ((entryName = in.getNextEntry()) != null) {
            if (entryName.getName().equalsIgnoreCase(fileName)) {
                // The name is compared with case ignored, since entries may be stored lowercased,
                // and only the first match is extracted.
                writeFile(new File(currentDir, fileName), in);
                break;
            }
        }
        in.close();
    }

    private void deleteFiles() {
        for (int i = 0; i < EXT_TO_DELETE.length; i++) {
            // Deletes are best effort: a missing file or a failed delete is ignored, and .native
            // files are never removed here.
            File fileToBeDeleted = new File(currentDir + File.separator + currentFileName + EXT_TO_DELETE[i]);
            fileToBeDeleted.delete();
        }
    }


    public static void main(String[] args) {


        String usage = "USAGE: \n";
        usage += "      bundle [-zuj] filename\n";
        usage += "      -z zip files.\n";
        usage += "      -u unzip files.\n";
        usage += "      -j unzip jpg.\n";


        if (args.length >= 2) {
            if (args[0].charAt(0) == '-') {
                // Only args[0] and args[1] are read; the option must be "-" plus one letter, and
                // it is lowercased below so "-Z" works like "-z".
                if ((args[0].length() == 1) || (args[0].length() > 2)) {
                    System.err.println("Usage: " + usage);
                } else {
                    try {
                        Bundle bundler = new Bundle(args[1]);
                        char option = args[0].toLowerCase().charAt(1);
                        switch (option) {
                            case 'i':
                                bundler.zipInteropFiles();
                                break;
                            case 'j':
                                // Extracts only the first entry matching the base name plus
                                // ".png".
                                bundler.unzipFile(bundler.currentFileName + graphicExtension);
                                break;
                            case 'u':
                                bundler.unzipAllFiles();
                                break;
                            case 'z':
                                bundler.zipFiles();
                                break;
                            default:
                                System.err.println("Incorrect option: " + args[0] + " given.");
                                System.err.println("Usage: " + usage);
                                break;
                        }
                    } catch (Exception e) {
                        System.err.println("Error: " + e.getMessage());
                    }
                }
            } else {
                System.err.println("Usage: " + usage);
            }
        } else {
            System.err.println("Usage: " + usage);
        }
    }


    // Accept when we have the same filename as the one being processed.
    // Unless it's a .native file.  In which case accept if the filename starts the same (plus and '_')
    public boolean accept(File pathname) {

        String name = pathname.getName();
        // native files should always start with the original filename.
        if (name.endsWith(nativeExtension)) {
            // With base name "ahu", "AHU_fan.native" is accepted while "ahu.native" and
            // "ahufan.native" are not.
            return name.toLowerCase().startsWith(currentFileName.toLowerCase() + "_");
        } else {
            // Don't select .properties or .equipment files
            if (name.endsWith(propertiesExtension) || name.endsWith(bundleExtension))
                return false;

            // other files should always perfectly match the initial filename (up to the '.')
            int idx = name.indexOf('.');
            // Here the base name ends at the first '.', and the extension checks above are
            // case-sensitive. With base name "ahu", "AHU.xml" and "ahu.png" match, but
            // "ahu_parameters.xml" yields "ahu_parameters" and does not.
            String basename = (idx == -1)
                    ? name
                    : name.substring(0, idx);
            return currentFileName.equalsIgnoreCase(basename);
        }
    }


    private static ZipOutputStream openZipOutputStream(File zipFile) throws IOException {
        if (zipFile.exists()) zipFile.delete();
        return new ZipOutputStream(new FileOutputStream(zipFile));
    }

    private static void makeZipEntry(File file, SecureSignedZipStreamDataOutputter outputter, boolean forceLowerCase) throws IOException {
        try {
            String entryName = file.getName();
            final byte[] bytes = getBytesFromFile(file);

            if (forceLowerCase)
                entryName=entryName.toLowerCase();
            // Only names for which Entry.shouldEncrypt returns true are written, encrypted through
            // cipherEntry; for other names the bytes are read but no entry is added.
            if (Entry.shouldEncrypt(entryName)) {
                outputter.cipherEntry(entryName, bytes);
            }
        } catch (Exception e) {
            // Wrapping every failure, unchecked ones included, as IOException lets the callers'
            // IOException handler delete the partial archive.
            throw new IOException("Could not add " + file.getName() + " to the archive", e);
        }
    }


    private static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop continues until the array is full or
        // read returns -1; a file that shrank while being read then fails the check below.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }


    private static void writeFile(File file, InputStream in) throws IOException {
        byte[] data = new byte[BUFFER_SIZE];
        int bytesRead;
        FileOutputStream out = new FileOutputStream(file);
        // On a ZipInputStream, read returns -1 at the end of the current entry, not of the whole
        // archive.
        while ((bytesRead = in.read(data, 0, BUFFER_SIZE)) != -1) {
            out.write(data, 0, bytesRead);
        }
        out.close();
    }
}
