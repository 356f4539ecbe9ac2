/*
 * Builds the lvl5 status page for a control program or driver. generatePage reads the
 * "<name>_status.xml" entry from the zipped equipment or driver file and runs it through the
 * InteropStatParamPage.xsl stylesheet. getActionInfo gives the portable path of the page under the
 * system directory's status/lvl5 folder. A gcp type of CDRV selects drivers/<name>.driver, and any
 * other type uses the equipment file path. Open, read and transform failures reach the caller as
 * InvalidGCPNodeException.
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

@SuppressWarnings("unused")
public class StatusPageBuilder_lvl5 implements PageBuilder
{
    private static final CJTrace trace = new CJTrace(StatusPageBuilder_lvl5.class);

    @Override
    public boolean sendError()
    {
        return true;
    }

    @Override
    public ActionInfo getActionInfo(String baseFileName)
    {
    	// For a baseFileName of "ahu" this builds status/lvl5/ahu_status, then adds the JSP suffix
    	// and resolves it against the system directory.
    	StringBuffer filePath=new StringBuffer("status");
    	filePath.append(File.separator);
    	filePath.append("lvl5");
    	filePath.append(File.separator);
    	filePath.append(baseFileName);
    	filePath.append("_status");
    	URLUtilities.addJSPSuffix(filePath);
    	File file = new File(Core.getSystemDirectory(),filePath.toString());
        return new JspActionInfo("properties", "default",
                "default", "status", PlatformUtility.makePortablePath(file), false,
                                 "lvl5");
    }


    /**
     *
     * @throws com.callazo.green.core.pagebuilders.InvalidGCPNodeException if the equipment or driver file is
     * missing or can't be read
     * @return the status page, prefixed with a byte order mark
     */
    @Override
    public String generatePage(CoreNode gcpNode, String equipmentName) throws InvalidGCPNodeException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // A missing type attribute becomes "", which never matches CDRV and so falls through to
        // the equipment file path.
        String type = gcpNode.getAttribute(CoreNode.GCP_TYPE, "");

        String retVal;

        try
        {
            String equipmentFilePath;

            // The comparison ignores case, so "cdrv" and "CDRV" both select the drivers folder.
            if(type.equalsIgnoreCase("CDRV"))
                equipmentFilePath = "drivers" + File.separator + equipmentName + ".driver";
            else
                equipmentFilePath = EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);

            String xslFileName = CJProductDirectories.getXmlfilesDir() + File.separator
                    + "xsl" + File.separator + "lvl5" + File.separator
                    + "InteropStatParamPage.xsl";

            String statusXMLFileName = equipmentName + "_status.xml";

            // The existence check comes before any entry is read, so a missing file gets a message
            // that names whether it was a driver or a control program.
            ZippedFile zip = new ZippedFile(Core.getSystemDirectory().getCanonicalPath() + File.separator + equipmentFilePath);

            if(!zip.exists())
            {
                String typeName = type.equalsIgnoreCase("CDRV") ? "Driver" : "Control program";
                throw new InvalidGCPNodeException(typeName + " file \"" + equipmentFilePath + "\" does not exist on disk");
            }
            try
            {
                // The stream and its reader are closed in the finally block whether the transform
                // succeeds or throws.
                InputStream statusXMLInStream = zip.getInputStream(statusXMLFileName);
                AsciiToUnicodeReader statusXMLReader = new AsciiToUnicodeReader(statusXMLInStream);
                try
                {
                    // The transformed page is written into the in-memory output buffer.
                    // Configuration and transform errors are logged only when general tracing is
                    // on, and are always rethrown wrapped.
                    XslTransformer.transform(statusXMLReader, xslFileName, output);
                }
                catch(TransformerConfigurationException e)
                {
                    if(trace.general)
                        trace.error("Transformer Configuration error", e);
                    throw new InvalidGCPNodeException("Transformer Configuration error", e);
                }
                catch(TransformerException e)
                {
                    if(trace.general)
                        trace.error("Transformation failed.", e);
                    throw new InvalidGCPNodeException("Transformation failed.", e);
                }
                finally
                {
                    IOUtils.closeQuietly(statusXMLInStream);
                    statusXMLReader.close();
                }
            }

            catch(InvalidGCPNodeException e)
            {
                // The exception is printed and rethrown unchanged, and the outer finally still
                // closes the zip.
                e.printStackTrace();
                throw e;
            }
            finally
            {
                zip.close();
            }

            // The buffered bytes are decoded as UTF-8 only after the zip has been closed.
            retVal = output.toString("UTF-8");
        }
        catch(IOException e)
        {
            // This catches IOExceptions from opening the zip, reading the status entry, closing,
            // or decoding, and wraps them with a message naming the equipment.
            String msg = "Failed to get the " + equipmentName
                    + " stream from the .equipment file";
            if(trace.general)
                trace.error(msg, e);
            throw new InvalidGCPNodeException(msg, e);
        }

        // put the byte order mark at the beginning of the page so that it is read as UTF-8
        return "\ufeff" + retVal;
    }
}
