package com.callazo.green.update.manifest;

import com.callazo.green.update.NonClosingInputStream;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.wrapper.WrapperManager;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;

/**
 * Reads manifest.xml documents and creates new manifests, picking the manifest class that fits the
 * update type.
 */
public class ManifestFactory
{
    private static final String TYPE_TAG = "TYPE";

    private ManifestFactory()
    {
    }

    /**
     * Reads and validates a manifest without closing the stream, which may be an archive
     * positioned on the manifest entry.
     */
    @NotNull
    public static Manifest read(@NotNull InputStream in) throws IOException
    {
        Document doc;
        try
        {
            // Wrapped so that a close during parsing does not reach the caller's stream.
            doc = WrapperManager.getInstance().getXmlHelperWrapper().JDOMParse(new NonClosingInputStream(in));
        }
        catch (JDOMException e)
        {
            throw new ManifestException("Manifest is not well-formed XML", e);
        }
        // Covers a parser result of null as well as a document without a root.
        if (doc == null || !doc.hasRootElement())
            throw new ManifestException("Manifest is empty");

        // Trimmed text, so a whitespace-only TYPE counts as missing.
        String typeText = doc.getRootElement().getChildTextTrim(TYPE_TAG);
        if (typeText == null || typeText.length() == 0)
            throw new ManifestException("Update type missing");
        UpdateType type;
        try
        {
            // valueOf matches constant names exactly and case-sensitively, so "langpack" is
            // rejected where "LangPack" is accepted.
            type = UpdateType.valueOf(typeText);
        }
        catch (IllegalArgumentException e)
        {
            throw new ManifestException("Unknown update type '" + typeText + "'", e);
        }

        ManifestAbstract manifest = create(type, doc);
        // Validated only after the subclass is chosen, so type-specific requirements apply.
        manifest.validate();
        return manifest;
    }

    /**
     * Like read, then closes the stream.
     */
    @NotNull
    public static Manifest readAndClose(@NotNull InputStream in) throws IOException
    {
        try
        {
            return read(in);
        }
        finally
        {
            // Closes the stream even when parsing or validation throws.
            in.close();
        }
    }

    /**
     * A blank manifest of the given type at the latest format version.
     */
    @NotNull
    public static Manifest createManifest(@NotNull UpdateType type)
    {
        ManifestAbstract manifest = create(type, null);
        // Set explicitly because a blank manifest has no document that carries its type.
        manifest.setType(type);
        return manifest;
    }

    private static ManifestAbstract create(UpdateType type, Document doc)
    {
        switch (type)
        {
            case LangPack:
                return doc == null ? new LangPackManifest() : new LangPackManifest(doc);
            // Image and Help updates share VersionManifest.
            case Image:
            case Help:
                return doc == null ? new VersionManifest() : new VersionManifest(doc);
            // Every other type, including any constant added later, falls through to
            // PatchManifest.
            default:
                return doc == null ? new PatchManifest() : new PatchManifest(doc);
        }
    }
}
