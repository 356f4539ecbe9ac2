/*
 * Adds a version to the common update record, read back from an UPDATE element's trimmed VERSION
 * text. A missing version becomes "" in both constructors, so getVersion never returns null.
 */
package com.callazo.green.update.entries;

import com.callazo.green.update.UpdateType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Record of an update identified by a version, such as a graphics library or help update.
 */
public class VersionBasedUpdateInfo extends UpdateInfo
{
    protected static final String VERSION_TAG = "VERSION";

    private final String version;

    public VersionBasedUpdateInfo(@NotNull UpdateType type, String fileName, String createdDate, String dateApplied, String notes, String version)
    {
        super(type, fileName, createdDate, dateApplied, notes);
        this.version = version == null ? "" : version;
    }

    /**
     * UpdateInfo.fromElement uses this constructor for Image and Help records.
     */
    VersionBasedUpdateInfo(@NotNull UpdateType type, @NotNull Element element)
    {
        super(type, element);
        String text = element.getChildTextTrim(VERSION_TAG);
        this.version = text == null ? "" : text;
    }

    @NotNull
    public String getVersion()
    {
        return version;
    }

    @Override
    protected void addDetails(@NotNull Element element)
    {
        // Since version is never null, every saved record gets a VERSION element, even an empty
        // one.
        addText(element, VERSION_TAG, version);
    }
}
