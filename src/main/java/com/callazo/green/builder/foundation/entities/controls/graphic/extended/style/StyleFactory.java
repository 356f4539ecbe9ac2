/*
 * Turns a style builder into a Style. It starts from the defaults director's style and overwrites
 * only the settings that the builder actually holds.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.style;

import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;

import org.jetbrains.annotations.Nullable;

public class StyleFactory {

    private StyleDefaultsDirector styleDefaultsDirector;

    public StyleFactory(StyleDefaultsDirector styleDefaultsDirector) {
        this.styleDefaultsDirector = styleDefaultsDirector;
    }

    public Style create(@Nullable StandardStyleBuilder standardStyleBuilder) {

        if (standardStyleBuilder == null) {
            // A missing builder yields no style at all rather than a default one.
            return null;
        }

        // Defaults come first, so any setting left null in the builder keeps its default value.
        Style style = styleDefaultsDirector.createDefaultStyle();

        if (standardStyleBuilder.getForegroundColor() != null) {
            style.setForegroundColor(standardStyleBuilder.getForegroundColor());
        }

        if (standardStyleBuilder.getFont() != null) {
            style.setFont(standardStyleBuilder.getFont());
        }

        if (standardStyleBuilder.getFontSize() != null) {
            // The null check lets the Integer unbox without error; for example, a builder holding
            // only size 12 changes just the font size and leaves the other defaults alone.
            style.setFontSize(standardStyleBuilder.getFontSize());
        }

        if (standardStyleBuilder.getUnderlined() != null) {
            style.setUnderline(standardStyleBuilder.getUnderlined());
        }

        if (standardStyleBuilder.getBold() != null) {
            style.setBold(standardStyleBuilder.getBold());
        }

        if (standardStyleBuilder.getItalic() != null) {
            style.setItalic(standardStyleBuilder.getItalic());
        }

        return style;
    }
}
