/*
 * Paints a solid rectangle whose color is looked up in ColorConstants by the integer the
 * expression evaluates to. getImage first maps boolean text onto two fixed indices. It then passes
 * the text to the inner image's setColorValue and returns that one shared image. The image fills
 * the constructor's Rectangle.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.special;

import com.callazo.logicbuilder.foundation.ColorConstants;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LBImage;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableImageDecorator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/* This is a variable color block decorator, which does the following:
 * If the incoming value is a numeric it finds the corresponding color 
 * in the ColorConstants and shows that color.  If the incoming value
 * is not numeric, then (currently) it shows a magenta box.
 */
public class VariableColorBlockDecorator extends VariableImageDecorator {

    public final static String NAME = "variable-color-block";
    private ColorBlockImage colorBlockImage;

    public VariableColorBlockDecorator(Rectangle bounds, Path expression) {
        this.expression = expression;
        colorBlockImage = new ColorBlockImage(bounds);
        // The decorator origin is the top-left corner of the block.
        this.origin.setLocation(bounds.x, bounds.y);
    }

    public String getName() {
        return NAME;
    }

    protected LBImage getImage(Evaluator evaluator, ValueSetIdentifier vsi) {
        String value = evaluator.evaluateTextValue(expression, vsi);
        // "true" and "false" in any case become indices 9 and 0, so boolean expressions reuse the
        // numeric lookup; for example "TRUE" becomes "9" and looks up index 9.
        if ("true".equalsIgnoreCase(value))
            value = "9";

        if ("false".equalsIgnoreCase(value))
            value = "0";

        // Null, non-numeric text or an index without a constant paints magenta, because parseInt
        // reports null as a NumberFormatException too.
        colorBlockImage.setColorValue(value);
        return colorBlockImage;
    }

    public Dimension getSize() {
        // The size always equals the bounds given to the constructor.
        return colorBlockImage.bounds.getSize();
    }

    private class ColorBlockImage implements LBImage {

        private Color color;
        private Rectangle bounds;

        public ColorBlockImage(Rectangle bounds) {
            this.bounds = bounds;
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

        public void setColorValue(String text) {
            // The color is only replaced here, so the last evaluated value stays visible until the
            // next getImage call.
            ColorConstants.ColorConstant c = null;
            try {
                int i = Integer.parseInt(text);
                c = ColorConstants.getColor(i);
            } catch (NumberFormatException e) {
            }
            if (c == null) {
                color = Color.magenta;
            } else {
                color = c.color;
            }
        }
    }

    public boolean isDynamic() {
        return true;
    }
}
