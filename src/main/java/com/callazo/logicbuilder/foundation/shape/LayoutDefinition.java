/*
 * Contract for shape definitions, simple or composite, that turn a value set into a generated
 * ShapeLayout and later paint it. generate must come first; the ShapeLayout it produces is what
 * paint and buildCollisionRectangles expect back, since the composite implementation casts it to
 * its own layout type. Decorator handling is inherited from DecoratorContainer.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorContainer;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

public interface LayoutDefinition extends DecoratorContainer
{
    public ShapeInformation generate(GeneratorAssistant generatorAssistant, ValueSetIdentifier valueSetIdentifier);
    public void paint(Graphics2D graphics,
                      Microblock microblock,
                      ShapeLayout shapeLayout,
                      ValueSetIdentifier valueSetIdentifier,
                      Evaluator evaluator,
                      GlyphLord glyphLord,
                      PaintWhat paintWhat);

    public int getXOffset();

    public int getYOffset();

    public MicroblockSkin getMicroblockSkin();

    public List<ReceptacleDefinition> getInputReceptacleDefinitions();

    public List<ReceptacleDefinition> getOutputReceptacleDefinitions();

    public LayoutDefinition getLayoutDefinition(DecoratorComponent decorator);

    /**
     * Appends to the list it is given instead of returning a new one, so a composite collects
     * every child's rectangles into a single list.
     */
    public void buildCollisionRectangles(Microblock microblock, ShapeLayout shapeLayout, List<Rectangle> rectangles);

    public Path getConditionalPath();

    public String getConditionalValue();
    
    /**
     * A composite parent checks this before calling generate; false leaves the definition out of
     * the generated layout for that value set.
     */
    public boolean isVisible(GeneratorAssistant generatorAssistant, ValueSetIdentifier valueSetIdentifier);
}
