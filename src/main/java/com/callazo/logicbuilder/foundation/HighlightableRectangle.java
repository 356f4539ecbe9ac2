package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * The overloaded constructors allow for the {@link com.callazo.logicbuilder.foundation.interfaces.Highlightable} to be made out of a sole simple rectangle.
 * See the {@link com.callazo.logicbuilder.foundation.interfaces.Highlightable} interface for usage notes.
 */
public class HighlightableRectangle implements Highlightable {
    private Rectangle bounds;

    public HighlightableRectangle(Rectangle theBounds) {
        bounds = theBounds;
    }

    public HighlightableRectangle(int x, int y, int width, int height) {
        bounds = new Rectangle(x, y, width, height);
    }

    /**
     * Highlight with a two - pixel yellow ring, three pixels outside the bounds, with eight pixel round corners.
     *
     * @param g2 to draw with
     * @param zoomFactor not used
     * @param thePixelColor not used; the ring is always yellow
     */
    public void highlight(final Graphics2D g2, final float zoomFactor, Color thePixelColor, final ValueSetIdentifier valueSetIdentifier) {
        g2.setColor(Color.yellow);
        // The caller's stroke is put back, but the color is left yellow afterwards.
        final Stroke oldStroke = g2.getStroke();
        g2.setStroke(highlightStroke);
        // The ring lies 3 pixels outside the bounds on every side. For example, bounds
        // (10,10,50,20) give a ring at (7,7,56,26).
        g2.drawRoundRect(bounds.x - 3, bounds.y - 3, bounds.width + 6, bounds.height + 6, 8, 8);
        g2.setStroke(oldStroke);
    }

    /**
     * Highlight with a two - pixel yellow ring, ten pixels outside the bounds, with eight pixel round corners.
     *
     * @param g2 to draw with
     * @param zoomFactor not used
     * @param thePixelColor not used; the ring is always yellow
     */
    public void strongerHighlight(final Graphics2D g2, final float zoomFactor, Color thePixelColor, final ValueSetIdentifier valueSetIdentifier) {
        g2.setColor(Color.yellow);
        final Stroke oldStroke = g2.getStroke();
        g2.setStroke(highlightStroke);
        // The ring lies 10 pixels out, so it is drawn wider than the normal highlight, and neither
        // one scales with zoomFactor.
        g2.drawRoundRect(bounds.x - 10, bounds.y - 10, bounds.width + 20, bounds.height + 20, 8, 8);
        g2.setStroke(oldStroke);
    }

    private static final Stroke highlightStroke = new BasicStroke(2);

    /**
     * Returns the rectangle this highlightable was made from.
     *
     * @return the simple bounds rectangle.
     */
    public Rectangle getBounds() {
        return bounds;
    }
}
