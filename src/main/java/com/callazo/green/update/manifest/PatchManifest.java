/*
 * Manifest for patch-style updates, which ManifestFactory builds for every update type other than
 * LangPack, Image and Help. It adds a DESCRIPTION element. getDescription substitutes the file
 * name when that element is null or empty. applyUpdate records a DescriptionBasedUpdateInfo with
 * the type, file name, created and applied dates, notes and description.
 */
package com.callazo.green.update.manifest;

import com.callazo.green.update.entries.DescriptionBasedUpdateInfo;
import com.callazo.green.update.information.UpdateInfoFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

/**
 * Manifest of a patch, service pack or driver update; such updates carry a description.
 */
public class PatchManifest extends ManifestAbstract
{
    protected static final String DESCRIPTION_TAG = "DESCRIPTION";

    public PatchManifest()
    {
        super();
    }

    public PatchManifest(@NotNull Document doc)
    {
        super(doc);
    }

    /**
     * Falls back to the file name when the manifest has no description.
     */
    @NotNull
    public String getDescription()
    {
        String description = getText(DESCRIPTION_TAG);
        // For example, a manifest with an empty DESCRIPTION and the file name "fix.update" reports
        // "fix.update".
        return description == null || description.length() == 0 ? getFileName() : description;
    }

    public void setDescription(@NotNull String description)
    {
        setText(DESCRIPTION_TAG, description);
    }

    @Override
    public void applyUpdate()
    {
        try
        {
            // Records the raw DESCRIPTION text rather than getDescription(), so the stored entry
            // gets no file-name fallback.
            updateInfoFile.addUpdateInfo(new DescriptionBasedUpdateInfo(getType(), getFileName(), UpdateInfoFile.createdDateText(this),
                                                                        UpdateInfoFile.formatAppliedDate(new Date()), getText(NOTES_TAG), getText(DESCRIPTION_TAG)));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
