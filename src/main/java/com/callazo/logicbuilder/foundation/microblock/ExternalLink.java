package com.callazo.logicbuilder.foundation.microblock;

/**
 * A link from a definition's "external-links" section: the element at the source path is copied
 * under the element at the destination path when definitions are merged.
 */
public class ExternalLink
{
    /**
     * Kept as given. The writer puts both paths into a "link" element and leaves out a null one.
     */
    private String sourcePath;
    private String destinationPath;

    public ExternalLink(String sourcePath, String destinationPath)
    {
        this.sourcePath = sourcePath;
        this.destinationPath = destinationPath;
    }

    public String getSourcePath()
    {
        return sourcePath;
    }

    public String getDestinationPath()
    {
        return destinationPath;
    }
}
