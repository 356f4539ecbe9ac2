/*
 * Describes a composite shape as an ordered list of child layout definitions. generate builds a
 * ComplexLayout from the children that are visible for the given value set, collecting their
 * layouts, bounds and receptacles. paint and buildCollisionRectangles then walk that layout's
 * children and hand each one back to its own definition. The receptacle, skin and lookup queries
 * go through the child definitions, while the decorator methods keep no decorators of their own.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ComplexLayoutDefinition implements LayoutDefinition
{
    /**
     * Order matters: it fixes generation order, paint order, receptacle order and which child
     * supplies the skin.
     */
    private List<LayoutDefinition> otherMicroblockLayoutDefinitions = new LinkedList<LayoutDefinition>();
    /**
     * Only returned through getXOffset and getYOffset; generate does not use them when placing
     * children.
     */
    private int xOffset, yOffset;

    public ComplexLayoutDefinition(int xOffset, int yOffset)
    {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public void addMicroblockShapeDefinition(LayoutDefinition shapeDefinition)
    {
        otherMicroblockLayoutDefinitions.add(shapeDefinition);
    }

    public ShapeInformation generate(GeneratorAssistant generatorAssistant, ValueSetIdentifier valueSetIdentifier)
    {
        // A fresh layout is built on each call, so the definition holds no generated state and can
        // serve many value sets.
        ComplexLayout complexLayout = new ComplexLayout(this);
        // Grows to enclose each visible child's bounds, so the composite's size covers all of
        // them.
        SmallestRectangle smallestRectangle = new SmallestRectangle();

        Iterator<LayoutDefinition> i = otherMicroblockLayoutDefinitions.iterator();
        List<Receptacle> inputReceptacles = new LinkedList<Receptacle>();
        List<Receptacle> outputReceptacles = new LinkedList<Receptacle>();

        while (i.hasNext())
        {
            LayoutDefinition shapeDefinition = i.next();
            // A hidden child adds no layout, bounds or receptacles, so one definition can yield
            // different shapes for different value sets.
            if (shapeDefinition.isVisible(generatorAssistant, valueSetIdentifier))
            {
                ShapeInformation shapeInfo = shapeDefinition.generate(generatorAssistant, valueSetIdentifier);
                complexLayout.addShapeLayout(shapeInfo.getShapeLayout());
                smallestRectangle.sizeToAccomodate(shapeInfo.getBounds());
                // Receptacles are gathered in child order, with inputs and outputs kept in
                // separate lists.
                inputReceptacles.addAll(shapeInfo.getInputReceptacles());
                outputReceptacles.addAll(shapeInfo.getOutputReceptacles());
            }
        }
        Rectangle rectangle = smallestRectangle.getPureRectangle();
        complexLayout.setSize(rectangle.getSize());
        // Placed at a new Point, with the enclosing rectangle's size passed for both size
        // arguments.
        ShapeInformation shapeInformation = new ShapeInformation(new Point(), rectangle.getSize(), rectangle.getSize());
        shapeInformation.setShapeLayout(complexLayout);
        shapeInformation.setReceptacles(inputReceptacles, outputReceptacles);
        return shapeInformation;
    }

    public void paint(Graphics2D graphics,
                      Microblock microblock,
                      ShapeLayout reallyComplexShapeLayout,
                      ValueSetIdentifier valueSetIdentifier,
                      Evaluator evaluator,
                      GlyphLord glyphLord,
                      PaintWhat paintWhat)
    {

        // The layout must be one this class generated; any other ShapeLayout fails here with a
        // ClassCastException.
        ComplexLayout complexLayout = (ComplexLayout) reallyComplexShapeLayout;

        Iterator i = complexLayout.getShapeLayouts().iterator();
        Point location = microblock.getLocation();
        while (i.hasNext())
        {
            ShapeLayout shapeLayout = (ShapeLayout) i.next();
            // Each child is painted by the definition that generated it, using the same
            // microblock; visibility is not checked again because generate already left hidden
            // children out.
            shapeLayout.getDefinition().paint(graphics,
                                              microblock,
                                              shapeLayout,
                                              valueSetIdentifier,
                                              evaluator,
                                              glyphLord,
                                              paintWhat);
        }

        LanguageInfo languageInfo = valueSetIdentifier.getLanguageInfo();

        // receptacles are painted relative to the microblock's location
        graphics.translate(location.x, location.y);

        // Receptacles come from the microblock, not from the child layouts, and are drawn after
        // every child so they sit on top.
        Iterator receptacleIterator = microblock.getInputReceptacles().iterator();
        while(receptacleIterator.hasNext())
        {
            Receptacle receptacle = (Receptacle) receptacleIterator.next();
            receptacle.paint(graphics, receptacle.getDefinition().getBaseColor(), languageInfo, paintWhat);
        }

        receptacleIterator = microblock.getOutputReceptacles().iterator();
        while(receptacleIterator.hasNext())
        {
            Receptacle receptacle = (Receptacle) receptacleIterator.next();
            receptacle.paint(graphics, receptacle.getDefinition().getBaseColor(), languageInfo, paintWhat);
        }

        // Reverses the earlier translate so the caller's coordinate space is left as it was.
        graphics.translate(-location.x, -location.y);
    }

    public int getXOffset()
    {
        return xOffset;
    }

    public int getYOffset()
    {
        return yOffset;
    }

    public MicroblockSkin getMicroblockSkin()
    {
        // The skin comes from the first child only; with no children, LinkedList.get(0) throws
        // IndexOutOfBoundsException.
        return otherMicroblockLayoutDefinitions.get(0).getMicroblockSkin();
    }

    public List<ReceptacleDefinition> getInputReceptacleDefinitions()
    {
        // Joins each child's input definitions in child order, with no visibility check, unlike
        // generate.
        List<ReceptacleDefinition> results = new LinkedList<ReceptacleDefinition>();
        Iterator iterator = otherMicroblockLayoutDefinitions.iterator();
        while (iterator.hasNext())
        {
            LayoutDefinition microblockShapeDefinition = (LayoutDefinition) iterator.next();
            results.addAll(microblockShapeDefinition.getInputReceptacleDefinitions());
        }
        return results;
    }

    public List<ReceptacleDefinition> getOutputReceptacleDefinitions()
    {
        // Same as the input case: output definitions are joined in child order.
        List<ReceptacleDefinition> results = new LinkedList<ReceptacleDefinition>();
        Iterator iterator = otherMicroblockLayoutDefinitions.iterator();
        while (iterator.hasNext())
        {
            LayoutDefinition microblockShapeDefinition = (LayoutDefinition) iterator.next();
            results.addAll(microblockShapeDefinition.getOutputReceptacleDefinitions());
        }
        return results;

    }

    /**
     * The composite stores no decorators: adding does nothing and every query reports none, so
     * decorators are looked up on the child definitions.
     */
    public void addDecoratorComponent(DecoratorComponent decoratorComponent)
    {
    }

    public boolean removeDecoratorComponent(DecoratorComponent decoratorComponent)
    {
        return false;
    }

    public boolean hasDecorators()
    {
        return false;
    }

    public boolean hasDecorator(DecoratorComponent decoratorComponent)
    {
        return false;
    }

    public Iterator decoratorIterator()
    {
        return Collections.EMPTY_LIST.iterator();
    }

    public Iterator layoutDefinitionIterator()
    {
        return otherMicroblockLayoutDefinitions.iterator();
    }

    /**
     * Goes depth-first: a composite child is searched recursively, and if it yields null the loop
     * goes on to the next child; returns null when nothing is found.
     */
    public SimpleLayoutDefinition getFirstSimpleLayoutDefinition()
    {
        LayoutDefinition layoutDefinition = null;
        Iterator i = otherMicroblockLayoutDefinitions.iterator();
        while(i.hasNext() && layoutDefinition == null)
        {
            layoutDefinition = (LayoutDefinition) i.next();
            if(layoutDefinition instanceof ComplexLayoutDefinition)
                layoutDefinition = ((ComplexLayoutDefinition) layoutDefinition).getFirstSimpleLayoutDefinition();
        }
        return (SimpleLayoutDefinition) layoutDefinition;
    }

    /**
     * Returns the first child, in order, whose hasDecorator reports the decorator, or null when no
     * child does.
     */
    public LayoutDefinition getLayoutDefinition(DecoratorComponent decorator)
    {
        LayoutDefinition layoutDefinition = null;
        Iterator i = otherMicroblockLayoutDefinitions.iterator();
        while(i.hasNext() && layoutDefinition == null)
        {
            layoutDefinition = (LayoutDefinition) i.next();
            if(!layoutDefinition.hasDecorator(decorator))
            {
                layoutDefinition = null;
            } else if(layoutDefinition instanceof ComplexLayoutDefinition)
                layoutDefinition = layoutDefinition.getLayoutDefinition(decorator);
        }
        return (SimpleLayoutDefinition) layoutDefinition;
    }

    public void buildCollisionRectangles(Microblock microblock, ShapeLayout shapeLayout, List<Rectangle> rectangles)
    {
        // Same cast as in paint; each child appends its own rectangles to the one shared list.
        Iterator i = ((ComplexLayout) shapeLayout).getShapeLayouts().iterator();
        while(i.hasNext())
        {
            ShapeLayout simpleShapeLayout = (ShapeLayout) i.next();
            simpleShapeLayout.getDefinition().buildCollisionRectangles(microblock, simpleShapeLayout, rectangles);
        }
    }

    public boolean remove(LayoutDefinition layoutDefinition)
    {
        // Both contains and remove compare with equals, and LinkedList.remove drops only the first
        // equal entry.
        if(! otherMicroblockLayoutDefinitions.contains(layoutDefinition))
            return false;
        otherMicroblockLayoutDefinitions.remove(layoutDefinition);
        return true;
    }

    /**
     * A composite has no condition of its own; with isVisible always true, visibility is decided
     * child by child inside generate.
     */
    public Path getConditionalPath()
    {
        return null;
    }

    public String getConditionalValue()
    {
        return null;
    }

    public boolean isVisible(GeneratorAssistant generatorAssistant, ValueSetIdentifier valueSetIdentifier)
    {
        return true;
    }
}
