package com.callazo.green.common.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the dragged files out of a drag: a file list, or (as some desktops send) text with one
 * file URI per line.
 */
public class DragAndDropUtility
{
    private DragAndDropUtility()
    {
    }

    /**
     * @param flavors the flavors the drag offers now
     * @return the files; empty if the drag holds none or they cannot be read yet
     */
    public static List<File> getFiles(Transferable transferable, DataFlavor[] flavors)
    {
        List<File> files = new ArrayList<File>();
        try
        {
            // A file list is preferred over URI text when a drag offers both.
            for (DataFlavor flavor : flavors)
            {
                if (flavor.isFlavorJavaFileListType())
                {
                    // Each element is cast to File. A non-File element ends in the catch and
                    // yields an empty list.
                    for (Object file : (List<?>) transferable.getTransferData(flavor))
                    {
                        files.add((File) file);
                    }
                    return files;
                }
            }
            for (DataFlavor flavor : flavors)
            {
                if (flavor.isRepresentationClassReader() && "text".equals(flavor.getPrimaryType()) && "uri-list".equals(flavor.getSubType()))
                {
                    java.io.BufferedReader reader = new java.io.BufferedReader(flavor.getReaderForText(transferable));
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        line = line.trim();
                        // Only file: URIs are kept. Other lines, such as # comments or http links,
                        // are skipped.
                        if (line.startsWith("file:"))
                        {
                            // A malformed or non-local URI throws, emptying the whole result.
                            files.add(new File(new URI(line)));
                        }
                    }
                    return files;
                }
            }
        }
        catch (Exception e)
        {
            // during a drag the data may not be available; nothing is dropped then
            files.clear();
        }
        // Also reached when no flavor matches, giving an empty list.
        return files;
    }
}
