package com.callazo.green.builder.foundation.association;

import com.callazo.green.common.foundation.color.ColorList;

import java.awt.Color;
import java.util.Collection;
import java.util.prefs.Preferences;

/**
 * The colours zone detection skips (by default black and white, the usual line and background
 * colours). A new list is read from the user's preferences; save() writes it back there.
 */
public class IgnoredColors extends ColorList {
    private static final String PREFERENCES_NODE = "ignored-colors";

    /**
     * The list last saved, or the defaults when none was saved.
     */
    public IgnoredColors() {
        // Reads the list saved in the "ignored-colors" preferences node.
        restore(preferences());
    }

    public IgnoredColors(Collection<Color> colors) {
        super(colors);
    }

    @Override
    public void addDefaults() {
        add(Color.black);
        add(Color.white);
    }

    @Override
    public IgnoredColors copy() {
        // The cast selects the Collection constructor.
        return new IgnoredColors((Collection<Color>) this);
    }

    /**
     * Whether the RGB colour (alpha ignored) is in the list.
     */
    public boolean isIgnored(int rgb) {
        // Alpha is forced to 0xFF on both sides, so 0x00FFFFFF matches white.
        int opaque = rgb | 0xFF000000;
        for (Color color : this) {
            if ((color.getRGB() | 0xFF000000) == opaque) {
                return true;
            }
        }
        return false;
    }

    public void save() {
        save(preferences());
    }

    private static Preferences preferences() {
        // One node per user for the whole package, shared by every IgnoredColors.
        return Preferences.userNodeForPackage(IgnoredColors.class).node(PREFERENCES_NODE);
    }
}
