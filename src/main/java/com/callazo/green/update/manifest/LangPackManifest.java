/*
 * Manifest for language-pack updates, which ManifestFactory builds for UpdateType.LangPack. It
 * adds a LANGUAGE element to the version-based manifest, read and written through the inherited
 * text accessors. Its applyUpdate records a LangPackUpdateInfo that carries the version and
 * language along with the file name, dates and notes.
 */
package com.callazo.green.update.manifest;

import com.callazo.green.update.entries.LangPackUpdateInfo;
import com.callazo.green.update.information.UpdateInfoFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

/**
 * Manifest of a language pack: a version plus the language it installs.
 */
public class LangPackManifest extends VersionManifest
{
    protected static final String LANGUAGE_TAG = "LANGUAGE";

    public LangPackManifest()
    {
        super();
    }

    public LangPackManifest(@NotNull Document doc)
    {
        super(doc);
    }

    @NotNull
    public String getLanguage()
    {
        // Passes "" as the fallback, so a manifest without a LANGUAGE element still returns a
        // non-null string.
        return getText(LANGUAGE_TAG, "");
    }

    public void setLanguage(@NotNull String language)
    {
        setText(LANGUAGE_TAG, language);
    }

    @Override
    public void applyUpdate()
    {
        try
        {
            updateInfoFile.addUpdateInfo(new LangPackUpdateInfo(getFileName(), UpdateInfoFile.createdDateText(this),
                                                                UpdateInfoFile.formatAppliedDate(new Date()), getText(NOTES_TAG),
                                                                getUpdateVersion(), getLanguage()));
        }
        catch (IOException e)
        {
            // applyUpdate declares no checked exceptions, so an IOException from recording the
            // entry is rethrown wrapped as an unchecked exception.
            throw new UncheckedIOException(e);
        }
    }
}
