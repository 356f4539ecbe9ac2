/*
 * Holds the line, fill-pattern and background settings of a drawing. Each color is stored with its
 * alpha already applied, and that alpha is also kept as a separate int. Every public setter writes
 * its field and then notifies registered observers, passing this same instance rather than a
 * snapshot, so observers read current values. The color setters route through the matching alpha
 * setter, so one color change produces two notifications. copy and load move values between
 * instances by direct field assignment, bypassing the setters, so neither fires notifications.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.drawing;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;

import java.awt.Color;

/**
 * The @DrawingAttributes class contains the various Color, Pattern, alpha and
 * line thickness settings that affect the look of DrawingControl.
 */
public class DrawingAttributes {
    /**
     * Builds a new instance field by field, so its observer registry starts empty and
     * defaultBackgroundColor keeps its initial black. Colors and the pattern are shared by
     * reference, and neither instance sends a notification.
     */
    public DrawingAttributes copy() {
        DrawingAttributes da = new DrawingAttributes();

        da.lineThickness =          this.lineThickness;
        da.lineColor =              this.lineColor;
        da.fillPatternColor =       this.fillPatternColor;
        da.backgroundColor =        this.backgroundColor;
        da.fillPattern =            this.fillPattern;
        da.backgroundAlpha =        backgroundAlpha;
        da.fillPatternAlpha =       fillPatternAlpha;
        da.lineColorAlpha =         lineColorAlpha;

        return da;
    }

    /**
     * Compares line thickness, the three colors null-safely through Color.equals (which includes
     * alpha), and the fill pattern by identity; the separate alpha ints and the default background
     * color are not compared. The parameter type makes this an overload, picked only when the
     * argument's static type is DrawingAttributes, and a null argument throws NullPointerException
     * after the identity check.
     */
    public boolean equals(DrawingAttributes da) {
        if(this == da)
            return true;

        if(   da.lineThickness == this.lineThickness
           &&   (da.lineColor == this.lineColor || (da.lineColor != null && da.lineColor.equals(this.lineColor)))
           &&   (da.fillPatternColor == this.fillPatternColor || (da.fillPatternColor != null && da.fillPatternColor.equals(this.fillPatternColor)))
           &&   (da.backgroundColor == this.backgroundColor || (da.backgroundColor != null && da.backgroundColor.equals(this.backgroundColor)))
           &&   da.fillPattern == this.fillPattern)
            return true;

        return false;
    }

    /**
     * Overwrites this instance's values with those of da in place, keeping this instance's
     * observers and default background color. Because fields are assigned directly, observers are
     * not told of the change.
     */
    public void load(DrawingAttributes da) {
        this.lineThickness =        da.lineThickness;
        this.lineColor =            da.lineColor;
        this.fillPatternColor =     da.fillPatternColor;
        this.backgroundColor =      da.backgroundColor;
        this.fillPattern =          da.fillPattern;
        this.backgroundAlpha =      da.backgroundAlpha;
        this.fillPatternAlpha =     da.fillPatternAlpha;
        this.lineColorAlpha =       da.lineColorAlpha;
    }
    
    private int lineThickness = 1;
    public int getLineThickness() { return lineThickness; }
    public void setLineThickness(int lineThickness) {
        this.lineThickness = lineThickness;

        notifyDrawingAttributeChangeObservers();
    }

    private Color lineColor = Color.WHITE;
    public Color getLineColor() { return lineColor; }
    public void setLineColor(Color lineColor) {
        // A null color clears the line and resets the stored alpha to opaque, so a later non-null
        // color starts at 255.
        if (lineColor == null) {
            this.lineColor = lineColor;
            setLineColorAlpha(255);
        }
        else {
            this.lineColor = applyAlpha(lineColor, getLineColorAlpha());
            setLineColorAlpha(this.lineColor.getAlpha());
        }

        notifyDrawingAttributeChangeObservers();
    }

    private Color fillPatternColor = Color.WHITE;
    public Color getFillPatternColor() { return fillPatternColor; }
    public void setFillPatternColor(Color shadeColor) {
        if (shadeColor == null) {
            this.fillPatternColor = shadeColor;
            setFillPatternAlpha(255);
        }
        else {
            // Same rule as the line color: the stored fill alpha replaces the incoming one, and
            // the alpha setter notifies once before the final notification below.
            this.fillPatternColor = applyAlpha(shadeColor, getFillPatternAlpha());
            setFillPatternAlpha(fillPatternColor.getAlpha());
        }

        notifyDrawingAttributeChangeObservers();
    }

    private Color backgroundColor = null;
    public Color getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Color backgroundColor) {
        if (backgroundColor == null) {
            this.backgroundColor = backgroundColor;
            setBackgroundAlpha(255);
        }
        else {
            // The stored background alpha wins over the incoming color's alpha here too.
            this.backgroundColor = applyAlpha(backgroundColor, getBackgroundAlpha());
            setBackgroundAlpha(this.backgroundColor.getAlpha());
        }

        notifyDrawingAttributeChangeObservers();
    }

    /**
     * java.awt.Color throws IllegalArgumentException when alpha lies outside 0 to 255, so an
     * out-of-range value stored by an alpha setter only fails at the next color set.
     */
    private Color applyAlpha (Color colorWithoutAlphaApplied, int alpha) {
        Color colorWithAlphaApplied = new Color(colorWithoutAlphaApplied.getRed(),
                                                colorWithoutAlphaApplied.getGreen(),
                                                colorWithoutAlphaApplied.getBlue(),
                                                alpha);
        return colorWithAlphaApplied;
    }

    private Pattern fillPattern = null;
    public Pattern getFillPattern() { return fillPattern; }
    public void setFillPattern(Pattern fillPattern) {
        this.fillPattern = fillPattern;

        notifyDrawingAttributeChangeObservers();
    }

    private int lineColorAlpha = 255;  //255 is opaque
    public int getLineColorAlpha() { return lineColorAlpha; }
    /**
     * Only records the value; lineColor keeps its previous alpha until setLineColor runs again, so
     * getLineColor and getLineColorAlpha can disagree in between.
     */
    public void setLineColorAlpha(int lineColorAlpha) {
        this.lineColorAlpha = lineColorAlpha;

        notifyDrawingAttributeChangeObservers();
    }

    private int fillPatternAlpha = 255;  //255 is opaque
    public int getFillPatternAlpha() { return fillPatternAlpha; }
    public void setFillPatternAlpha(int fillPatternAlpha) {
        this.fillPatternAlpha = fillPatternAlpha;

        notifyDrawingAttributeChangeObservers();
    }

    private int backgroundAlpha = 255; //255 is opaque
    public int getBackgroundAlpha() { return backgroundAlpha; }
    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;

        notifyDrawingAttributeChangeObservers();
    }

    /**
     * Not touched by copy or load and not compared by equals, so it stays with each instance.
     */
    private Color defaultBackgroundColor = Color.BLACK;
    public Color getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }
    public void setDefaultBackgroundColor(Color defaultBackgroundColor) {
        this.defaultBackgroundColor = defaultBackgroundColor;

        notifyDrawingAttributeChangeObservers();
    }

    //////////////////////////////////
    public static interface DrawingAttributesChangeObserver {
        public void drawingAttributesChanged(DrawingAttributes newAttributes);
    }

    /**
     * Each instance owns its own registry, so copies start with no observers.
     */
    private ObservableOverlord drawingAttributesChangeObservers = new ObservableOverlord();

    public void addDrawingAttributesChangeObserver(DrawingAttributesChangeObserver observer, boolean useEventQueue) {
        drawingAttributesChangeObservers.addObserver(observer, useEventQueue);
    }

    public void removeDrawingAttributesChangeObserver(DrawingAttributesChangeObserver observer) {
        drawingAttributesChangeObservers.removeObserver(observer);
    }

    /**
     * Hands observers this instance itself, so they see later mutations and must copy it if they
     * need a snapshot.
     */
    private void notifyDrawingAttributeChangeObservers() {
        drawingAttributesChangeObservers.notifyObservers(new ObserverNotification()
            {
                public void notify(Object observer) {
                    ((DrawingAttributesChangeObserver)observer).drawingAttributesChanged(DrawingAttributes.this);
                }
            });
    }
}
