/*
 * Association part whose only effect is a mask painted in a variable color. It draws nothing in
 * the editor preview or on the foreground image, and it never asks for a foreground image. The
 * mask alone decides how far the variable-color area grows, where the color is painted and which
 * points the part contains. A null mask turns all of these into no-ops.
 */
package com.callazo.green.builder.foundation.association.parts.variablecolor;

import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class VariableColorAssociationPart implements AssociationPart {
    /**
     * Stored and exposed for serialization; nothing else in this class reads it.
     */
    private int rasterTolerance = 0;
    private Mask mask;
    private boolean isEnabled;

    public VariableColorAssociationPart(int rasterTolerance, Mask mask, boolean isEnabled) {
        this.rasterTolerance = rasterTolerance;
        this.mask = mask;
        this.isEnabled = isEnabled;
    }

    public int getRasterTolerance() {
        return rasterTolerance;
    }

    @Override
    public PartType getType() {
        return PartType.VariableColor;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public void paintEditorPreview(Graphics2D graphics, Locale locale) {
        // do nothing, we don't show variable color mask in the editor
    }

    @Override
    public boolean isDrawnOnVariableColorImage() {
        // Both conditions are needed: a disabled part keeps its mask, and an enabled part may have
        // no mask yet.
        return mask != null && isEnabled;
    }

    @Override
    public boolean requiresForegroundImage(Rectangle sourceImageRectangle) {
        return false;
    }

    @Override
    public void sizeToAccommodateVariableColor(SmallestRectangle smallestRectangle) {
        if (mask == null) {
            return;
        }
        // Grows the rectangle to the mask's top-left offset and then to its maximum corner, so the
        // two calls together cover the whole mask.
        smallestRectangle.sizeToAccomodate(mask.getXOffset(), mask.getYOffset());
        smallestRectangle.sizeToAccomodate(mask.getMaximumX(), mask.getMaximumY());
    }

    @Override
    public void sizeToAccommodateForeground(SmallestRectangle smallestRectangle) {
        // do nothing
    }

    @Override
    public void drawOnVariableColor(BufferedImage image, Point offset, Color variableColor) {
        // Guards only against a missing mask; the enabled flag is reported through
        // isDrawnOnVariableColorImage instead.
        if (mask != null) {
            mask.paint(image, variableColor.getRGB(), offset.x, offset.y);
        }
    }

    @Override
    public void drawOnForegroundImage(Graphics2D graphics, BufferedImage sourceImage, Point offset) {
        // do nothing
    }

    @Override
    public boolean contains(@NotNull Point point) {
        if (isEnabled && mask != null) {
            // The point goes to the mask unchanged; any offset handling is left to Mask.get.
            return mask.get(point.x, point.y);
        }
        return false;
    }

    public Mask getMask() {
        return mask;
    }

    public void setMask(Mask mask) {
        this.mask = mask;
    }

    public void manuallySetMaskShape(Mask newMask, int x, int y) {
        // Sets the offset on the given mask object itself before storing it, so the caller's mask
        // is changed; a null mask throws here.
        newMask.setOffset(x, y);
        setMask(newMask);
    }

    @Override
    public boolean equals(Object that) {
        // Reflection compares every field, the mask included through its own equals; hashCode
        // below uses the same fields, so the two stay consistent.
        return EqualsBuilder.reflectionEquals( this, that);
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
