package com.callazo.green.common.foundation.bundle;

/**
 * The well-known entries of a bundle (view, equipment or touchview file), by entry name.
 */
public enum Entry
{
    info("info.xml"),
    marker("marker"),
    preview("preview.png"),
    /**
     * Constant names differ from entry names, so look an entry up by getEntryName, not valueOf.
     */
    download_signature("download.signature");

    private final String entryName;

    private Entry(String entryName)
    {
        this.entryName = entryName;
    }

    public String getEntryName()
    {
        return entryName;
    }

    /**
     * @return the entry name
     */
    public String toString()
    {
        return entryName;
    }

    /**
     * @return whether the entry is one of the well-known entries, which go ciphered into a bundle
     */
    public static boolean shouldEncrypt(String entryName)
    {
        for (Entry entry : values())
        {
            // Case is ignored, so INFO.XML counts too. A name with a folder before it does not
            // match.
            if (entry.entryName.equalsIgnoreCase(entryName))
            {
                return true;
            }
        }
        return false;
    }
}
