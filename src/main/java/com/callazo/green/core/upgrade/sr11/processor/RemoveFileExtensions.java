/*
 * When a node's parameters say to run a report, strips from the filename parameter the extension
 * that matches the chosen report format and keeps the rest of the name. Any error stops the
 * upgrade, for example a missing child, a runreport node that is not boolean, or a bad format
 * index.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.core.data.BooleanData;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.repactions.FileWriteRARequestProcessor;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

/**
 * Remove the file extension from the filename parameter.
 */
public class RemoveFileExtensions implements Processor
{

    @Override
    public void execute(CoreNode node)
    {
        try
        {
            CoreNode paramNode = node.getChild("parameters");
            BooleanData runReportNode = (BooleanData) paramNode.getChild("runreport");
            if (runReportNode.getValue())
            {
                CoreNode fileNameNode = paramNode.getChild("filename");
                String fileName = fileNameNode.getValueString();
                // reportformat holds an index into REPORT_EXTENSIONS; a non-numeric or
                // out-of-range value throws here and is wrapped below.
                int extIndex = Integer.parseInt(paramNode.getChild("reportformat").getValueString());
                String extension = FileWriteRARequestProcessor.REPORT_EXTENSIONS[extIndex];
                String lowerFileName = fileName.toLowerCase();
                // Matching uses the lowercased name. For format index 2, a name that does not end
                // in the table entry is also checked for .html and then for .htm.
                if (lowerFileName.endsWith(extension))
                    removeExtension(fileNameNode, extension);
                else if(extIndex == 2)      // If we have HTML.then this could also be .htm
                    if (lowerFileName.endsWith(".html"))
                        removeExtension(fileNameNode, ".html");                    
                    else if (lowerFileName.endsWith(".htm"))
                        removeExtension(fileNameNode, ".htm");
            }
        } catch(Exception e)
        {
            throw new UpgradeFailedException(e.getMessage(), e); // something is corrupt
        }
    }


    private void removeExtension(CoreNode fileNameNode, String currentExtension)
    {
        String fileName = fileNameNode.getValueString();
        String lowerFileName = fileName.toLowerCase();

        int index = lowerFileName.lastIndexOf(currentExtension);

        // The index found in the lowercased copy is used to cut the original string, so its case
        // is kept: Daily.HTM with .htm gives Daily.
        fileName = fileName.substring(0, index);

        fileNameNode.setValueString(fileName);
    }

}
