/*
 * Paints a solid rectangle in a color fixed at construction when the expression evaluates to "1",
 * and in black otherwise. getImage sets the color on one shared inner image and returns it. That
 * image fills the Rectangle passed to the constructor.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.special;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LBImage;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableImageDecorator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A decorator that show a block of color, where that color is
 * specified in the constructor.  If "1" is supplied as the value of
 * the expression, then the block is shown in full, otherise it
 * is entirely black.
 */
public class SpecificColorBlockDecorator extends VariableImageDecorator {

    public final static String NAME = "specific-color-block";
    private Color onColor;
    /**
     * The color painted for every result other than "1".
     */
    private Color offColor = Color.black;
    private ColorBlockImage colorBlockImage;

    public SpecificColorBlockDecorator(Rectangle bounds, Color onColor, Path expression) {
        this.onColor = onColor;
        // The image starts in the on color, so painting it before the first getImage call shows
        // the on color.
        colorBlockImage = new ColorBlockImage(bounds, onColor);
        this.expression = expression;
        // The decorator origin is the top-left corner of the block.
        setOrigin(bounds.x, bounds.y);
    }

    public String getName() {
        return NAME;
    }

    protected LBImage getImage(Evaluator evaluator, ValueSetIdentifier vsi) {
        String result = evaluator.evaluateTextValue(expression, vsi);
        // Only the text "1" counts as on; "true", "01", null and all other text give offColor.
        if (result != null && "1".equalsIgnoreCase(result))
            colorBlockImage.color = onColor;
        else
            colorBlockImage.color = offColor;
        // The same instance is returned on every call, so references handed out earlier follow the
        // latest evaluation.
        return colorBlockImage;
    }

    public Color getOnColor() {
        return onColor;
    }

    public Dimension getSize() {
        return colorBlockImage.bounds.getSize();
    }

    private class ColorBlockImage implements LBImage {

        private Color color;
        private Rectangle bounds;

        public ColorBlockImage(Rectangle bounds, Color color) {
            this.bounds = bounds;
            this.color = color;
        }

        public int getHeight() {
            return bounds.height;
        }

        public String getID() {
            return null;
        }

        public int getWidth() {
            return bounds.width;
        }

        public void paint(Graphics2D graphics, int x, int y) {
            graphics.setColor(color);
            graphics.fill(bounds);
        }

    }

    public boolean isDynamic() {
        return true;
    }

}
