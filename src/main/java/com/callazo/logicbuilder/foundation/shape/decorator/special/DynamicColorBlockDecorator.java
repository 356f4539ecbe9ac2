/*
 * Shows a solid rectangle whose color is picked by the text the expression evaluates to for a
 * value set. getImage chooses between the true and false color settings. Each setting is either a
 * color index written as digits or a property path that is evaluated to get that index. The chosen
 * text goes to the inner image's setColorValue, which looks it up in ColorConstants. The same
 * inner image is then returned and fills the Rectangle given to the constructor.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.special;

import com.callazo.logicbuilder.foundation.ColorConstants;
import com.callazo.logicbuilder.foundation.PathFactory;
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
 * A decorator that show a block of color, where the color depends upon 
 * a Path.  If the expression evaluates to true, the "true" color is shown
 * as a solid block, otherwise the "false" color is shown.
 */
public class DynamicColorBlockDecorator extends VariableImageDecorator {

    public final static String NAME = "dynamic-color-block";
    /**
     * Single image reused by every getImage call; each call overwrites its color, so an image
     * returned earlier changes color as well.
     */
    private ColorBlockImage colorBlockImage;
    /**
     * Holds color index digits, or a property path whose evaluated text is the index when
     * trueColorIsPath is set; falseColor follows the same rule with falseColorIsPath.
     */
    private String trueColor;
    private String falseColor;
    private boolean trueColorIsPath;
    private boolean falseColorIsPath;


    public DynamicColorBlockDecorator(Rectangle bounds, Path expression) {
        this.expression = expression;
        colorBlockImage = new ColorBlockImage(bounds);
        // The decorator origin is the top-left corner of the block.
        this.origin.setLocation(bounds.x, bounds.y);
    }

    public String getName() {
        return NAME;
    }

    protected LBImage getImage(Evaluator evaluator, ValueSetIdentifier vsi) {
        String result = evaluator.evaluateTextValue(expression, vsi);
        // Only the exact lowercase text "true" selects the true color; "TRUE", null or any other
        // text selects the false color.
        if (result != null && "true".equals(result)) {
            if (trueColorIsPath) {
                colorBlockImage.setColorValue(getColorFromPath(evaluator, vsi, trueColor));
            } else {
                colorBlockImage.setColorValue(trueColor);
            }
        } else {
            if (falseColorIsPath) {
                colorBlockImage.setColorValue(getColorFromPath(evaluator, vsi, falseColor));
            } else {
                colorBlockImage.setColorValue(falseColor);
            }
        }
        return colorBlockImage;
    }

    private String getColorFromPath(Evaluator evaluator, ValueSetIdentifier vsi, String pathValue) {
        // A new property path is built from the stored string on each call, so the color can
        // differ for each value set.
        Path colorPath = PathFactory.createPropertyPath(pathValue);
        return evaluator.evaluateTextValue(colorPath, vsi);
    }

    public void setTrueColor(String color) {
        this.trueColor = color;
    }

    public void setFalseColor(String color) {
        this.falseColor = color;
    }

    public void setTrueColorIsPath(boolean trueIsPath) {
        this.trueColorIsPath = trueIsPath;
    }

    public void setFalseColorIsPath(boolean falseIsPath) {
        this.falseColorIsPath = falseIsPath;
    }

    public String getTrueColor() {
        return trueColor;
    }

    public String getFalseColor() {
        return falseColor;
    }

    public boolean trueColorIsPath() {
        return trueColorIsPath;
    }

    public boolean falseColorIsPath() {
        return falseColorIsPath;
    }

    public Dimension getSize() {
        return colorBlockImage.bounds.getSize();
    }

    private class ColorBlockImage implements LBImage {

        private Color color;
        /**
         * This is the same Rectangle object the decorator was built with, so it drives both
         * getSize and the area painted.
         */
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
            // The color stays null until setColorValue has run at least once.
            graphics.setColor(color);
            graphics.fill(bounds);
        }

        public void setColorValue(String text) {
            // The text is parsed as an integer and looked up as a color index. A null or
            // non-numeric string (parseInt throws NumberFormatException) or an index without a
            // constant gives magenta. For example "12" looks up index 12, while "red" paints
            // magenta.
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
