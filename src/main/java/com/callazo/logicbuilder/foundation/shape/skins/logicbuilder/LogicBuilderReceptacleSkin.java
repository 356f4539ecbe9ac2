/*
 * Paints the small connector nibs on a block's edges, their stub wires and optional short-name
 * labels, using shapes built once in static fields. paint picks the input or output path from
 * receptacle.isInput(). Each path translates the graphics to the nib origin, fills a shape and
 * translates back, so the caller's transform is left as it was. A nib drawn in the not-connected
 * style gets a black cutout and a stub wire: solid for analog, broken for any other type.
 * Highlighting fills a square around the receptacle location, and the stronger highlight is handed
 * to the classic receptacle skin.
 */
package com.callazo.logicbuilder.foundation.shape.skins.logicbuilder;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonOblongMicroblockReceptacleSkin;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonWireSkin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

public class LogicBuilderReceptacleSkin implements MicroblockReceptacleSkin {
    public static final int NIB_X_PROTRUSION = 4;
    /**
     * Works out to -3, so input stubs start 3 pixels left of the nib's local origin.
     */
    static final int INPUT_WIRE_X = -(NIB_X_PROTRUSION - 1);
    public static final int WIRE_LENGTH = 7;

    public static final int FIRST_NIB_Y_OFFSET = 2 + 2;
    /**
     * Middle row of a 7-pixel-high nib (rows 0 to 6), where every stub wire is drawn.
     */
    public static final int NIB_CENTER = 3;


    /**
     * A connected nib is one pixel wider than an unconnected one.
     */
    public static final int CONNECTED_NIB_WIDTH = 7;
    public static final int NOT_CONNECTED_NIB_WIDTH = 6;

    public static final int NIB_HEIGHT = 7;
    public static final int NIB_CUTOUT_WIDTH = 2;
    public static final int NIB_CUTOUT_HIEGHT = 5;
    public static final int NIB_CUTOUT_TOP = 1;
    public static final int TEXT_X_OFFSET_FROM_EDGE = 2;


    public static final Color NIB_TOP_COLOR = new Color(240, 240, 240);
    public static final Color NIB_BOTTOM_COLOR = new Color(100, 100, 100);

    /**
     * All nib shapes use the nib's top-left corner as origin and are placed by translating the
     * graphics.
     */
    public static Shape notConnectedInputNib = new Rectangle(0, 0, NOT_CONNECTED_NIB_WIDTH, NIB_HEIGHT);
    public static Shape notConnectedInputNibCutOut = new Rectangle(0, NIB_CUTOUT_TOP, NIB_CUTOUT_WIDTH, NIB_CUTOUT_HIEGHT);
    /**
     * Starts at x = -1, so the connected input nib covers x -1..5 and reaches one pixel further
     * left than the unconnected nib.
     */
    public static Shape connectedInputNib = new Rectangle(-1, 0, CONNECTED_NIB_WIDTH, NIB_HEIGHT);
    public static Shape connectedInputConnectionPlugShadow = new Line2D.Double(1, 0, 1, NIB_HEIGHT - 1);
    public static Shape digitalInputWire;
    public static Shape analogInputWire;

    /**
     * The output nib reuses the input rectangle; only the cutout side differs.
     */
    public static Shape notConnectedOutputNib = notConnectedInputNib;
    /**
     * Sits at x = 4, on the right edge of the 6-wide nib, whereas the input cutout sits at x = 0.
     */
    public static Shape notConnectedOutputNibCutOut = new Rectangle(NOT_CONNECTED_NIB_WIDTH - 2, 1, NIB_CUTOUT_WIDTH, NIB_CUTOUT_HIEGHT);
    public static Shape connectedOutputNib = new Rectangle(0, 0, CONNECTED_NIB_WIDTH, NIB_HEIGHT);
    public static Shape connectedOutputConnectionShadow = new Line2D.Double(CONNECTED_NIB_WIDTH - 3, 0, CONNECTED_NIB_WIDTH - 3, NIB_HEIGHT - 1);


    public static Shape digitalOutputWire;
    public static Shape analogOutputWire;

    static {
        // Input stubs run left from x = -3 to x = -10. The digital version is two segments, -3..-5
        // and -7..-10, leaving a 2-pixel gap that gives it a broken look.
        GeneralPath gp = new GeneralPath();
        gp.moveTo(INPUT_WIRE_X, NIB_CENTER);
        gp.lineTo(INPUT_WIRE_X - WIRE_LENGTH, NIB_CENTER);
        analogInputWire = gp;

        gp = new GeneralPath();
        gp.moveTo(INPUT_WIRE_X, NIB_CENTER);
        gp.lineTo(INPUT_WIRE_X - 2, NIB_CENTER);
        gp.moveTo(INPUT_WIRE_X - 4, NIB_CENTER);
        gp.lineTo(INPUT_WIRE_X - WIRE_LENGTH, NIB_CENTER);
        digitalInputWire = gp;

        // Output stubs start at the right edge of the unconnected nib, x = 6, and run to 13. The
        // digital one breaks between 8 and 10.
        int x = NOT_CONNECTED_NIB_WIDTH;

        gp = new GeneralPath();
        gp.moveTo(x, NIB_CENTER);
        gp.lineTo(x + WIRE_LENGTH, NIB_CENTER);
        analogOutputWire = gp;

        gp = new GeneralPath();
        gp.moveTo(x, NIB_CENTER);
        gp.lineTo(x + 2, NIB_CENTER);
        gp.moveTo(x + 4, NIB_CENTER);
        gp.lineTo(x + WIRE_LENGTH, NIB_CENTER);
        digitalOutputWire = gp;
    }

    private GlyphLord glyphLord;

    public LogicBuilderReceptacleSkin(GlyphLord glyphLord) {
        this.glyphLord = glyphLord;
    }

    public void paint(Graphics2D graphics, Receptacle receptacle, Color bgColor, LanguageInfo languageInfo, PaintWhat paintWhat) {
        if (receptacle.isInput()) {
            paintInputReceptacle(graphics, receptacle, paintWhat);
        } else {
            paintOutputReceptacle(graphics, receptacle, paintWhat);
        }
    }

    public void paintInputReceptacle(Graphics2D graphics, Receptacle receptacle, PaintWhat paintWhat) {
        // Translate the Y offset up 3 so that the nib is centered on the wire
        int y = receptacle.getOffset().y - 3;
        // Subtracting 3 from y centres the 7-pixel nib on the receptacle offset. For an offset of
        // (20,50) the nib is placed at (17,47).
        int x = receptacle.getOffset().x - NIB_X_PROTRUSION + 1;

        // The paint is set before the translate but applied in user space at fill time, so rows 0
        // to 6 of the nib shade from light to dark.
        graphics.setPaint(new GradientPaint(0, 0, NIB_TOP_COLOR, 0, 6, NIB_BOTTOM_COLOR));

        // paint nib
        if (receptacle.getJunctions().size() == 0 || paintWhat.paintConnectedNibWires()) {
            // paint not-connected nub
            graphics.translate(x, y);
            graphics.fill(notConnectedInputNib);
            // setColor replaces the gradient paint, so the cutout is flat black.
            graphics.setColor(Color.BLACK);
            graphics.fill(notConnectedInputNibCutOut);
            graphics.translate(-x, -y);

            //	paint the wire sticking out
            if (receptacle.getType() == Type.ANALOG) {
                // Translating by x + 3 puts the stub back at the offset. For offset (20,50) it
                // runs from (17,50) to (10,50), level with the offset's y.
                LogicBuilderSkin.paintWire(graphics, analogInputWire, x + NIB_X_PROTRUSION - 1, y, EikonWireSkin.analogColor);
            } else {
                LogicBuilderSkin.paintWire(graphics, digitalInputWire, x + NIB_X_PROTRUSION - 1, y, EikonWireSkin.binaryColor);
            }

        } else {
            // paint connected input
            graphics.translate(x, y);
            // Uses the wider nib plus a one-pixel shadow line at x = 1 in place of a cutout and
            // stub.
            graphics.fill(connectedInputNib);
            graphics.setColor(NIB_BOTTOM_COLOR);
            graphics.draw(connectedInputConnectionPlugShadow);
            graphics.translate(-x, -y);
        }

        //  paint the short name text
        if (receptacle.getDefinition().showName()) {
            graphics.setColor(receptacle.getDefinition().getTextColor());
            GlyphSet glyphSet = receptacle.getGlyphSet();
            Dimension textSize = glyphSet.getDimension(receptacle.getShortName(), graphics.getFontRenderContext());
            // The cast applies before the division, so an 11-pixel height gives 5.
            int textHeight = (int) textSize.getHeight() / 2;

            x += NOT_CONNECTED_NIB_WIDTH + 2;
            y += textHeight + 1;
            glyphSet.paint(graphics, receptacle.getShortName(), x, y);
        }
    }

    public void paintOutputReceptacle(Graphics2D graphics, Receptacle receptacle, PaintWhat paintWhat) {
        // Translate the Y offset up 3 so that the nib is centered on the wire
        int y = receptacle.getOffset().y - 3;
        // The nib spans offset.x - 2 to offset.x + 3, so the offset falls inside the nib.
        int x = receptacle.getOffset().x - 2;

        graphics.setPaint(new GradientPaint(0, 0, NIB_TOP_COLOR, 0, 6, NIB_BOTTOM_COLOR));

        // paint nib
        if (receptacle.getJunctions().size() == 0 || paintWhat.paintConnectedNibWires()) {
            // paint not-connected nub
            graphics.translate(x, y);
            graphics.fill(notConnectedOutputNib);
            graphics.setColor(Color.BLACK);
            graphics.fill(notConnectedOutputNibCutOut);
            graphics.translate(-x, -y);

            //	paint the wire sticking out
            if (receptacle.getType() == Type.ANALOG) {
                // Translating by x - 1 sends the stub's local 6..13 to offset.x + 3 through
                // offset.x + 10.
                LogicBuilderSkin.paintWire(graphics, analogOutputWire, x - 1, y, EikonWireSkin.analogColor);
            } else {
                LogicBuilderSkin.paintWire(graphics, digitalOutputWire, x - 1, y, EikonWireSkin.binaryColor);
            }

        } else {
            // paint connected output
            graphics.translate(x, y);
            graphics.fill(connectedOutputNib);
            graphics.setColor(NIB_BOTTOM_COLOR);
            graphics.draw(connectedOutputConnectionShadow);
            graphics.translate(-x, -y);
        }

        //  paint the short name text
        if (receptacle.getDefinition().showName()) {
            graphics.setColor(receptacle.getDefinition().getTextColor());

            GlyphSet glyphSet = receptacle.getGlyphSet();
            Dimension textSize = glyphSet.getDimension(receptacle.getShortName(), graphics.getFontRenderContext());
            int textHeight = (int) textSize.getHeight() / 2;
            // The label is right-aligned so that it ends 2 pixels left of the nib. With x = 98 and
            // text 30 wide, x becomes 66 and the text spans 66..96. The compound assignment
            // narrows the double result to int.
            x -= TEXT_X_OFFSET_FROM_EDGE + textSize.getWidth();
            y += textHeight + 1;
            glyphSet.paint(graphics, receptacle.getShortName(), x, y);
        }
    }

    /**
     * Fills the same square as highlight, using bgColor as the fill colour.
     */
    public void paintHandles(Graphics2D graphics, float zoomFactor, Receptacle receptacle, Color bgColor, LanguageInfo languageInfo) {
        // receptacles don't conceptually have handles, so just make them make a
        // selection box :-)
        highlight(graphics, zoomFactor, receptacle, bgColor, languageInfo);
    }

    public void highlight(Graphics2D graphics, float zoomFactor, Receptacle receptacle, Color highlightColor, LanguageInfo languageInfo) {
        Point location = receptacle.getLocation();
        int margin = 5;

        graphics.setColor(highlightColor);
        // An 11x11 square centred on the location: for (30,40) it fills (25,35), covering 25..35
        // on both axes.
        graphics.fillRect(location.x - margin, location.y - margin, (margin * 2) + 1, (margin * 2) + 1);
    }

    public void strongerHighlight(Graphics2D graphics, float zoomFactor, Receptacle receptacle, Color color, LanguageInfo languageInfo) {
        EikonOblongMicroblockReceptacleSkin.strongerHighlightStatic(graphics, zoomFactor, receptacle, color, languageInfo);
    }
}
