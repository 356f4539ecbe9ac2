/*
 * Holds a ColorPattern and paints it over a given area. It uses the Pattern when one is set,
 * otherwise a solid fill in the foreground color, and paints nothing when no ColorPattern is held.
 * The color and pattern setters change the held ColorPattern object itself, so one must first be
 * set through the one-argument constructor or setColorPattern.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.logicbuilder.foundation.displayedfields.ColorPattern;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Used by property editors whenever a figure pattern is previewed.
 */
public class PatternPreview {
    private ColorPattern figurePatternValue;

    public PatternPreview(ColorPattern patternValue){
        figurePatternValue = patternValue;
    }

    public PatternPreview(){
    }

    /**
     * Changes the held ColorPattern instance, so any other holder of the same object sees the new
     * color.
     */
    public void setPatternForeground(Color foreground) {
        figurePatternValue.setForeground(foreground);
    }

    public void setPatternBackground(Color background) {
        figurePatternValue.setBackground(background);
    }

    public ColorPattern getFigurePatternValue() {
        return figurePatternValue;
    }

    public void paint(final Graphics2D graphics, Dimension size) {
        Pattern pattern = (figurePatternValue==null) ? null : figurePatternValue.getPattern();

        // The caller's color is saved and restored so that later drawing on the same Graphics is
        // unaffected.
        Color oldColor = graphics.getColor();

        if (pattern!=null) {
            pattern.paint(graphics, figurePatternValue.getForeground(), figurePatternValue.getBackground(), size);
        }
        else if (figurePatternValue!=null){
            graphics.setColor(figurePatternValue.getForeground());
            // Fills from the origin to the given size; a 40 by 20 size covers the area from (0,0)
            // to (40,20).
            graphics.fillRect(0,0,size.width, size.height);
        }

        graphics.setColor(oldColor);
    }

    public void setColorPattern(ColorPattern patternValue) {
        this.figurePatternValue = patternValue;
    }

    public void setPattern(Pattern pattern) {
        figurePatternValue.setPattern(pattern);
    }

}
