package com.callazo.green.common.foundation.languages;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the TrueType/OpenType fonts that language packs carry and remembers, per language, the
 * first font of its pack as that language's default font.
 */
public class LanguagePackFontLord
{
    private final List<Font> manuallyLoadedFonts = new ArrayList<Font>();
    private final Map<String, Font> defaultFonts = new HashMap<String, Font>();

    /**
     * Loads every font file (.ttf, .otf) in the language pack and registers it with the graphics
     * environment. A font that cannot be read is reported and skipped.
     *
     * @param languagePack the pack
     * @param locale language of the pack
     */
    public synchronized void initializeForLocale(ZipFile languagePack, Locale locale)
    {
        Enumeration<? extends ZipEntry> entries = languagePack.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();
            // Lower-cased so ".TTF" and ".OTF" also match. The original name is kept for the
            // report.
            String name = entry.getName().toLowerCase();
            if (entry.isDirectory() || !(name.endsWith(".ttf") || name.endsWith(".otf")))
            {
                continue;
            }
            try (InputStream stream = languagePack.getInputStream(entry))
            {
                Font font = Font.createFont(Font.TRUETYPE_FONT, stream);
                // A face name already loaded from any pack is not listed or registered twice, but
                // the font can still become this language's default.
                if (!containsFontNamed(font.getFontName()))
                {
                    manuallyLoadedFonts.add(font);
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
                }
                // Keyed by language code alone, so zh_CN and zh_TW share one default. The first
                // readable font in entry order wins, and later fonts or packs never replace it.
                if (!defaultFonts.containsKey(locale.getLanguage()))
                {
                    defaultFonts.put(locale.getLanguage(), font);
                }
            }
            catch (Exception e)
            {
                // A failure skips only this entry. Later fonts of the pack still load.
                System.out.println("Failed to load font '" + entry.getName() + "' of language pack " + languagePack.getName() + ": " + e);
            }
        }
    }

    /**
     * Called only from initializeForLocale, which holds the lock. A linear scan by face name.
     */
    private boolean containsFontNamed(String fontName)
    {
        for (Font font : manuallyLoadedFonts)
        {
            if (font.getFontName().equals(fontName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the fonts loaded from language packs
     */
    public synchronized List<Font> getManuallyLoadedFonts()
    {
        // A snapshot, so callers can iterate while other packs load.
        return Collections.unmodifiableList(new ArrayList<Font>(manuallyLoadedFonts));
    }

    /**
     * @param locale language wanted
     * @param size point size
     * @return the language pack's font for the locale's language, else the default font, at the
     * given size
     */
    public synchronized Font getDefaultFont(Locale locale, int size)
    {
        Font font = defaultFonts.get(locale.getLanguage());
        if (font == null)
        {
            font = LanguageFontRelations.FONT_DEFAULT;
        }
        // A font read with Font.createFont has size 1, so the font is always derived to the size
        // asked, e.g. 12 gives a plain 12-point font.
        return font.deriveFont(Font.PLAIN, (float) size);
    }
}
