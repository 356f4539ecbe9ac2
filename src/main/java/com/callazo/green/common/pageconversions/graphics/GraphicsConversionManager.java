/*
 * Entry point for graphic conversions. It picks a converter by file extension, runs it to fill a
 * ProcessMemory, and asks that memory to write a view file described by a
 * GraphicsConversionInteraction. processDirectory applies this to each matching file in one
 * directory, and main converts a single file named on the command line or a default test file. The
 * default locale given at construction is passed to every converter this class creates.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipException;

public class GraphicsConversionManager {

    private Locale defaultLocale;

    public GraphicsConversionManager(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    /**
     * Package-private constructor used by main, fixed to English.
     */
    GraphicsConversionManager() {
        this(Locale.ENGLISH);
    }

    /**
     * Returns the file created by ProcessMemory.createViewFile; any failure in choosing,
     * converting or writing propagates to the caller.
     */
    public File convertFile(File source, GraphicsConversionInteraction interaction) throws CJFatalGraphicsConversionException,
            ZipException, IOException, NoSuchAlgorithmException, Exception {
        PageConverter converter;
        ProcessMemory memory;
        converter = getPageConverter(source);
        memory = converter.convertDocument();
        return memory.createViewFile(interaction);
    }

    /**
     * Only .jsp and .graphic files directly inside the directory are tried. Each failure is
     * swallowed, so the returned list holds only the files that converted, and a non-directory
     * yields an empty list.
     */
    public List processDirectory(File source) {
        final ArrayList zipFiles = new ArrayList();
        if (source.isDirectory()) {
            File[] convertibleFiles = source.listFiles(new FileFilter() {
                public boolean accept(File f) {
                    return f.getName().endsWith(".jsp") || f.getName().endsWith(".graphic");
                }
            });
            for (File convertibleFile : convertibleFiles) {
                try {
                    zipFiles.add(convertFile(convertibleFile, new GraphicsConversionInteraction() {

                        // Here getClass() is the anonymous class, so the name is that inner
                        // class's binary name followed by the method label.
                        public String getCreatedBy() {
                            return getClass().getName() + ".processDirectory(File file)";
                        }

                        public String getLastEditedBy() {
                            return getClass().getName();
                        }

                        public SerializedViewInfo.ViewType getInternalViewType() {
                            return SerializedViewInfo.ViewType.GRAPHIC;
                        }

                        public boolean isLockedFromUser() {
                            return false;
                        }
                    }));
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        return zipFiles;
    }

    /**
     * Matches by suffix, so "a.graphic" goes to the InterOp converter and "a.jsp" to the FrontPage
     * one.
     */
    PageConverter getPageConverter(File source) throws UnsupportedGraphicsTypeException, CJFatalGraphicsConversionException {
        if (source.getName().endsWith(".jsp")) {
            return new FpJspToCjvConverter(source, defaultLocale);
        } else if (source.getName().endsWith(".graphic")) {
            return new InterOpGraphicToCjvConverter(source, defaultLocale);
        } else {
            String fileName = source.getName();
            // The reported extension starts at the first dot, so "logo.v2.png" reports ".v2.png";
            // a name without a dot reports "no extension".
            int dotIndex = fileName.indexOf(".");
            String extension = "no extension";
            if (dotIndex > -1) {
                extension = fileName.substring(dotIndex);
            }
            throw new UnsupportedGraphicsTypeException(extension + " is not a known graphic extension");
        }
    }

    public static void main(String[] args) {
        File jspFile;
        if (args.length != 0) {
            jspFile = new File(args[0]);
        } else {
            // Without an argument, uses testsystem/graphics/lvl5/vav1-image.jsp under the web
            // root.
            jspFile = new File(CJProductDirectories.getWebrootDir(), new StringBuffer("testsystem").append(File.separator)
                    .append("graphics").append(File.separator).append("lvl5").append(File.separator)
                    .append("vav1-image.jsp").toString());
        }
        try {
            // A missing or unreadable file is skipped without any message.
            if (jspFile.exists() && jspFile.canRead()) {
                GraphicsConversionManager mgr = new GraphicsConversionManager();
                mgr.convertFile(jspFile, new GraphicsConversionInteraction() {

                    public String getCreatedBy() {
                        return getClass().getName() + ".main(String[] args)";
                    }

                    public String getLastEditedBy() {
                        return getClass().getName();
                    }

                    public SerializedViewInfo.ViewType getInternalViewType() {
                        return SerializedViewInfo.ViewType.GRAPHIC;
                    }

                    public boolean isLockedFromUser() {
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the metadata used to create the view file: its internal view type, a lock flag, and
     * creator and last-editor names.
     */
    public interface GraphicsConversionInteraction {

        SerializedViewInfo.ViewType getInternalViewType();

        boolean isLockedFromUser();

        String getCreatedBy();

        String getLastEditedBy();

    }
}
