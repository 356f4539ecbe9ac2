/*
 * Pairs one primitive shape with input and output receptacle definitions, a base color, a minimum
 * size, a shape offset and two decorator lists (static and dynamic), and can be limited to cases
 * where a conditional path evaluates to a given text. generate() hands these settings to the
 * shape, wraps the result's offset and size in a SimpleLayout that points back here, and records
 * the measured width. paint() draws that layout, then shifts the graphics origin to the microblock
 * to paint its receptacles, shifts again by the shape offset to paint decorators, and then undoes
 * both shifts. The full constructor leaves the receptacle lists unset, so setReceptacleDefinitions
 * must be called before toString, generate or hasReceptacleDefinition iterate them.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalPayload;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShape;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShapeConstants;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SimpleLayoutDefinition implements LayoutDefinition {

    /** Optional conditional path and conditional value.  If these exist then this layout is applicable only when this
     * path is evaluated and matches the conditional value.
     */
    @Nullable
    private Path conditionalPath;
    @Nullable
    private String conditionalValue;

    /** The shape to render surrounded by the i/o */
    private PrimitiveShape shape;

    /** The minimum width of the widget that contains the embedded picture */
    private int minimumWidth;

    /** The width if this shape (including nibs and shadows) */
    private int width;

    /** The minimum height of the widget that contains the embedded picture */
    private int minimumHeight;

    /** The base color of this shape and its receptacle links */
    private Color baseColor;

    /** The x origin of the shape in the control surface */
    private int shapeXOffset;

    /** The y origin of the shape in the control surface */
    private int shapeYOffset;

    /** List of input nib definitions */
    private List<ReceptacleDefinition> inputNibDefinitions;

    /** List of output nib definitions */
    private List<ReceptacleDefinition> outputNibDefinitions;

    /** Static decorator components */
    private List<DecoratorComponent> staticDecoratorComponents = new ArrayList<>();

    /** Dynamic decorator components */
    private List<DecoratorComponent> dynamicDecoratorComponents = new ArrayList<>();

    /**
     * Construct me.
     * @param shape the primitive shape to render
     * @param minimumWidth the minimum permitted width
     * @param minimumHeight the minimum permitted height
     * @param baseColor the base color of the shape
     * @param xOffset the amount to shift the shape in the x direction (positive implies the shape shifts to the right)
     * @param yOffset the amount to shift the shape in the y direction (positive implies the shape shifts to the bottom)
     * @param conditionalPath optional path evaluated to decide whether this layout is visible
     * @param conditionalValue the value the conditional path must evaluate to
     */
    public SimpleLayoutDefinition(PrimitiveShape shape,
                                  int minimumWidth,
                                  int minimumHeight,
                                  Color baseColor,
                                  int xOffset,
                                  int yOffset,
                                  @Nullable Path conditionalPath, @Nullable String conditionalValue) {
        this.shape = shape;
        this.minimumWidth = minimumWidth;
        // Width starts at the minimum and changes only when generate() reports bounds.
        this.width = minimumWidth;
        this.minimumHeight = minimumHeight;
        this.baseColor = baseColor;
        this.shapeXOffset = xOffset;
        this.shapeYOffset = yOffset;
        this.conditionalPath = conditionalPath;
        this.conditionalValue = conditionalValue;
    }

    /** Construct me with default configuration */
    public SimpleLayoutDefinition() {
        // Default layout: a 16 by 16 red square with no offset and no condition.
        this(PrimitiveShapeConstants.SQUARE, 16, 16, Color.red, 0, 0, null, null);
        // The chained constructor does not set the receptacle lists, so empty lists are supplied
        // here to keep iteration from failing on null.
        setReceptacleDefinitions(Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public String toString() {
        // Produces one summary line, then one indented line for each input receptacle and each
        // output receptacle.
        StringBuilder b = new StringBuilder();
        b.append("MicroblockShapeAndNibDefinition: ").append(shape.toString());
        b.append(" min-height: ").append(minimumHeight).append(" min-width: ").append(minimumWidth);
        b.append(" color: (")
                .append(baseColor.getRed())
                .append(", ").append(baseColor.getGreen())
                .append(", ").append(baseColor.getBlue()).append(")");
        b.append(" shapeXOffset: ").append(shapeXOffset).append(" shapeYOffset: ").append(shapeYOffset).append("\n");
        b.append("Inputs:\n");
        for (ReceptacleDefinition input : inputNibDefinitions) {
            b.append("   ").append(input).append("\n");
        }
        b.append("Outputs:\n");
        for (ReceptacleDefinition output : outputNibDefinitions) {
            b.append("   ").append(output).append("\n");
        }
        return b.toString();
    }

    /**
     * Sets the receptacle definitions of the layout.
     * @param inputReceptacleDefinitions input side receptacles
     * @param outputReceptacleDefinitions output side receptacles
     */
    public void setReceptacleDefinitions(List<ReceptacleDefinition> inputReceptacleDefinitions,
                                         List<ReceptacleDefinition> outputReceptacleDefinitions) {
        // The caller's lists are kept by reference, so later changes to them are seen by this
        // layout.
        this.inputNibDefinitions = inputReceptacleDefinitions;
        this.outputNibDefinitions = outputReceptacleDefinitions;
    }

    public void setMinimumWidth(int minimumWidth) {
        // The measured width is left unchanged here; only the next generate() call updates it.
        this.minimumWidth = minimumWidth;
    }

    /**
     * Generate and return an assembly of vector fragments.  These fragments consist of: the primitive shape
     * representing the icon as well as the receptacles
     */
    @Override
    public ShapeInformation generate(GeneratorAssistant generatorAssitant,
                                     ValueSetIdentifier valueSetIdentifier) {
        // Only the dynamic decorators go to the shape generator; static decorators are used only
        // when painting.
        ShapeInformation shapeInfo = shape.generate(generatorAssitant, this.inputNibDefinitions, this.outputNibDefinitions,
                                                    new Dimension(minimumWidth, minimumHeight),
                                                    new Dimension(shapeXOffset, shapeYOffset),
                                                    dynamicDecoratorComponents, valueSetIdentifier);
        // The layout takes its offset and primitive size from the generated information, so
        // painting uses the measured geometry rather than the configured minimums.
        SimpleLayout shapeLayout = new SimpleLayout(shapeInfo.getOffset(), shapeInfo.getPrimitiveShapeSize(), this);
        shapeInfo.setShapeLayout(shapeLayout);
        // If no bounds are reported, width keeps its previous value; for example, bounds 40 wide
        // make getWidth() return 40.
        if (shapeInfo.getBounds() != null)
            width = shapeInfo.getBounds().width;
        return shapeInfo;
    }

    /**
     * Paint the specified microblock
     *
     * @param graphics      the graphics context
     * @param microblock    the microblock to paint
     * @param shapeLayout   the layout used to paint the microblock
     * @param paintWhat     flag specifying what we should paint
     */
    @Override
    public void paint(Graphics2D graphics,
                      Microblock microblock,
                      ShapeLayout shapeLayout,
                      ValueSetIdentifier valueSetIdentifier,
                      Evaluator evaluator,
                      GlyphLord glyphLord,
                      PaintWhat paintWhat) {
        Point microblockLocation = microblock.getLocation();
        LanguageInfo languageInfo = valueSetIdentifier.getLanguageInfo();
        // The layout paints using the microblock location passed to it, before any translation is
        // applied.
        shapeLayout.paint(graphics, microblockLocation, languageInfo);

        // Receptacles paint in coordinates relative to the microblock, so the origin is moved to
        // its location first.
        graphics.translate(microblockLocation.x, microblockLocation.y);

        for (Iterator rbIter = microblock.getInputReceptacles().iterator(); rbIter.hasNext(); ) {
            Receptacle receptacle = (Receptacle) rbIter.next();
            receptacle.paint(graphics, baseColor, languageInfo, paintWhat);
        }

        for (Iterator rbIter = microblock.getOutputReceptacles().iterator(); rbIter.hasNext(); ) {
            Receptacle receptacle = (Receptacle) rbIter.next();
            receptacle.paint(graphics, baseColor, languageInfo, paintWhat);
        }

        // Decorators are positioned relative to the shape; a microblock at (100,50) with offset
        // (4,2) puts the decorator origin at (104,52).
        Point shapeLocation = shapeLayout.getOffset();
        graphics.translate(shapeLocation.x, shapeLocation.y);

        // paint the decorators
        paintDecorators(graphics, microblock, evaluator, valueSetIdentifier, glyphLord, paintWhat);

        // Undoes both translations in reverse order so the caller's graphics transform is
        // restored; an exception in the painting above would skip this step.
        graphics.translate(-shapeLocation.x, -shapeLocation.y);
        graphics.translate(-microblockLocation.x, -microblockLocation.y);
    }

    private AlphaComposite makeComposite(final float alpha) {
        int type = AlphaComposite.SRC_ATOP;
       return(AlphaComposite.getInstance(type, alpha));
    }

    @Override
    public int getXOffset() {
        return shapeXOffset;
    }

    @Override
    public int getYOffset() {
        return shapeYOffset;
    }

    @Override
    public MicroblockSkin getMicroblockSkin() {
        return shape.getMicroblockSkin();
    }

    public Color getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(Color baseColor) {
        this.baseColor = baseColor;
    }

    public int getMinimumHeight() {
        return minimumHeight;
    }

    public int getMinimumWidth() {
        return minimumWidth;
    }

    public int getShapeXOffset() {
        return shapeXOffset;
    }

    public int getShapeYOffset() {
        return shapeYOffset;
    }

    public PrimitiveShape getShape() {
        return shape;
    }

    @Override
    public List<ReceptacleDefinition> getInputReceptacleDefinitions() {
        return inputNibDefinitions;
    }

    @Override
    public List<ReceptacleDefinition> getOutputReceptacleDefinitions() {
        return outputNibDefinitions;
    }

    @Override
    public LayoutDefinition getLayoutDefinition(DecoratorComponent decorator) {
        // Returns this definition only when the decorator is in either list; otherwise null.
        if (hasDecorator(decorator))
            return this;
        return null;
    }

    @Override
    public void addDecoratorComponent(DecoratorComponent decoratorComponent) {
        // Lists are chosen by isDynamic() at add time, and removal checks it again, so a decorator
        // must report the same flag for removal to find it.
        if (decoratorComponent.isDynamic())
            dynamicDecoratorComponents.add(decoratorComponent);
        else
            staticDecoratorComponents.add(decoratorComponent);
    }

    @Override
    public boolean removeDecoratorComponent(DecoratorComponent decoratorComponent) {
        if (decoratorComponent.isDynamic())
            return dynamicDecoratorComponents.remove(decoratorComponent);
        return staticDecoratorComponents.remove(decoratorComponent);
    }

    @Override
    public Iterator decoratorIterator() {
        // Builds a fresh list with dynamic decorators first and then static ones, so iterating it
        // cannot change the stored lists.
        List<DecoratorComponent> decorators = new ArrayList<>();
        decorators.addAll(dynamicDecoratorComponents);
        decorators.addAll(staticDecoratorComponents);
        return decorators.iterator();
    }

    @Override
    public boolean hasDecorators() {
        return !dynamicDecoratorComponents.isEmpty() || !staticDecoratorComponents.isEmpty();
    }

    @Override
    public boolean hasDecorator(DecoratorComponent decoratorComponent) {
        // Membership is checked with equals through List.contains.
        return dynamicDecoratorComponents.contains(decoratorComponent) || staticDecoratorComponents.contains(decoratorComponent);
    }

    public List<DecoratorComponent> getDynamicDecorators() {
        // Returns the live list, so changes made by the caller affect what generate() and paint()
        // use.
        return dynamicDecoratorComponents;
    }

    private void paintDecorators(Graphics2D graphics,
                                 Microblock microblock,
                                 Evaluator evaluator,
                                 ValueSetIdentifier valueSetIdentifier,
                                 GlyphLord glyphLord,
                                 PaintWhat paintWhat) {
        // Static decorators paint before dynamic ones, so dynamic ones land on top; in logic-page
        // background mode only decorators flagged for the background are drawn.
        if (!paintWhat.paintForLogicPageBackground()) {
            for (DecoratorComponent decoratorComponent : staticDecoratorComponents)
                paintDecorator(graphics, evaluator, valueSetIdentifier, glyphLord, decoratorComponent);
            for (DecoratorComponent decoratorComponent : dynamicDecoratorComponents)
                paintDecorator(graphics, evaluator, valueSetIdentifier, glyphLord, decoratorComponent);
        } else {
            for (DecoratorComponent decoratorComponent : staticDecoratorComponents) {
                if (decoratorComponent.isDisplayedOnLogicPageBackground())
                    paintDecorator(graphics, evaluator, valueSetIdentifier, glyphLord, decoratorComponent);
            }
            for (DecoratorComponent decoratorComponent : dynamicDecoratorComponents) {
                if (decoratorComponent.isDisplayedOnLogicPageBackground())
                    paintDecorator(graphics, evaluator, valueSetIdentifier, glyphLord, decoratorComponent);
            }
        }
    }

    private void paintDecorator(Graphics2D graphics,
                                Evaluator evaluator,
                                ValueSetIdentifier valueSetIdentifier,
                                GlyphLord glyphLord,
                                DecoratorComponent decoratorComponent) {
        // A null shown-info means the decorator is always painted; otherwise a new payload is
        // built for each check.
        ConditionallyShownInfo conditionallyShownInfo = decoratorComponent.getConditionallyShownInfo();
        if (conditionallyShownInfo == null ||   // decorator is always shown or ...
            conditionallyShownInfo.isShown(new ConditionalPayload(evaluator, valueSetIdentifier)))  // decorator conditions are met
            decoratorComponent.paint(graphics, evaluator, valueSetIdentifier, glyphLord);
    }

    /**
     * Compares by identity, not equals, and stops at the first match; a match among the inputs
     * skips the output loop, and two empty lists return false.
     */
    public boolean hasReceptacleDefinition(ReceptacleDefinition soughtReceptacleDefinition) {
        ReceptacleDefinition foundDefinition = null;
        for (Iterator iterator = getInputReceptacleDefinitions().iterator(); iterator.hasNext() && foundDefinition == null;) {
            foundDefinition = (ReceptacleDefinition) iterator.next();
            if (foundDefinition != soughtReceptacleDefinition)
                foundDefinition = null;
        }
        for (Iterator iterator = getOutputReceptacleDefinitions().iterator(); iterator.hasNext() && foundDefinition == null;) {
            foundDefinition = (ReceptacleDefinition) iterator.next();
            if (foundDefinition != soughtReceptacleDefinition)
                foundDefinition = null;
        }
        return foundDefinition != null;
    }

    private void paintCollisionRectangles(Graphics2D graphics, Microblock microblock, ShapeLayout shapeLayout) {
        List<Rectangle> rectangles = new ArrayList<>();
        buildCollisionRectangles(microblock, shapeLayout, rectangles);
        graphics.setColor(Color.yellow);
        for (Rectangle rectangle : rectangles)
            graphics.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    @Override
    public void buildCollisionRectangles(Microblock microblock, ShapeLayout shapeLayout, List<Rectangle> rectangles) {
        // Appends one rectangle, inset by 3 on every side, to the caller's list; bounds at
        // (100,50), offset (4,2) and size 40x20 give (107,55,34,14), and sizes under 6 give
        // negative extents.
        final Rectangle bounds = microblock.getBounds();
        final int x = shapeLayout.getOffset().x + bounds.x;
        final int y = shapeLayout.getOffset().y + bounds.y;
        final int width = shapeLayout.getSize().width;
        final int height = shapeLayout.getSize().height;
        final Rectangle collisionBounds = new Rectangle(x + 3, y + 3, width - 6, height - 6);
        rectangles.add(collisionBounds);
    }

    /**
     * Holds the width from the last generate() that reported bounds, or the constructor's minimum
     * width before that.
     */
    public int getWidth() {
        return width;
    }

    @Override
    public Path getConditionalPath() {
        return conditionalPath;
    }

    @Override
    public String getConditionalValue() {
        return conditionalValue;
    }

    @Override
    public boolean isVisible(GeneratorAssistant generatorAssistant, ValueSetIdentifier valueSetIdentifier) {
        // A layout without a conditional path is always visible.
        if (conditionalPath == null) {
            return true;
        }
        // Visibility needs an exact, case-sensitive match of the evaluated text, and a null
        // evaluated value gives false; conditionalValue must be non-null whenever a path is set.
        final String value = generatorAssistant.evaluateTextValue(conditionalPath, valueSetIdentifier);
        return conditionalValue.equals(value);
    }
}
