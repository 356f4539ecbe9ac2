/*
 * Keeps fixed text with a cached size and location. setText stores the text and calls reset, which
 * computes both through the superclass calculations. The overridden calculateSize and
 * calculateLocation then return the cache, and getText ignores the evaluator.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Point;

/** Draws text that does not change */
public class StaticTextDecorator extends VariableTextDecorator {
    public static final String NAME = "text-decoration";
    private Point location = new Point();
    /**
     * These start as a 0x0 size at (0,0) until reset runs; the constructor does not call reset, so
     * set the text or call reset first.
     */
    private Dimension size = new Dimension();
    private String text = "text";

    public StaticTextDecorator(GlyphLord lord) {
        super(lord);
        setDisplayedOnLogicPageBackground(true);
    }

    public String getText() {
        return text;
    }

    public void setText(String t) {
        this.text = t;
        reset();
    }

    public void reset() {
        // Calls super explicitly because the overrides below only return these cached fields.
        size = super.calculateSize(text);
        location = super.calculateLocation(text);
    }

    public String toString() {
        return "Static Text: '" + text + "'";
    }

    public String getName() {
        return NAME;
    }

    protected String getText(Evaluator evaluator,ValueSetIdentifier valueSetLord) {
        return text;
    }

    protected Point calculateLocation(String text) {
        return location;
    }

    protected Dimension calculateSize(String value) {
        return size;
    }

    public boolean isDynamic() {
        return false;
    }
}
