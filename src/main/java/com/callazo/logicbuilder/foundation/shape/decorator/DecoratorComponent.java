/*
 * Contract for items drawn on a shape. Each method that depends on live data takes the Evaluator
 * and ValueSetIdentifier, so size, location, painting and highlighting can follow the current
 * values.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

/*
 * This interface defines a foundation that encapsulates dynamic functionality of a GUP
 */

public interface DecoratorComponent {

    public void setOrigin(int x,int y);

    public Point getOrigin();

    public Point getLocation(Evaluator evaluator,ValueSetIdentifier valueSetLord,GlyphLord glyphLord);

    public Dimension getSize(Evaluator evaluator, ValueSetIdentifier valueSetLord, GlyphLord glyphLord);

    public void paint(Graphics2D graphics2D,Evaluator evaluator,ValueSetIdentifier valueSetLord,GlyphLord glyphLord);

    public String getName();

    public void highlight(Graphics2D g, float zoomFactor, Color color, ValueSetIdentifier valueSetLord, Evaluator evaluator);

    /**
     * True when the drawn output can change with evaluated values; StaticImageDecorator and
     * StaticTextDecorator return false.
     */
    public boolean isDynamic();

    /**
     * BinaryDecorator and VariableImageDecorator answer false here, while StaticImageDecorator
     * answers true.
     */
    public boolean isDisplayedOnLogicPageBackground();

    public ConditionallyShownInfo getConditionallyShownInfo();

}
