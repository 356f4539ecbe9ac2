/*
 * Manifest for updates identified by a content version. ManifestFactory uses it for Image and Help
 * updates, and LangPackManifest extends it. It keeps that version in a VERSION element. Its
 * applyUpdate records a VersionBasedUpdateInfo holding the update type, file name, created date,
 * the current time as the applied date, the notes and the version.
 */
package com.callazo.green.update.manifest;

import com.callazo.green.update.entries.VersionBasedUpdateInfo;
import com.callazo.green.update.information.UpdateInfoFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

/**
 * Manifest of an update identified by a version (graphics library and help updates).
 */
public class VersionManifest extends ManifestAbstract
{
    protected static final String VERSION_TAG = "VERSION";

    public VersionManifest()
    {
        super();
    }

    public VersionManifest(@NotNull Document doc)
    {
        super(doc);
    }

    /**
     * The version of the update's content (not the manifest format version).
     */
    @NotNull
    public String getUpdateVersion()
    {
        // Uses "" as the getText fallback, so a manifest without a VERSION element still returns a
        // non-null string.
        return getText(VERSION_TAG, "");
    }

    public void setUpdateVersion(@NotNull String version)
    {
        setText(VERSION_TAG, version);
    }

    @Override
    public void applyUpdate()
    {
        try
        {
            updateInfoFile.addUpdateInfo(new VersionBasedUpdateInfo(getType(), getFileName(), UpdateInfoFile.createdDateText(this),
                                                                    UpdateInfoFile.formatAppliedDate(new Date()), getText(NOTES_TAG), getUpdateVersion()));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
