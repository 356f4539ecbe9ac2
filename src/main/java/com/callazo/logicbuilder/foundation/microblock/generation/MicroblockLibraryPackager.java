/*
 * Builds a compressed .mbs library archive from a library's source directory and its generated
 * build output. packageLibrary opens one CompressedArchiveDataOutputter over a file stream and
 * passes it through a fixed sequence of helpers. These add the generated definition XML files, a
 * manifest listing them, the optional palette, one combined image built from the png and gif files
 * under resources, and the override-defaults XML files. The definitions step fills the manifest
 * list and the manifest step reads it, so those two must run in that order. Each failure after
 * opening is printed and skipped, and the archive is still closed with whatever entries were
 * written.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.common.foundation.graphics.ImagesCombiner;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Responsible for packaging a microblock library into a zipped file. 
 */
public class MicroblockLibraryPackager {
    /**
     * Joins path levels inside archive entry names, for example "resources" + separator +
     * "all-images.combined".
     */
    private static final String ZIP_DIRECTORY_SEPARATOR = "\\";
    private static final String DEFINITION_ZIP_SUB_DIRECTORY = "definitions\\";
    /**
     * Passed to ImagesCombiner as the width limit when the combined image is laid out.
     */
    private static final int MAXIMUM_COMBINED_IMAGE_WIDTH = 800;

    /**
     * Packages a library. Reads the generated definitions, palette, images and licensed defaults belonging to
     * libraryContentsSourceDirectory and saves them to a ".mbs" archive in libraryDestinationDirectory named after libraryName.
     */
    public static void packageLibrary(File libraryContentsSourceDirectory, File libraryDestinationDirectory, String libraryName) {
        FileOutputStream libraryZipFileOutputStream = null;
        CompressedArchiveDataOutputter dataOutputter = null;
        try {
            // The archive is named after libraryName, not after the source directory, and
            // FileOutputStream replaces any existing file of that name.
            File microblockLibraryFile = new File(libraryDestinationDirectory, libraryName + ".mbs"); 
            libraryZipFileOutputStream = new FileOutputStream(microblockLibraryFile);
            dataOutputter = new CompressedArchiveDataOutputter(libraryZipFileOutputStream);
        } catch (FileNotFoundException e) {
            // If the archive file cannot be opened, nothing is written and the method returns with
            // only the printed trace.
            e.printStackTrace();
            return;
        }
        
        List<String> manifestList = new ArrayList<String>();
    
        // Definitions come from the build output for the source directory's own name. For a source
        // directory named "lib" they are read from the "lib" child of the generated build
        // directory, not from libraryContentsSourceDirectory.
        addDirectoryContents(MicroblockGenerationConstants.getBuildDestinationDirectory(libraryContentsSourceDirectory.getName()), dataOutputter, manifestList);
        // Must follow addDirectoryContents, which fills manifestList; libraryName becomes the
        // manifest's name attribute.
        addManifest(dataOutputter, manifestList, libraryName);
        
        File palette = new File(libraryContentsSourceDirectory, "palette.xml");
        if (palette.exists()) {
            addFileContents(palette, palette.getName(), dataOutputter);
        }
        
        List<File> imageFileInfoList = new ArrayList<File>();
        
        // Only collects image files. No single image is written as an entry; images reach the
        // archive only through the combined file below.
        addImagesRecursively(new File(libraryContentsSourceDirectory, "resources"), dataOutputter,
                "resources", imageFileInfoList);
        
        // Writes the single entry "resources\all-images.combined", or nothing when no images were
        // found.
        addCombinedImages("all-images", imageFileInfoList, dataOutputter, "resources");

        addLicensedDefaultsFiles(libraryContentsSourceDirectory, dataOutputter);

        try {
            // The outputter writes into the file stream, so it is closed before that stream.
            dataOutputter.close();
            libraryZipFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each visible xml file directly inside the directory to the zip file under the definitions sub directory
     * and adds its entry name to manifestList. 
     */
    private static void addDirectoryContents(File directory, DataOutputter dataOutputter, List<String> manifestList) {
        File[] files = directory.listFiles();
        // listFiles gives null when the directory is missing or unreadable; the manifest then
        // stays empty.
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // The extension check ignores case, so "A.XML" is included. Subdirectories are not
            // entered.
            if (file.isFile() && !file.isHidden() && file.getName().toLowerCase().endsWith(".xml")) {
                // The same string is used as the entry name and the manifest name, for example
                // "definitions\m1.xml" for m1.xml.
                String entryName = DEFINITION_ZIP_SUB_DIRECTORY + file.getName();
                addFileContents(file, entryName, dataOutputter);
                manifestList.add(entryName);
            }
        }
    }

    /**
     * Adds each visible file in the directory and its sub directories to the zip file, naming the entry
     * with its path relative to basePath. 
     */
    private static void addDirectoryContentsRecursively(File directory, DataOutputter dataOutputter, String basePath) {
        if (directory.isHidden()) return;
        File[] files = directory.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile() && !file.isHidden()) {
                String entryName;
                // An empty basePath puts top-level files at the archive root without a leading
                // separator; the recursive call passes basePath plus a separator, so it is never
                // empty.
                if (basePath.equals("")) {
                    entryName = file.getName();
                } else {
                    entryName = basePath + ZIP_DIRECTORY_SEPARATOR + file.getName();
                }
                addFileContents(file, entryName, dataOutputter);
            } else {
                addDirectoryContentsRecursively(file, dataOutputter, basePath + ZIP_DIRECTORY_SEPARATOR + file.getName());
            }
        }
    }

    /**
     * Adds file to the zip file using entryName.
     */
    private static void addFileContents(File file, String entryName, DataOutputter dataOutputter) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            // The whole file is read into one array sized by file.length(), which is cast to int.
            dataOutputter.writeEntry(entryName, readInputStreamIntoByteArray(bufferedInputStream, (int) file.length()));
            bufferedInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates a manifest and adds it to dataOutputter.
     */
    private static void addManifest(DataOutputter dataOutputter, List<String> manifestList, String cbsVersion) {
        Element rootElement = new Element("manifest");
        Document document = new Document(rootElement);
        
        rootElement.setAttribute("name", cbsVersion);
        
        setLibraryVersioninfo(rootElement);
        
        // Sorts the caller's list in place in natural String order, so the manifest order does not
        // depend on the order listFiles returned.
        Collections.sort(manifestList, new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                return arg0.compareTo(arg1);
            }
        });
        
        // Definition entries are grouped under a DIR element whose reference-name is
        // "definitions", with one definition element per entry.
        Element definitionListElement = new Element("DIR");
        definitionListElement.setAttribute("reference-name", "definitions");
        rootElement.addContent(definitionListElement);
        for (Iterator<String> iterator = manifestList.iterator(); iterator.hasNext();) {
            String name = iterator.next();
            Element definitionElement = new Element("definition");
            definitionListElement.addContent(definitionElement);
            definitionElement.setAttribute("entry", name);
        }
        
        try {
            // The document is serialised in memory and written as the "manifest.xml" entry at the
            // archive root.
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            xmlOutputter.output(document, outputStream);
            dataOutputter.writeEntry("manifest.xml", outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets library version info and adds it to the given element.
     */
    private static void setLibraryVersioninfo(Element parentElement) {
        Element versionInfoElement = new Element("DIR");
        versionInfoElement.setAttribute("reference-name", "version-info");
        parentElement.addContent(versionInfoElement);
        Element libraryFormatVersionElement = new Element("library-format-version");
        // The library format version is fixed at 9. Because the caller adds this block first, the
        // version-info DIR comes before the definitions DIR in the manifest.
        libraryFormatVersionElement.setAttribute("value", Integer.toString(9));
        versionInfoElement.addContent(libraryFormatVersionElement);
    }

    /**
     * Extracts the byte array contents of inputStream.
     * @param inputStream contents to extract.
     * @param length the size, in bytes, of the inputStream content.
     * @return the byte array of data from the inputStream.
     */
    private static byte[] readInputStreamIntoByteArray(InputStream inputStream, int length) throws Exception {
        // The array is sized by the caller's length, and the stream is closed here as well as by
        // addFileContents.
        byte[] bytes = new byte[length];
        inputStream.read(bytes);
        inputStream.close();
        return bytes;
    }

    /**
     * Recursively searches the given directory for gif and png images, adding the image files to imageFileInfoList.
     */
    private static void addImagesRecursively(File directory, DataOutputter dataOutputter, String basePath, List<File> imageFileInfoList) {
        // Hidden directories are skipped whole. basePath is extended at each level, but only the
        // File objects are kept.
        if (directory.isHidden()) return;
        File[] files = directory.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile() && !file.isHidden()) {
                String fileName = file.getName().toLowerCase();
                // The extension match ignores case, and every other file is ignored.
                if (fileName.endsWith(".png") || fileName.endsWith(".gif")) {
                    imageFileInfoList.add(file);
                }
            } else {
                addImagesRecursively(file, dataOutputter, basePath + ZIP_DIRECTORY_SEPARATOR + file.getName(), imageFileInfoList);
            }
        }
    }
    
    /**
     * Takes a list of images and adds a file to dataOutputter, containing them.
     */
    private static void addCombinedImages(String combinedFileName, List<File> imageFileInfoList, DataOutputter dataOutputter, String basePath) {
        // With no images, no combined entry is written.
        if (imageFileInfoList.isEmpty()) return;
        
        try {
            ImagesCombiner imagesCombiner = new ImagesCombiner();
            ImagesCombiner.Results results = imagesCombiner.combine(imageFileInfoList, MAXIMUM_COMBINED_IMAGE_WIDTH);
            byte[] combinedFileBytes = imagesCombiner.createSingleFile(results);
            
            dataOutputter.writeEntry(basePath + ZIP_DIRECTORY_SEPARATOR + combinedFileName + ".combined", combinedFileBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds licensed defaults files to the library zip file.
     */
    private static void addLicensedDefaultsFiles(File libraryDirectory, DataOutputter dataOutputter) {
        File[] files = libraryDirectory.listFiles();
        if (files== null || files.length == 0) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (!file.isHidden() && file.isFile()) {
                String fileName = file.getName().toLowerCase();
                // Only files whose lowercased name starts with "override-defaults_" and ends in
                // ".xml" are added, at the archive root under the lowercased name. For example,
                // "Override-Defaults_A.XML" becomes "override-defaults_a.xml".
                if (!fileName.startsWith("override-defaults_")) continue;
                if (fileName.toLowerCase().endsWith(".xml")) {
                    addFileContents(file, fileName, dataOutputter);
                }
            }
        }
    }
}
