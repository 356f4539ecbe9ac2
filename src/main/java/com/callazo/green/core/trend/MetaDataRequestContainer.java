package com.callazo.green.core.trend;

/**
 * Argument of a trend metadata request: the source path of the trend log.
 */
public class MetaDataRequestContainer
{
    private final String sourcePath;

    /**
     * The path is stored as given; null is not checked.
     */
    public MetaDataRequestContainer(String sourcePath)
    {
        this.sourcePath = sourcePath;
    }

    public String getSourcePath()
    {
        return sourcePath;
    }
}
