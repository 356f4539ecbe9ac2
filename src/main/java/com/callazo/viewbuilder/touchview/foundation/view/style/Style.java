/*
 * Holds a text style as a value object: a font size category, a color, a horizontal and a vertical
 * alignment, a key that names the style in a library, and a used flag. Equality and hashing look
 * only at the four visual attributes, so two styles with different keys or used flags compare
 * equal. StyleLibrarian relies on this to reuse an existing key. In JSON, the color travels as an
 * int RGB value under sColor.
 */
package com.callazo.viewbuilder.touchview.foundation.view.style;

import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.awt.Color;

/**
 * This class wrapper defines a CSS like Style object, specifying the horizontal and vertical alignment of text as
 * well as font size and color.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"key", "fSizeType", "fSize", "sColor", "halign", "valign"})
public class Style {
    private StyleKey key;

    @JsonProperty("fSizeType")
    private FontSizeType fontSizeType;

    private Color color;

    @JsonProperty("halign")
    private HorizontalAlignment horizontalAlignment;

    @JsonProperty("valign")
    private VerticalAlignment verticalAlignment;

    // Set by the library to mark which styles are exported. It has no bean-style accessor, so
    // Jackson neither writes nor reads it.
    private boolean isUsed;

    /**
     * Default constructor is for use with serialization.
     */
    public Style() {}

    public Style(final StyleKey key, final FontSizeType fontSizeType, final Color color,
                 final HorizontalAlignment horizontalAlignment, final VerticalAlignment verticalAlignment) {
        // Styles built through this constructor start out marked as used.
        this(key, fontSizeType, color, horizontalAlignment, verticalAlignment, true);
    }

    public Style(final StyleKey key, final FontSizeType fontSizeType, final Color color,
                 final HorizontalAlignment horizontalAlignment, final VerticalAlignment verticalAlignment,
                 final boolean isUsed) {
        this.key = key;
        this.fontSizeType = fontSizeType;
        this.color = color;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.isUsed = isUsed;
    }

    public StyleKey getKey() {
        return key;
    }

    public void setKey(final StyleKey key) {
        this.key = key;
    }

    public FontSizeType getFontSizeType() {
        return fontSizeType;
    }

    public void setFontSizeType(final FontSizeType fontSizeType) {
        this.fontSizeType = fontSizeType;
    }

    @JsonIgnore
    public Color getColor() {
        return color;
    }

    @JsonIgnore
    public void setColor(final Color color) {
        this.color = color;
    }

    @JsonProperty("sColor")
    public int getColorForSerializing() {
        // Serializes the color as its packed ARGB int. The color must be non-null here, or the
        // call throws NullPointerException.
        return color.getRGB();
    }

    @JsonProperty("sColor")
    public void setColorForSerializing(final int rgb) {
        // Color(int) uses only the low 24 RGB bits and sets alpha to 255, so any alpha written by
        // getColorForSerializing comes back opaque.
        this.color = new Color(rgb);
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(final HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(final VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public boolean fetchIsUsed() {
        return isUsed;
    }

    public void placeIsUsed(final boolean isUsed) {
        this.isUsed = isUsed;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !((o instanceof Style))) {
            return false;
        }

        Style that = (Style) o;

        // Enum fields compare by identity. key and isUsed are not compared.
        if (fontSizeType != that.fontSizeType) {
            return false;
        }
        // Tolerates null: two null colors match, but a null color never matches a non-null one.
        if (color != null ? !color.equals(that.color) : that.color != null) {
            return false;
        }
        if (horizontalAlignment != that.horizontalAlignment) {
            return false;
        }
        if (verticalAlignment != that.verticalAlignment) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the ordinal, so fontSizeType must be non-null when hashing. The fields mixed
        // in are the same ones equals compares, which keeps equal styles at equal hashes.
        int result = fontSizeType.ordinal();
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (horizontalAlignment != null ? horizontalAlignment.hashCode() : 0);
        result = 31 * result + (verticalAlignment != null ? verticalAlignment.hashCode() : 0);
        return result;
    }

    /**
     * Generates a simplified string representation of this object.
     */
    @Override
    public String toString() {
        return "ControlStyle [Key: " + key + ", Font Size: " + fontSizeType + ", Font Color:" + color + ", Horizontal Alignment: " + horizontalAlignment + ", Vertical Alignment: " + verticalAlignment + "]";
    }
}
