/*
 * A Swing component that draws a PatternPreview over its whole bounds. paintComponent fills the
 * background only when the component is opaque, then paints the pattern at the full size, and
 * finally paints the border on top.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.ColorPattern;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Component that shows a preview of a figure pattern.
 */
public class PatternPreviewLabel extends JComponent {
    private PatternPreview patternPreview;

    public PatternPreviewLabel(){
        patternPreview = new PatternPreview();
        // Not opaque, so paintComponent skips the background fill and the parent shows wherever
        // the pattern leaves gaps.
        setOpaque(false);
    }

    public PatternPreviewLabel(ColorPattern colorPattern){
        patternPreview = new PatternPreview(colorPattern);
    }

    public PatternPreview getPatternPreview() {
        return patternPreview;
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        final Dimension size = getSize();

        if (isOpaque()) {
            graphics.setColor(getBackground());
            graphics.fillRect(0, 0, size.width, size.height);
        }
        // The cast relies on Swing passing a Graphics2D to paintComponent.
        patternPreview.paint((Graphics2D)graphics, size);

        // The border is painted last so it lies over the pattern rather than under it.
        if (getBorder() != null)
            getBorder().paintBorder(this, graphics, 0, 0, size.width, size.height);
    }

}
