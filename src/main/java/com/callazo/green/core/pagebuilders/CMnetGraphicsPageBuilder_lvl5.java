package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.xml.XslTransformer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;

/**
 * Used to generate jsp's from graphics xml files for the CMnet.
 */
public class CMnetGraphicsPageBuilder_lvl5
{
    private static final CJTrace trace = new CJTrace(CMnetGraphicsPageBuilder_lvl5.class);
    private static final String XML_EXTENSION = "xml";
    private static final String JSP_EXTENSION = "jsp";
    private static final String INTEROP_GRAPHICS_EXTENSION = "graphic";
    private static final String DIRECTORY_GRAPHICS = "graphics";
    private static final String DIRECTORY_LVL5 = "lvl5";
    private static final String DIRECTORY_XSL = "xsl";
    private static final String FILE_INTEROP_GRAPHICS_XSL = "InteropGraphicsPage.xsl";

    /**
     * Builds interop graphics .jsp's from all graphic files in the system/graphics directory.
     *
     * @throws PageNotMadeException - if an unrecoverable exception occurs.
     */
    public static void buildGraphicPages() throws PageNotMadeException
    {
        // The transformer is built before any file is touched, so a bad XSL aborts the whole run
        // with PageNotMadeException instead of failing once per file.
        XslTransformer jspTransformer = getXSLTransform();
        File systemGraphicsJSPDestinationDir = getDestinationDir();

        File[] systemGraphicsFiles = findGraphicsFiles();

        // listFiles returns null when the graphics directory is missing or unreadable; in that
        // case nothing is built and no error is raised.
        if(systemGraphicsFiles != null)
        {
            for(int index=0;index<systemGraphicsFiles.length;index++)
            {
                File aGraphicsFile = systemGraphicsFiles[index];
                // Per-file failures are logged inside the helper and never stop the loop, so one
                // broken .graphic file does not block the others.
                buildGraphicPageHelper(aGraphicsFile, systemGraphicsJSPDestinationDir, jspTransformer);
            }
        }
    }

    /**
     * Builds ONE interop graphics .jsp from a graphic file.
     *
     * @param aGraphicsFile the aGraphicsFile to build a jsp for.
     * @throws PageNotMadeException
     */
    public static void buildGraphicPage(File aGraphicsFile) throws PageNotMadeException
    {
        buildGraphicPageHelper(aGraphicsFile, getDestinationDir(), getXSLTransform());
    }

    /**
     * Builds one jsp for one graphic file.  Only handles exceptions.
     * @param aGraphicsFile the graphic file.
     * @param destDir the destination directory.
     * @param jspTransformer the XSLTransformer.
     */
    private static void buildGraphicPageHelper(File aGraphicsFile, File destDir, XslTransformer jspTransformer)
    {
        // Non-xml entries are extracted first and independently; if the jsp transform below fails,
        // those extracted files are still left in the destination directory.
        extractGraphicFiles(aGraphicsFile, destDir);

        String graphicFileNameMinusExtension = removeFileNameExtension(aGraphicsFile.getName());
        ZippedFile zip = null;
        InputStream graphicXmlInStream = null;
        OutputStream destJspFileStream = null;

        try {
            zip = new ZippedFile(aGraphicsFile.getPath());
            // The xml entry inside the archive must share the archive's base name, e.g.
            // "pump.graphic" must contain "pump.xml".
            graphicXmlInStream = zip.getInputStream(graphicFileNameMinusExtension + "." + XML_EXTENSION);

            // An existing jsp with the same base name is overwritten; the output is created before
            // the transform runs, so a failed transform can leave a partial jsp behind.
            destDir.mkdirs();
            destJspFileStream = new BufferedOutputStream(
                                   new FileOutputStream(
                                        new File(destDir, graphicFileNameMinusExtension + "." + JSP_EXTENSION)));

            jspTransformer.transform(graphicXmlInStream, destJspFileStream);

        }
        catch(TransformerException tfe)
        {
            if(trace.general) trace.error("Failed to generate graphic jsp page for interop graphics file - " + aGraphicsFile.getAbsolutePath() + " because the transform failed.", tfe);
        }
        catch(IOException ioe)
        {
            if(trace.general) trace.error("Failed to generate graphic jsp page for interop graphics file - " + aGraphicsFile.getAbsolutePath() + " because of an IO exception error.", ioe);
        }
        finally {
            // Streams are closed quietly in reverse order of use, and the zip last, because
            // closing it may invalidate the entry stream.
            IOUtils.closeQuietly(graphicXmlInStream);
            IOUtils.closeQuietly(destJspFileStream);
            IOUtils.closeQuietly(zip);
        }

    }

    /**
     * Gets a list of graphic files.
     *
     * @return A list of files with the extension .graphic.
     */
    private static File[] findGraphicsFiles()
    {
        File systemGraphicsDir = new File(Core.getSystemDirectory() + File.separator + DIRECTORY_GRAPHICS);
        File[] systemGraphicsFiles = systemGraphicsDir.listFiles(
                                        new FilenameFilter() {
                                            @Override
                                            public boolean accept(File dir, String name) {
                                                // The match is case-sensitive, so a file ending in
                                                // ".GRAPHIC" is not picked up.
                                                return name.endsWith("." + INTEROP_GRAPHICS_EXTENSION);
                                            }
                                        }
                                    );
        return systemGraphicsFiles;
    }

    /**
     * Returns the destination directory that contains the .jsp OUTPUT
     * @return the destination directory
     */
    private static File getDestinationDir()
    {
        return new File(Core.getSystemDirectory() + File.separator + DIRECTORY_GRAPHICS + File.separator + DIRECTORY_LVL5);
    }

    /**
     * Removes the filename extension.
     *
     * @param fileName the fileName.
     * @return the fileName minus the extension.
     */
    private static String removeFileNameExtension(String fileName)
    {
        int indexOfLastPeriod = fileName.lastIndexOf('.');

        // A name with no period is returned whole.
        if(indexOfLastPeriod == -1)
        {
            return fileName;
        }

        // Only the last extension is removed, e.g. "a.b.graphic" becomes "a.b".
        return fileName.substring(0, indexOfLastPeriod);
    }

    /**
     * Extracts all non-xml files from a graphic file.
     */
    private static void extractGraphicFiles(File graphicFile, File destinationDirectory)
    {
        ZipFile graphicZipFile = null;

        try {
            graphicZipFile = new ZipFile(graphicFile);
            ZipEntry entry;
            Enumeration entries = graphicZipFile.entries();

            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                // This check is case-sensitive and skips every xml entry, not just the page xml
                // that the transform reads.
                if(name.endsWith(".xml")) continue; // don't extract files ending with xml.
                ZipUtils.extractZipFile(graphicZipFile, entry, destinationDirectory);
            }
        }
        catch (Exception e)
        {
            // Any failure, including an unreadable archive, is only logged, so the caller still
            // goes on to attempt the transform.
            if (trace.general)
                trace.error(e.toString());
        }
        finally {
            IOUtils.closeQuietly(graphicZipFile);
        }
    }

    /**
     * Gets the XslTransformer.
     * @return XslTransformer
     * @throws PageNotMadeException
     */
    private static XslTransformer getXSLTransform() throws PageNotMadeException {
        try
        {
            return new XslTransformer(getJSPXSLTFileName());
        } catch (TransformerConfigurationException tce)
        {

            String message = "Unrecoverable failure attempting to generate graphic jsp pages for interop system files. Failed to create xsl transform object.";

            if (trace.general)
                trace.error(message, tce);

            // This is the only failure that reaches callers; everything else is logged and
            // swallowed.
            throw new PageNotMadeException(message, tce);
        }
    }

    /**
     * Returns the xsl filename
     *
     * @return - the xsl filename
     */
    private static String getJSPXSLTFileName()
    {
        return CJProductDirectories.getXmlfilesDir().getPath() +
            File.separator + DIRECTORY_XSL + File.separator +
            DIRECTORY_LVL5 + File.separator + FILE_INTEROP_GRAPHICS_XSL;
    }
}
