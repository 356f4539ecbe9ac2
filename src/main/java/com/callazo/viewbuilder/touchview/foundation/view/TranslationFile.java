package com.callazo.viewbuilder.touchview.foundation.view;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

/**
 * A translation file carried inside a custom touch view: its file name and its text. Two
 * translation files are equal when they have the same name, so a newer file replaces an older one.
 */
public class TranslationFile
{
    private final String name;
    private final String content;

    /**
     * Reads the file's text (UTF-8); the name is the file's name.
     */
    public TranslationFile(File file) throws IOException
    {
        // Only the file's own name is kept, without its directory.
        this(file.getName(), Files.readAllBytes(file.toPath()));
    }

    public TranslationFile(String name, byte[] content)
    {
        // Malformed UTF-8 sequences are decoded as replacement characters, not rejected.
        this(name, new String(content, StandardCharsets.UTF_8));
    }

    public TranslationFile(String name, String content)
    {
        this.name = name;
        // Null content is stored as "", so getContent does not return null.
        this.content = content == null ? "" : content;
    }

    public String getName()
    {
        return name;
    }

    public String getContent()
    {
        return content;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Content is ignored here. Set.add leaves an equal element in place, so keeping the newer
        // text means removing the old entry first.
        return obj instanceof TranslationFile && Objects.equals(name, ((TranslationFile) obj).name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
