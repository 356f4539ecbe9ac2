package com.callazo.green.core.pagebuilders;

/**
 * Why a CJV view does not fit this server: the view version it asks for, the version the server
 * supports, and whether the mismatch is an error (the view needs that version) or only a warning
 * (some of its features need it).
 */
public class CjvVersionMismatchInfo
{
    private final String requiredVersion;
    private final String supportedVersion;
    private final boolean mismatchError;

    /**
     * The versions are kept as the strings given; nothing here compares or parses them.
     */
    public CjvVersionMismatchInfo(String requiredVersion, String supportedVersion, boolean mismatchError)
    {
        this.requiredVersion = requiredVersion;
        this.supportedVersion = supportedVersion;
        this.mismatchError = mismatchError;
    }

    public String getRequiredVersion()
    {
        return requiredVersion;
    }

    public String getSupportedVersion()
    {
        return supportedVersion;
    }

    /** True when the view cannot be shown on this version, false when only some features are missing. */
    public boolean showMismatchError()
    {
        return mismatchError;
    }

    /**
     * Only the two versions appear; whether it is an error or a warning is left out of the text.
     */
    public String toString()
    {
        return "view requires version " + requiredVersion + ", server supports " + supportedVersion;
    }
}
