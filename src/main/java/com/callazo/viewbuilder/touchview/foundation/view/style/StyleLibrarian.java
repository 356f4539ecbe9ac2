/*
 * Keeps a per-instance library of styles keyed by StyleKey in a TreeMap, seeded with seven shared
 * default styles. addStyle removes duplicates by visual equality, so equal styles share one key.
 * Before export, callers mark which keys are used and may number the keys in map order.
 * getStyleLibrary then returns decorated copies of the used styles, carrying the resource size set
 * by setFontSizesCategory. setStyleLibrary replaces the non-default entries with those from a
 * loaded list. Spring builds a fresh instance for each injection.
 */
package com.callazo.viewbuilder.touchview.foundation.view.style;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.color.TouchViewColor;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A StyleLibrarian is responsible for creating and storing styles in a library and assigning a code for retrieval of the
 * styles. TouchView and other builders can then assign the unique style key code to Controls instead of a Style
 * instance.
 */

@Component
@Scope("prototype")
public class StyleLibrarian {
    /**
     * Generated keys start at the library size plus this offset, which keeps them clear of the
     * default keys cskey0 to cskey6.
     */
    private static final int UNIQUE_STYLE_KEY_OFFSET = 100;
    private static final String STLYE_KEY_PREFIX = "cskey";

    private static final Color DEFAULT_COLOR = TouchViewColor.DefaultTextWhite.getColor();

    public static final StyleKey DEFAULT_LEFT_STYLE_KEY = new StyleKey(STLYE_KEY_PREFIX + 0);
    public static final StyleKey DEFAULT_CENTERED_STYLE_KEY = new StyleKey(STLYE_KEY_PREFIX + 1);
    public static final StyleKey DEFAULT_RIGHT_STYLE_KEY = new StyleKey(STLYE_KEY_PREFIX + 2);
    public static final StyleKey PRIME_VALUE_XLARGE_STYLE_KEY = new StyleKey(STLYE_KEY_PREFIX + 3);
    public static final StyleKey PRIME_VALUE_UNITS_STYLE_KEY = new StyleKey(STLYE_KEY_PREFIX + 4);
    public static final StyleKey PRIME_VALUE_DECIMAL_VALUE_STYLE_KEY = new StyleKey(STLYE_KEY_PREFIX + 5);
    public static final StyleKey DEFAULT_HEADER_STYLE_KEY = new StyleKey(STLYE_KEY_PREFIX + 6);

    /**
     * The default Style and StyleKey objects are static, so every librarian holds the same
     * instances. Used flags and indexes set on them by one librarian are seen by all the others.
     */
    public static final Style DEFAULT_LEFT_STYLE =
            new Style(DEFAULT_LEFT_STYLE_KEY, FontSizeType.Small, DEFAULT_COLOR, HorizontalAlignment.Left, VerticalAlignment.Top);
    /**
     * Visually equal to DEFAULT_LEFT_STYLE. addStyle with Small, the default color, Left and Top
     * therefore returns the key of whichever of the two comes first in the map's key order.
     */
    public static final Style DEFAULT_HEADER_STYLE =
            new Style(DEFAULT_HEADER_STYLE_KEY, FontSizeType.Small, DEFAULT_COLOR, HorizontalAlignment.Left, VerticalAlignment.Top);
    public static final Style DEFAULT_CENTERED_STYLE =
            new Style(DEFAULT_CENTERED_STYLE_KEY, FontSizeType.Small, DEFAULT_COLOR, HorizontalAlignment.Center, VerticalAlignment.Top);
    public static final Style DEFAULT_RIGHT_STYLE =
            new Style(DEFAULT_RIGHT_STYLE_KEY, FontSizeType.Small, DEFAULT_COLOR, HorizontalAlignment.Right, VerticalAlignment.Top);
    public static final Style PRIME_VALUE_XLARGE_STYLE =
            new Style(PRIME_VALUE_XLARGE_STYLE_KEY, FontSizeType.Prime_Value, DEFAULT_COLOR, HorizontalAlignment.Right, VerticalAlignment.Top);
    public static final Style PRIME_VALUE_UNITS_STYLE =
            new Style(PRIME_VALUE_UNITS_STYLE_KEY, FontSizeType.Prime_Value_Units, DEFAULT_COLOR, HorizontalAlignment.Right, VerticalAlignment.Top);
    public static final Style PRIME_VALUE_DECIMAL_VALUE_STYLE =
            new Style(PRIME_VALUE_DECIMAL_VALUE_STYLE_KEY, FontSizeType.Prime_Decimal_Value, DEFAULT_COLOR, HorizontalAlignment.Right, VerticalAlignment.Top);

    /**
     * Rebuilt by each addDefaultStyles call from a library that holds only the defaults at that
     * moment, so it always lists the seven default keys.
     */
    private static ArrayList<StyleKey> DEFAULT_KEYS;

    private TreeMap<StyleKey, Style> styleLibrary = new TreeMap<>();

    @JsonIgnore
    private TouchViewResourceSize touchViewResourceSize = null;

    public StyleLibrarian() {
        addDefaultStyles();
    }

    public StyleKey addStyle(final FontSizeType fontSizeType, final Color color, final HorizontalAlignment horizontalAlignment, final VerticalAlignment verticalAlignment) {
        StyleKey key;
        // A fresh key is generated before the lookup. If an equal style already exists, that key
        // is discarded and the stored style's key is returned, so repeated calls with the same
        // attributes return the same key.
        final Style style = new Style(generateUniqueKey(), fontSizeType, color, horizontalAlignment, verticalAlignment);
        final Style existingStyle = fetchExistingStyle(style);
        if (existingStyle != null) {
            key = existingStyle.getKey();
        } else {
            key = style.getKey();
            styleLibrary.put(key, style);
        }
        return key;
    }

    private Style fetchExistingStyle(final Style styleToFetch) {
        // The search uses Style.equals, which ignores keys, and returns the first match in key
        // order.
        final List<Style> existingStyles = new ArrayList<>(styleLibrary.values());
        final int indexOfExistingStyle = existingStyles.indexOf(styleToFetch);
        if (indexOfExistingStyle > -1) {
            return existingStyles.get(indexOfExistingStyle);
        }
        return null;
    }

    private StyleKey generateUniqueKey() {
        Set<StyleKey> existingStyleKeys = styleLibrary.keySet();
        // With only the seven defaults present, the first candidate is cskey107. If that key is
        // already present, for instance after a library has been loaded, the index climbs until a
        // free key is found.
        int index = styleLibrary.size() + UNIQUE_STYLE_KEY_OFFSET;
        final StyleKey styleKey = new StyleKey(createStyleKeyString(index)); // Fail safe method to ensure each key is unique before being stored
        while (existingStyleKeys.contains(styleKey)) {
            ++index;
            // Changes the candidate key in place. It is not yet in the map, so the map's ordering
            // is unaffected.
            styleKey.setKey(createStyleKeyString(index));
        }
        return styleKey;
    }

    private String createStyleKeyString(final int qualifier) {
        return STLYE_KEY_PREFIX + qualifier;
    }

    public Style retrieveStyle(final StyleKey styleKey) {
        Style style = styleLibrary.get(styleKey);
        if (style == null) {
            // An unknown key raises an error instead of returning null, so callers can use the
            // result without a null check.
            throw new RuntimeException("Style not found. Invalid style key: " + styleKey.toString());
        }
        return style;
    }

    public List<Style> getStyleLibrary() {
        List<Style> usedStyles = new ArrayList<>();
        for (final Style style : styleLibrary.values()) {
            if (style.fetchIsUsed()) {
                // Each used style is copied into a decorator that carries the current resource
                // size, so the fSize it writes follows setFontSizesCategory. The key object is
                // shared with the stored style, not copied.
                usedStyles.add(new StyleSourceJsonDecorator(style, this.touchViewResourceSize));
            }
        }
        return usedStyles;
    }

    public void setStyleLibrary(final List<Style> styleLibraryList) {
        styleLibrary.clear();
        // Defaults are re-added before loading, and any incoming style with a default key is
        // skipped, so the shared static defaults always stay in place. Loaded styles are marked
        // used, and a later duplicate key replaces an earlier one.
        addDefaultStyles();     // Repopulate with default styles after clearing the library.
        for (final Style style : styleLibraryList) {
            if (!isADefaultStyle(style.getKey())) {
                style.placeIsUsed(true);
                styleLibrary.put(style.getKey(), style);
            }
        }
    }

    public void markUsedStateOfStyles(final List<StyleKey> usedStyleKeys) {
        for (final Style style : styleLibrary.values()) {
            // Default styles are always marked used; other styles are marked used only when their
            // key is in the list. Styles added after the last call keep the flag they were built
            // with.
            style.placeIsUsed(usedStyleKeys.contains(style.getKey()) || isADefaultStyle(style.getKey()));
        }
    }

    private boolean isADefaultStyle(final StyleKey styleKey) {
        return DEFAULT_KEYS.contains(styleKey);
    }

    public void indexStyleKeys(final List<StyleKey> usedStyleKeys) {
        Collection<Style> mappedStyles = styleLibrary.values();
        int index = 0;
        for (Style mappedStyle : mappedStyles) {
            // Numbers the stored keys 0, 1, 2 and so on in the map's key order. The numbers are
            // then copied onto the caller's keys, which may be separate objects equal to the
            // stored ones.
            mappedStyle.getKey().setIndex(index);
            ++index;
        }
        // Sync up the keys between those that might be controls and those that might not
        synchronizeKeyIndexes(usedStyleKeys);
    }

    private void synchronizeKeyIndexes(final List<StyleKey> usedStyleKeys) {
        Collection<Style> mappedStyles = styleLibrary.values();
        for (final StyleKey useStyleKey : usedStyleKeys) {
            for (final Style mappedStyle : mappedStyles) {
                // A used key with no equal stored key keeps its old index. Because of the break,
                // only the first match counts.
                if (useStyleKey.equals(mappedStyle.getKey())) {
                    useStyleKey.setIndex(mappedStyle.getKey().getIndex());
                    break;
                }
            }
        }
    }

    private void addDefaultStyles() {
        styleLibrary.put(DEFAULT_LEFT_STYLE.getKey(), DEFAULT_LEFT_STYLE);
        styleLibrary.put(DEFAULT_HEADER_STYLE.getKey(), DEFAULT_HEADER_STYLE);
        styleLibrary.put(DEFAULT_CENTERED_STYLE.getKey(), DEFAULT_CENTERED_STYLE);
        styleLibrary.put(DEFAULT_RIGHT_STYLE.getKey(), DEFAULT_RIGHT_STYLE);
        styleLibrary.put(PRIME_VALUE_XLARGE_STYLE.getKey(), PRIME_VALUE_XLARGE_STYLE);
        styleLibrary.put(PRIME_VALUE_UNITS_STYLE.getKey(), PRIME_VALUE_UNITS_STYLE);
        styleLibrary.put(PRIME_VALUE_DECIMAL_VALUE_STYLE.getKey(), PRIME_VALUE_DECIMAL_VALUE_STYLE);

        DEFAULT_KEYS = new ArrayList<>();
        for (StyleKey styleKey : styleLibrary.keySet()) {
            DEFAULT_KEYS.add(styleKey);
        }
    }

    /**
     * Sets the category to use to map the size (i.e. SMALL) of a font to an actual point size
     *
     * @param touchViewResourceSize Category to use when resolving font sizes
     */
    public void setFontSizesCategory(TouchViewResourceSize touchViewResourceSize) {
        // Until this is called, the decorators returned by getStyleLibrary receive null as their
        // resource size.
        this.touchViewResourceSize = touchViewResourceSize;
    }
}
