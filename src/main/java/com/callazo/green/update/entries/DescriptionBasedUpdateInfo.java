package com.callazo.green.update.entries;

import com.callazo.green.update.UpdateType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Record of a patch, service pack or driver update, identified to users by its description.
 */
public class DescriptionBasedUpdateInfo extends UpdateInfo
{
    private static final String DESCRIPTION_TAG = "DESCRIPTION";

    private final String description;

    public DescriptionBasedUpdateInfo(@NotNull UpdateType type, String fileName, String createdDate, String dateApplied, String notes, String description)
    {
        super(type, fileName, createdDate, dateApplied, notes);
        this.description = description;
    }

    DescriptionBasedUpdateInfo(@NotNull UpdateType type, @NotNull Element element)
    {
        super(type, element);
        // A missing element gives null and a blank one gives ""; getDescription falls back to the
        // file name for both.
        this.description = element.getChildTextTrim(DESCRIPTION_TAG);
    }

    /**
     * Falls back to the file name when the update had no description.
     */
    @NotNull
    public String getDescription()
    {
        return description == null || description.length() == 0 ? getFileName() : description;
    }

    @Override
    protected void addDetails(@NotNull Element element)
    {
        // A null description writes no element.
        addText(element, DESCRIPTION_TAG, description);
    }
}
