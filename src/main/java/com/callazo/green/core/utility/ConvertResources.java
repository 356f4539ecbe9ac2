/*
 * Converts .native resource files under the system directory into .properties files written beside
 * them through PropertiesTranslator. convertResourcesForUITypes walks every UI name from
 * PlatformUtility under the graphics directory and calls convertResourceFile for each, which
 * resolves the folder and calls convertNativeFiles. convertResourcesInDirectory runs the same
 * conversion on a single directory. convertNativeFiles chooses its files with
 * getFilesStartingAndEndingWithPattern and decides per file whether to translate.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.List;

public final class ConvertResources {
    private final static CJTrace trace = new CJTrace(ConvertResources.class);

    private ConvertResources() { }

    /**
     * Converts the native resource files for every supported UI type, given a base file name and a writeOver
     * flag, which will write over the existing properties file if and only if writeOver == true.
     *
     * @param baseFileName specifies the name of the file
     * @param writeOver if set to true, will write over the existing properties file
     * @throws CJException if errors occur during resource conversion
     */
    public static void convertResourcesForUITypes(String baseFileName, boolean writeOver)
            throws CJException {
        // A raw List whose items are cast to String below.
        List supportedUITypes = PlatformUtility.getPossibleUINames();
        String baseDirectory = null;
        // A null base name skips the whole loop, so nothing is converted and nothing is thrown.
        if (baseFileName != null) {
            baseDirectory = CoreNodeConstants.GRAPHICS.toString();
            Iterator types = supportedUITypes.iterator();
            while (types.hasNext()) {
                if (trace.general) {
                    // Guarded by trace.general, so the message string is only built when general
                    // tracing is on.
                    trace.info("creating graphics resource files for \"" + baseFileName + "\" using base directory: \"" + baseDirectory + "\".");
                }

                String uitype = (String) types.next();
                convertResourceFile(baseDirectory, baseFileName, uitype, writeOver);
            }
        }
    }

    public static void convertResourceFile(String baseDirectory, String baseFileName, String uiType, boolean writeOver)
            throws CJException {

        File baseDir = null;
        try {
            // A null uiType converts the base directory itself; otherwise the UI name is appended
            // as a subfolder, for example graphics plus File.separator plus the UI name.
            if (uiType == null) {
                baseDir = new File(Core.getSystemDirectory(), baseDirectory);
            } else {
                baseDir = new File(Core.getSystemDirectory(), baseDirectory + File.separator + uiType);
            }

            convertNativeFiles(baseDir, baseFileName, writeOver);

        } catch (Exception e) {
            String msg = "Cannot create resources : " + e;
            trace.error(msg);
            throw new CJException(e.toString());
        }
    }

    public static void convertResourcesInDirectory(String baseDirectory, boolean writeOver)
            throws CJException {
        File baseDir = null;
        try {
            baseDir = new File(Core.getSystemDirectory(), baseDirectory);

            String baseFileName = "";
            if (baseDirectory != null) {
                if (trace.general) {
                    trace.info("creating resource files for base directory: \"" + baseDirectory + "\".");
                }

                try {
                    convertNativeFiles(baseDir, baseFileName, writeOver);

                } catch (Exception e) {
                    // Conversion failures here are only logged, so the caller sees an exception
                    // only when resolving the directory or tracing fails.
                    trace.error("Error: can't create graphics resource files ", e);
                }
            }
        } catch (Exception e) {
            String msg = "Cannot create resources : " + e;
            trace.error(msg);
            throw new CJException(e.toString());
        }
    }

    /**
     * Existing properties files are written over only when writeOver is true; a file failing to
     * translate is skipped and the rest still run.
     */
    public static void convertNativeFiles(File baseDir, String baseFileName, boolean writeOver) {

        String native_extension = "native";
        String properties_extension = "properties";

        String[] nativeFiles;
        // Never null: the helper returns an empty array when the directory cannot be listed.
        nativeFiles = getFilesStartingAndEndingWithPattern(baseDir, baseFileName, "." + native_extension);
        String entireDir = baseDir.toString() + File.separator;
        if ((nativeFiles != null) && (nativeFiles.length > 0)) {
                for (int index = 0; index < nativeFiles.length; index++) {
                    StringBuffer newFileName = new StringBuffer();
                    // lastIndexOf keeps any earlier occurrence of "native" in the name; for
                    // example "labels.native" becomes "labels." plus "properties", giving
                    // "labels.properties".
                    int endingChar = nativeFiles[index].lastIndexOf(native_extension);
                    newFileName.append(nativeFiles[index].substring(0, endingChar));
                    newFileName.append(properties_extension);
                    if (!writeOver && new File(entireDir + newFileName.toString()).exists()) {
                        continue;
                    }
                    try {
                        // Both paths are built from the same directory, so the output file lands
                        // next to its source.
                        PropertiesTranslator n2aTranslator = new PropertiesTranslator(entireDir + nativeFiles[index], entireDir + newFileName.toString());
                        n2aTranslator.translate();
                    } catch (CJException e) {
                    }
                }
            }
    }

    public static String[] getFilesStartingAndEndingWithPattern(File parentDirectory, String startPattern, String endPattern) {

        // File.list returns null when the path is not a directory or cannot be read.
        String[] files = parentDirectory.list(new FilenameFilter() {

            @Override
            public boolean accept(File parentDir, String fileName) {
                // The name must match both the prefix and the suffix; names are compared
                // case-sensitively.
                if (fileName.startsWith(startPattern) && fileName.endsWith(endPattern))
                    return true;

                return false;
            }
        });

        // Returning an empty array lets callers loop without a null check.
        return files != null ? files : new String[]{};
    }
}
