package com.callazo.viewbuilder.touchview.foundation.view.color;

import java.awt.Color;

/**
 * Provides a color for a swatch and a meaningful display name.
 */
public interface ColorSwatchProvider {
    /**
     * Returns the color painted in the swatch that getDisplayName labels.
     */
    Color getColor();

    /**
     * Provides a display name for the color that can be shown in UI tools.
     *
     * @return a name.
     */
    String getDisplayName();
}
