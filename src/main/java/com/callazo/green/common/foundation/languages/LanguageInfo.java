package com.callazo.green.common.foundation.languages;

import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * The texts, images and font of one language: a resource lookup bound to the locale and font of a
 * LanguageFontRelation. Texts are found by key; missing keys give null.
 */
public class LanguageInfo
{
    private ResourceLookup resourceLookup;
    private LanguageFontRelation languageFontRelation;

    public LanguageInfo(ResourceLookup resourceLookup, LanguageFontRelation languageFontRelation)
    {
        this.resourceLookup = resourceLookup;
        this.languageFontRelation = languageFontRelation;
    }

    /**
     * Copies the other info; the font relation is copied too, so later changes to it do not show
     * here.
     */
    public LanguageInfo(LanguageInfo other)
    {
        this(other.resourceLookup, other.languageFontRelation == null ? null : other.languageFontRelation.copy());
    }

    public ResourceLookup getResourceLookup()
    {
        return resourceLookup;
    }

    public LanguageFontRelation getLanguageFontRelation()
    {
        return languageFontRelation;
    }

    public Locale getLocale()
    {
        // Without a relation, the info falls back to English and the default font.
        return languageFontRelation != null ? languageFontRelation.getLocale() : Locale.ENGLISH;
    }

    public Font getFont()
    {
        return languageFontRelation != null ? languageFontRelation.getFont() : LanguageFontRelations.FONT_DEFAULT;
    }

    /**
     * @param resourceKey key of the text
     * @return the text in this language (or the default language), null if the key is unknown
     */
    public String getText(String resourceKey)
    {
        return resourceLookup.getText(getLocale(), resourceKey);
    }

    /**
     * The text of the key used as a MessageFormat pattern with the given arguments ({0}, {1}...).
     *
     * @return the formatted text, null if the key is unknown
     */
    public String getText(String resourceKey, Object... arguments)
    {
        String pattern = getText(resourceKey);
        // Without arguments, the pattern is returned raw and MessageFormat quoting is not applied:
        // "It''s {0}" stays as is. With an argument, the same pattern gives "It's x".
        if (pattern == null || arguments == null || arguments.length == 0)
        {
            return pattern;
        }
        // The locale sets how arguments are formatted, e.g. 1234 shows as "1,234" in English and
        // "1.234" in German.
        MessageFormat format = new MessageFormat(pattern, getLocale());
        return format.format(arguments);
    }

    public ImageIcon getImageIcon(String resourceKey)
    {
        return resourceLookup.getImageIcon(getLocale(), resourceKey);
    }

    /**
     * @return the image of the key, null if there is none
     */
    public Image getImage(String resourceKey)
    {
        // A buffered image is preferred. The icon is only the fallback.
        BufferedImage image = resourceLookup.getBufferedImage(getLocale(), resourceKey);
        if (image != null)
        {
            return image;
        }
        ImageIcon icon = getImageIcon(resourceKey);
        return icon != null ? icon.getImage() : null;
    }

    public BufferedImage getBufferedImage(String resourceKey)
    {
        return resourceLookup.getBufferedImage(getLocale(), resourceKey);
    }

    public KeyStroke getKeyStroke(String resourceKey)
    {
        return resourceLookup.getKeyStroke(getLocale(), resourceKey);
    }

    public void visitResources(ResourceLookup.ResourceVisitor visitor)
    {
        resourceLookup.visitResources(visitor, getLocale());
    }

    /**
     * Reads an image from the class path, not from the language resources.
     *
     * @param path class path of the image; a missing leading slash is added
     * @return the image, or null if it is missing or unreadable
     */
    public BufferedImage readImageAsResource(String path)
    {
        // A leading slash makes the path absolute. Without it, getResourceAsStream would look
        // relative to this class's package.
        String resourcePath = path.startsWith("/") ? path : "/" + path;
        try (InputStream stream = LanguageInfo.class.getResourceAsStream(resourcePath))
        {
            return stream == null ? null : ImageIO.read(stream);
        }
        catch (Exception e)
        {
            // Any read failure gives null, just as a missing resource does.
            return null;
        }
    }

    /**
     * @see #readImageAsResource(String)
     */
    public ImageIcon readImageIconAsResource(String path)
    {
        BufferedImage image = readImageAsResource(path);
        return image == null ? null : new ImageIcon(image);
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof LanguageInfo))
        {
            return false;
        }
        LanguageInfo info = (LanguageInfo) other;
        // Lookups are compared by identity, so infos from two different lords differ even for the
        // same locale and font.
        return resourceLookup == info.resourceLookup
                && (languageFontRelation == null ? info.languageFontRelation == null : languageFontRelation.equals(info.languageFontRelation));
    }

    public int hashCode()
    {
        // Hashes only the relation. This stays consistent with equals, because equal infos have
        // equal relations.
        return languageFontRelation == null ? 0 : languageFontRelation.hashCode();
    }
}
