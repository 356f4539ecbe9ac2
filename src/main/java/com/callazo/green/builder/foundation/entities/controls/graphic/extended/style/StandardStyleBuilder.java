/*
 * Records optional style settings through chained setters that each return the builder, and
 * exposes them through getters. Every field starts null. A null getter result means the setting
 * was not given, or, for color and font, was cleared by passing null. This lets a consumer keep
 * its own defaults for anything left unset. Equality, hash code and text form are derived by
 * reflection over the six fields.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.style;

import com.callazo.green.addonsupport.viewbuilder.control.specification.StyleBuilder;

import java.awt.Color;
import java.awt.Font;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardStyleBuilder implements StyleBuilder {

    @Nullable
    private Color foregroundColor;
    @Nullable
    private Font font;
    /**
     * This field and the three Boolean fields are boxed, so that an unset value stays distinct
     * from a size of 0 or a false flag.
     */
    @Nullable
    private Integer fontSize;
    @Nullable
    private Boolean isUnderlined;
    @Nullable
    private Boolean isBold;
    @Nullable
    private Boolean isItalic;

    @NotNull
    public StyleBuilder setForegroundColor(@Nullable Color color) {
        // Passing null clears an earlier color, and the getter then reports it as unset.
        this.foregroundColor = color;
        return this;
    }

    @NotNull
    public StyleBuilder setFont(@Nullable Font font) {
        this.font = font;
        return this;
    }

    @NotNull
    public StyleBuilder setFontSize(int size) {
        // The int is autoboxed with no range check, so 0 or a negative size is stored as given.
        this.fontSize = size;
        return this;
    }

    @NotNull
    public StyleBuilder setUnderlined(boolean underlined) {
        this.isUnderlined = underlined;
        return this;
    }

    @NotNull
    public StyleBuilder setBold(boolean bold) {
        this.isBold = bold;
        return this;
    }

    @NotNull
    public StyleBuilder setItalic(boolean italic) {
        this.isItalic = italic;
        return this;
    }

    @Nullable
    public Color getForegroundColor() {
        return foregroundColor;
    }

    @Nullable
    public Font getFont() {
        return font;
    }

    @Nullable
    public Integer getFontSize() {
        return fontSize;
    }

    @Nullable
    public Boolean getUnderlined() {
        return isUnderlined;
    }

    @Nullable
    public Boolean getBold() {
        return isBold;
    }

    @Nullable
    public Boolean getItalic() {
        return isItalic;
    }

    @Override
    public boolean equals(Object that) {
        // Two builders are equal when all six settings match, and null equals only null.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
