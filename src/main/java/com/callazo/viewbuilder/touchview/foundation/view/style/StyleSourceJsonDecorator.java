/*
 * Copies a style for JSON output and adds an fSize property: the unscaled point size of its font
 * category, taken from the FontSizeMap chosen for the given resource size.
 */
package com.callazo.viewbuilder.touchview.foundation.view.style;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StyleSourceJsonDecorator extends Style {
    private final TouchViewResourceSize touchViewResourceSize;

    public StyleSourceJsonDecorator(final Style style, final TouchViewResourceSize touchViewResourceSize) {
        super(style.getKey(), style.getFontSizeType(), style.getColor(),
                style.getHorizontalAlignment(), style.getVerticalAlignment(), style.fetchIsUsed());
        this.touchViewResourceSize = touchViewResourceSize;
    }

    @JsonProperty("fSize")
    public int getFontSize() {
        // Uses getFontSize rather than the DPI-scaled value, so if the base map is chosen, Small
        // writes 17.
        return TouchViewResourceSize.getFontSizeMap(touchViewResourceSize).getFontSize(getFontSizeType());
    }
}
