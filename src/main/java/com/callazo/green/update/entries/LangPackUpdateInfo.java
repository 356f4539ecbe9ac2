/*
 * Adds the language a pack brings to the versioned update record. Both constructors turn a missing
 * language into "", and addDetails writes VERSION before LANGUAGE, so a stored language pack keeps
 * both values.
 */
package com.callazo.green.update.entries;

import com.callazo.green.update.UpdateType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Record of a language pack update: its version and the language it adds.
 */
public class LangPackUpdateInfo extends VersionBasedUpdateInfo
{
    private static final String LANGUAGE_TAG = "LANGUAGE";

    private final String language;

    public LangPackUpdateInfo(String fileName, String createdDate, String dateApplied, String notes, String version, String language)
    {
        super(UpdateType.LangPack, fileName, createdDate, dateApplied, notes, version);
        this.language = language == null ? "" : language;
    }

    LangPackUpdateInfo(@NotNull Element element)
    {
        super(UpdateType.LangPack, element);
        String text = element.getChildTextTrim(LANGUAGE_TAG);
        this.language = text == null ? "" : text;
    }

    @NotNull
    public String getLangPackLanguage()
    {
        return language;
    }

    @Override
    protected void addDetails(@NotNull Element element)
    {
        // UpdateInfo.fromElement rebuilds language packs through this class, and the parent
        // constructor reads VERSION back, so dropping this call would lose the version on the next
        // read.
        super.addDetails(element);
        addText(element, LANGUAGE_TAG, language);
    }
}
