package com.callazo.green.common.foundation.serialize;

/**
 * Something saved in one of the file format versions.
 */
public interface FormatVersionable
{
    /**
     * The version the object is saved in.
     */
    public FormatVersion getFormatVersion();

    public void setFormatVersion(FormatVersion formatVersion);
}
