package com.callazo.green.core.trend;

/**
 * Argument of a request to delete the trends of a trend log: the kind of deletion asked for and
 * the source path of the trend log.
 */
public class TrendsDeleteRequestContainer
{
    private final int deleteType;
    private final String trendLogSourcePath;

    /**
     * Both values are stored unchecked; the path may be null.
     */
    public TrendsDeleteRequestContainer(int deleteType, String trendLogSourcePath)
    {
        this.deleteType = deleteType;
        this.trendLogSourcePath = trendLogSourcePath;
    }

    public int getDeleteType()
    {
        return deleteType;
    }

    public String getTrendLogSourcePath()
    {
        return trendLogSourcePath;
    }
}
