package com.callazo.green.common.foundation.glyph;

import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the glyph sets an application can draw text with: the vector glyph sets read from glyph set
 * files, each drawn at a few native sizes, and the fonts loaded by hand from the language packs.
 * Hands out a glyph set for a name, style and size.
 */
public class GlyphLord
{
    /**
     * The vector glyph sets by name, each by its native size.
     */
    private final Map<String, TreeMap<Integer, GlyphSet>> vectorGlyphSets = new LinkedHashMap<String, TreeMap<Integer, GlyphSet>>();

    /**
     * The fonts added by addManuallyLoadedFont, by font name.
     */
    private final Map<String, Font> manuallyLoadedFonts = new LinkedHashMap<String, Font>();

    /**
     * Only subclasses and classes of this package can create one.
     */
    protected GlyphLord()
    {
    }

    /**
     * Adds a vector glyph set; a set of the same name and native size replaces the former one.
     * Null (a file that could not be read) is ignored.
     */
    public synchronized void addGlyphSet(GlyphSet glyphSet)
    {
        // All methods lock the lord, so glyph sets may be added while other threads look them up.
        if (glyphSet == null)
            return;
        TreeMap<Integer, GlyphSet> bySize = vectorGlyphSets.get(glyphSet.getName());
        if (bySize == null)
        {
            bySize = new TreeMap<Integer, GlyphSet>();
            vectorGlyphSets.put(glyphSet.getName(), bySize);
        }
        // A set of the same name and native size replaces the former one; sets at other sizes
        // stay.
        bySize.put(glyphSet.getNativeSize(), glyphSet);
    }

    /**
     * Adds a font that was loaded from a file rather than installed in the system, so that it can
     * be found by name.
     */
    public synchronized void addManuallyLoadedFont(Font font)
    {
        if (font != null)
            manuallyLoadedFonts.put(font.getName(), font);
    }

    /**
     * @return the glyph set of that name in that style and size: a vector glyph set drawn at the
     *         native size closest to the size, else a hand-loaded or system font of that name
     */
    public synchronized GlyphSet getGlyphSet(String name, int style, int size)
    {
        TreeMap<Integer, GlyphSet> bySize = vectorGlyphSets.get(name);
        // A vector set wins over a hand-loaded font of the same name, and that wins over a system
        // font.
        if (bySize != null && !bySize.isEmpty())
            return closest(bySize, size).derive(style, size);
        Font font = manuallyLoadedFonts.get(name);
        if (font != null)
            return new GlyphSet(font.deriveFont(style, (float) size));
        // AWT gives its default font for an unknown name rather than failing.
        return new GlyphSet(new Font(name, style, size));
    }

    private static GlyphSet closest(TreeMap<Integer, GlyphSet> bySize, int size)
    {
        Map.Entry<Integer, GlyphSet> floor = bySize.floorEntry(size);
        Map.Entry<Integer, GlyphSet> ceiling = bySize.ceilingEntry(size);
        // A size below the smallest native size takes the smallest set, and one above the largest
        // takes the largest.
        if (floor == null)
            return ceiling.getValue();
        if (ceiling == null)
            return floor.getValue();
        // On a tie, the smaller native size is taken.
        return (size - floor.getKey() <= ceiling.getKey() - size) ? floor.getValue() : ceiling.getValue();
    }

    /**
     * @return the sizes a vector glyph set of that name is drawn at, smallest first, or null when
     *         the name is not a vector glyph set and any size may be used
     */
    public synchronized List<Integer> getRestrictedSizes(String name)
    {
        TreeMap<Integer, GlyphSet> bySize = vectorGlyphSets.get(name);
        // A known name always has at least one size, since addGlyphSet never leaves an empty map.
        if (bySize == null)
            return null;
        // A copy of the sizes, ascending since the map is a TreeMap.
        return new ArrayList<Integer>(bySize.keySet());
    }

    /**
     * @return one plain glyph set of the given size for each vector glyph set, each hand-loaded
     *         font and each font chosen for a language, without repeating a name
     */
    public synchronized List<GlyphSet> getAllAvailableGlyphSets(LanguageFontRelations languageFontRelations, int size)
    {
        Map<String, GlyphSet> result = new LinkedHashMap<String, GlyphSet>();
        // Names keep the order in which they were added, and vector sets come first. A hand-loaded
        // font named like a vector set adds nothing, since getGlyphSet would give the vector set
        // anyway.
        for (String name : vectorGlyphSets.keySet())
            result.put(name, getGlyphSet(name, Font.PLAIN, size));
        for (String name : manuallyLoadedFonts.keySet())
            if (!result.containsKey(name))
                result.put(name, getGlyphSet(name, Font.PLAIN, size));
        if (languageFontRelations != null)
        {
            for (LanguageFontRelation relation : languageFontRelations.getLanguageFontRelations())
            {
                Font font = relation.getFont();
                if (font != null && !result.containsKey(font.getName()))
                    result.put(font.getName(), getGlyphSet(font.getName(), Font.PLAIN, size));
            }
        }
        // An unmodifiable snapshot.
        return Collections.unmodifiableList(new ArrayList<GlyphSet>(result.values()));
    }
}
