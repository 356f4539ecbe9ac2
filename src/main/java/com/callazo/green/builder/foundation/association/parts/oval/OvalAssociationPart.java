/*
 * Holds the position, size choice and display flags of one oval part of an image association, and
 * passes every drawing step to a shared OvalPainter. Its bounds are the top-left point plus one of
 * two fixed sizes. Hit testing, variable-color sizing and foreground sizing all use those bounds.
 * The painter, the mask factory and the serializer read isLarge, showPrime, hasNavigation and the
 * top-left point back from here, so changing any of them changes what is drawn and saved next.
 */
package com.callazo.green.builder.foundation.association.parts.oval;

import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Color;
import java.awt.Dimension;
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

public class OvalAssociationPart implements AssociationPart {
    /**
     * Read by OvalMaskFactory, which places the oval mask one pixel right of and below the
     * top-left point.
     */
    public static final int PADDING = 1;
    public static final Dimension LARGE_SIZE = new Dimension(54, 24);
    public static final Dimension SMALL_SIZE = new Dimension(24, 14);
    private OvalPainter ovalPainter;
    /**
     * Mutable point that setOvalLocation changes in place, so any holder of the same instance (the
     * constructor argument or the getOvalTopLeft result) sees each move.
     */
    private Point ovalTopLeft;
    private boolean isLarge;
    private boolean showPrime;
    private boolean hasNavigation;

    public OvalAssociationPart(OvalPainter ovalPainter, Point ovalTopLeft,
                               boolean isLarge, boolean showPrime, boolean hasNavigation) {
        this.ovalPainter = ovalPainter;
        this.ovalTopLeft = ovalTopLeft;
        this.isLarge = isLarge;
        this.showPrime = showPrime;
        this.hasNavigation = hasNavigation;
    }


    @Override
    public PartType getType() {
        return PartType.Oval;
    }

    @Override
    public boolean contains(@NotNull Point point) {
        return getOvalBounds().contains(point);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnabled(boolean isEnabled) {

    }

    @Override
    public void paintEditorPreview(Graphics2D graphics, Locale locale) {
        this.ovalPainter.paintWithOverlay(graphics, this);
    }

    private Dimension getSize() {
        if (isLarge) {
            return LARGE_SIZE;
        }

        return SMALL_SIZE;
    }

    public Point getOvalTopLeft() {
        return ovalTopLeft;
    }

    /**
     * Returns false and leaves the point untouched when it already equals the target. Otherwise it
     * copies the coordinates into the existing instance and returns true, so callers can tell
     * whether anything moved.
     */
    public boolean setOvalLocation(Point point) {
        if (this.ovalTopLeft.equals(point)) {
            return false;
        }

        this.ovalTopLeft.setLocation(point);
        return true;
    }

    /**
     * Builds a new Rectangle on each call. For example, top-left (10,5) on a large oval gives x
     * 10, y 5, width 54, height 24, and contains tests points against exactly that box.
     */
    public Rectangle getOvalBounds() {
        Dimension size = getSize();
        return new Rectangle(this.ovalTopLeft, size);
    }

    public void setLarge(boolean large) {
        isLarge = large;
    }

    public boolean isLarge() {
        return this.isLarge;
    }

    public boolean getShowPrime() {
        return this.showPrime;
    }

    public void setShowPrime(boolean showPrime) {
        this.showPrime = showPrime;
    }

    /**
     * A prime variable is allowed only on large ovals, while showPrime is kept whatever the size,
     * so the painter and serializer require both before showing or saving it.
     */
    public boolean isPrimeVariableEnabled() {
        return this.isLarge;
    }

    public boolean hasNavigation() {
        return this.hasNavigation;
    }

    public void setHasNavigation(boolean hasNavigation) {
        this.hasNavigation = hasNavigation;
    }

    @Override
    public boolean isDrawnOnVariableColorImage() {
        return true;
    }

    @Override
    public void sizeToAccommodateVariableColor(SmallestRectangle smallestRectangle) {
        smallestRectangle.sizeToAccomodate(getOvalBounds());
    }

    @Override
    public void drawOnVariableColor(BufferedImage image, Point offset, Color variableColor) {
        this.ovalPainter.paintVariableColor(image, this, offset, variableColor);
    }

    @Override
    public boolean requiresForegroundImage(Rectangle sourceImageRectangle) {
        return true;
    }

    @Override
    public void sizeToAccommodateForeground(SmallestRectangle smallestRectangle) {
        smallestRectangle.sizeToAccomodate(getOvalBounds());
    }

    @Override
    public void drawOnForegroundImage(Graphics2D graphics, BufferedImage sourceImage, Point offset) {
        this.ovalPainter.paintOverlayOnly(graphics, this, offset);
    }

    /**
     * Reflection compares every field, including the painter and the mutable top-left point. The
     * hash therefore changes after a move or a flag change, so a part must not be mutated while it
     * sits in a hash-based collection.
     */
    @Override
    public boolean equals(Object that) {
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
