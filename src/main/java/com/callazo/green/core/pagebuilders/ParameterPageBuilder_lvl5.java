/*
 * Builds the level-5 parameter page. It runs an XSL stylesheet over the "<name>_parameters.xml"
 * entry of a zipped driver or equipment file under the system directory and returns the output
 * with a leading byte order mark. getActionInfo points to the JSP location under the system
 * directory for that page. A missing archive, a transform error or an I/O failure each surfaces as
 * InvalidGCPNodeException, and the stream, reader and archive are closed in finally blocks.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;
import com.callazo.green.core.xml.XslTransformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;

/**
 * Builder for Level 5 parameter pages.
 */
public final class ParameterPageBuilder_lvl5 implements PageBuilder
{
    /**
     * Error logging below is done only when trace.general is set.
     */
    private final static CJTrace trace = new CJTrace(ParameterPageBuilder_lvl5.class);

    @Override
    public boolean sendError()
    {
        return true;
    }

    @Override
    public ActionInfo getActionInfo(String baseFileName)
    {
        // For base name "ahu" this builds "parameters", "lvl5" and "ahu_parameters" joined by the
        // platform separator, before the JSP suffix is appended.
        StringBuffer filePath = new StringBuffer("parameters");
        filePath.append(File.separator);
        filePath.append("lvl5");
        filePath.append(File.separator);
        filePath.append(baseFileName);
        filePath.append("_parameters");
        URLUtilities.addJSPSuffix(filePath);

        // location of interop status parameters jsp
        File file = new File(Core.getSystemDirectory().getAbsolutePath(), filePath.toString());
        // The absolute file under the system directory becomes a portable path for the action.
        String fileURL = PlatformUtility.makePortablePath(file);

        return new JspActionInfo("properties", "default", "default", "parameters", fileURL, false, "lvl5");
    }

    @Override
    public String generatePage(CoreNode gcpNode, String equipmentName) throws InvalidGCPNodeException
    {
        String retVal;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A missing type attribute yields "", which takes the equipment branch below.
        String type = gcpNode.getAttribute(CoreNode.GCP_TYPE, "");

        try
        {
            String equipmentFilePath;
            String paramXMLFileName;
            String xslFileName;

            // Type "CDRV" (any case) reads from the drivers folder with a ".driver" extension; any
            // other type asks EquipmentDefinitionBuilder for the path.
            if (type.equalsIgnoreCase("CDRV"))
                equipmentFilePath = "drivers" + File.separator + equipmentName + ".driver";
            else
                equipmentFilePath = EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);

            // get XSL and Param XML files
            xslFileName = CJProductDirectories.getXmlfilesDir() +  File.separator + "xsl" + File.separator + "lvl5" + File.separator + "InteropStatParamPage.xsl";
            // This names the entry inside the archive that feeds the stylesheet.
            paramXMLFileName = equipmentName + "_parameters.xml";

            ZippedFile zip = new ZippedFile(Core.getSystemDirectory().getCanonicalPath() + File.separator + equipmentFilePath);

            // Checked before any entry is read, so the message can name the file kind and its
            // relative path.
            if (!zip.exists())
            {
                String typeName = type.equalsIgnoreCase("CDRV") ? "Driver" : "Control program";
                throw new InvalidGCPNodeException(typeName + " file \"" + equipmentFilePath + "\" does not exist on disk");
            }

            try
            {
                InputStream paramXMLInStream = zip.getInputStream(paramXMLFileName);
                AsciiToUnicodeReader paramXMLReader = new AsciiToUnicodeReader(paramXMLInStream);

                try
                {
                    // The transformed page goes into the in-memory buffer that is decoded after
                    // the archive is closed.
                    XslTransformer.transform(paramXMLReader, xslFileName, output);
                }
                catch (TransformerConfigurationException e)
                {
                    if (trace.general)
                    {
                        trace.error("Transformer Configuration error", e);
                    }
                    // The cause is only logged here and is not attached to the thrown exception.
                    throw new InvalidGCPNodeException("Transformer Configuration error");
                }
                catch (TransformerException e)
                {
                    if (trace.general)
                    {
                        trace.error("Transformation failed.", e);
                    }
                    throw new InvalidGCPNodeException("Transformation failed.");
                }
                finally
                {
                    // The raw entry stream and the reader wrapping it are both closed, whether or
                    // not the transform succeeded.
                    IOUtils.closeQuietly(paramXMLInStream);
                    paramXMLReader.close();
                }
            }
            finally
            {
                // The archive is closed even when the transform throws.
                zip.close();
            }

            // The buffered bytes are decoded as UTF-8.
            retVal = output.toString("UTF-8");
        }
        catch (IOException e)
        {
            // Any IOException from the steps above, including resolving the canonical path or
            // decoding, gets this message with the cause chained.
            String msg = "Failed to get the " + equipmentName + " stream from the .equipment file";    //TODO Move string to resource
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new InvalidGCPNodeException(msg, e);
        }

        // prepend the byte order mark
        return "\ufeff" + retVal;
    }
}
