/*
 * Draws one of two images at a fixed origin, chosen by an evaluated expression. getImage evaluates
 * the expression to text and returns trueImage only when that text equals "true"; null or any
 * other text gives falseImage. getSize, paint and highlight each re-evaluate and use the chosen
 * image's dimensions. getLocation returns the origin whatever its arguments.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LBImage;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

public class VariableImageDecorator implements DecoratorComponent {
    public static final String NAME = "variable-image-decoration";
    protected Path expression;
    protected LBImage trueImage;
    protected LBImage falseImage;
    /**
     * This Point is returned directly by getOrigin and getLocation, and setOrigin updates the same
     * Point in place, so callers holding it see later moves.
     */
    protected Point origin;

    public VariableImageDecorator() {
        origin = new Point();
    }

    public String getName() {
        return NAME;
    }

    public Path getExpression() {
        return expression;
    }

    public void setExpression(Path defaultValue) {
        this.expression = defaultValue;
    }

    public void setOrigin(int x,int y) {
        origin.setLocation(x,y);
    }

    public Point getOrigin() {
        return origin;
    }

    public Point getLocation(Evaluator evaluator, ValueSetIdentifier valueSetLord,GlyphLord glyphLord) {
        return origin;
    }

    /**
     * The comparison is exact and case-sensitive: "True" or "1" select falseImage.
     */
    protected LBImage getImage(Evaluator evaluator,ValueSetIdentifier valueSetLord) {
        String value = evaluator.evaluateTextValue(expression,valueSetLord);
        if (value != null) {
            if (DecoratorConstants.TRUE_VALUE.equals(value)) {
                return trueImage;
            }
        }
        return falseImage;
    }

    public LBImage getFalseImage() {
        return falseImage;
    }

    public void setFalseImage(LBImage falseImage) {
        this.falseImage = falseImage;
    }

    public LBImage getTrueImage() {
        return trueImage;
    }

    public void setTrueImage(LBImage trueImage) {
        this.trueImage = trueImage;
    }

    public Dimension getSize(Evaluator evaluator, ValueSetIdentifier valueSetLord,GlyphLord glyphLord) {
        LBImage image = getImage(evaluator,valueSetLord);
        Dimension size = new Dimension(image.getWidth(),image.getHeight());
        return size;
    }

    public void paint(Graphics2D graphics2D,Evaluator evaluator,ValueSetIdentifier valueSetLord,GlyphLord glyphLord) {
        LBImage image = getImage(evaluator,valueSetLord);
        image.paint(graphics2D,origin.x,origin.y);
    }

    public void highlight(Graphics2D g, float zoomFactor, Color color, ValueSetIdentifier valueSetLord, Evaluator evaluator) {
        LBImage image = getImage(evaluator,valueSetLord);
        g.setColor(color);
        // The outline sits one pixel outside the image on every side: for a 20x10 image at (5,5)
        // it is drawn from (4,4) with width 22 and height 12.
        g.drawRect(origin.x-1,origin.y-1,image.getWidth()+2,image.getHeight()+2);
    }

    public boolean isDynamic() {
        // This is dynamic because the chosen image depends on the evaluated value;
        // StaticImageDecorator overrides it to false.
        return true;
    }

    public boolean isDisplayedOnLogicPageBackground() {
        return false;
    }

    public ConditionallyShownInfo getConditionallyShownInfo() {
        return null;
    }
}
