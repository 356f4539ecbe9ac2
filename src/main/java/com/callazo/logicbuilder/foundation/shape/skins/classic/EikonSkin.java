/*
 * Supplies the classic look: small nib and wire shapes built once in a static block and shared by
 * every instance, plus one skin for each kind of part, created in the constructor. The shapes are
 * defined around the origin in nib-local coordinates, and paintWire moves one into place by
 * translating the graphics. getMicroblockSkin maps a primitive shape constant to a microblock skin
 * by identity. The 2-pixel highlightStroke here is also read by the microblock skins in this
 * package.
 */
package com.callazo.logicbuilder.foundation.shape.skins.classic;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShape;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShapeConstants;
import com.callazo.logicbuilder.foundation.shape.skins.LabelSkin;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;
import com.callazo.logicbuilder.foundation.shape.skins.Skin;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;

public class EikonSkin implements Skin {
    public static final int NIB_X_PROTRUSION = 2;

    /**
     * With a protrusion of 2 this is -1, so input wires start one pixel left of the nib's origin
     * and run leftward.
     */
    final static int INPUT_WIRE_X = -NIB_X_PROTRUSION + 1;

    public static final int WIRE_LENGTH = 7;

    public static final int NIB_WIDTH = 4;

    public static final int NIB_HEIGHT = 5;

    public static final int TEXT_X_OFFSET_FROM_EDGE = 1;

    public static Shape inputNib;
    public static Polygon inputNibShadow;
    public static Shape digitalInputWire;
    public static Shape analogInputWire;
    public static Shape outputNib;
    public static Polygon outputNibShadow;
    public static Shape digitalOutputWire;
    public static Shape analogOutputWire;
    /**
     * Used by the microblock skins' highlight methods, which save and restore the previous stroke
     * around it.
     */
    final static Stroke highlightStroke = new BasicStroke(2);

    static {
        int x, y, outputX;
        FontRenderContext frc = new FontRenderContext(null, false,  false);

        // Both nibs are 4x5 rectangles at the origin; outputX is 4, the nib's right edge, where
        // output wires begin.
        y = 0;                    x = 0;                outputX = x + NIB_WIDTH;
        EikonSkin.inputNib = new Rectangle(x, y, NIB_WIDTH, NIB_HEIGHT);

        // Small shadow triangle under the input nib: (2,5), (4,5), (2,8).
        y = NIB_HEIGHT;         x = NIB_X_PROTRUSION;
        EikonSkin.inputNibShadow = new Polygon();
        EikonSkin.inputNibShadow.addPoint(x, y);
        EikonSkin.inputNibShadow.addPoint(x + 2, y);
        EikonSkin.inputNibShadow.addPoint(x, y + 3);

        // Analog input wire: one solid line at y = 5/2 = 2 (integer division), from x = -1 to x =
        // -8.
        GeneralPath wire = new GeneralPath();
        wire.moveTo(INPUT_WIRE_X, NIB_HEIGHT / 2);
        wire.lineTo(INPUT_WIRE_X - WIRE_LENGTH, NIB_HEIGHT / 2);
        EikonSkin.analogInputWire = wire;

        // Digital input wire is two pieces with a gap: -1 to -3, then -5 to -8; moveTo starts a
        // new subpath, so the gap is not stroked.
        x = 2;
        int gap = 2;
        wire = new GeneralPath();
        wire.moveTo(INPUT_WIRE_X, NIB_HEIGHT / 2);
        wire.lineTo(INPUT_WIRE_X - x, NIB_HEIGHT / 2);
        wire.moveTo(INPUT_WIRE_X - x - gap, NIB_HEIGHT / 2);  // gap + 2 pel break between sub-lines
        wire.lineTo(INPUT_WIRE_X - WIRE_LENGTH, NIB_HEIGHT / 2);
        EikonSkin.digitalInputWire = wire;

        // The output nib is the same Rectangle object as the input nib, not a copy.
        EikonSkin.outputNib = EikonSkin.inputNib;

        // Output shadow uses the nib's right side: (0,5), (2,5), (2,8).
        y = NIB_HEIGHT;         x = 0;
        EikonSkin.outputNibShadow = new Polygon();
        EikonSkin.outputNibShadow.addPoint(x, y);
        EikonSkin.outputNibShadow.addPoint(x + 2, y);
        EikonSkin.outputNibShadow.addPoint(x + 2, y + 3);

        // Analog output wire: solid line at y = 2 from x = 4 to x = 11.
        wire = new GeneralPath();
        wire.moveTo(outputX, NIB_HEIGHT / 2);
        wire.lineTo(outputX + WIRE_LENGTH, NIB_HEIGHT / 2);
        EikonSkin.analogOutputWire = wire;

        // Digital output wire, drawn like the digital input wire but running rightward: 4 to 6,
        // then 8 to 11.
        x = 2;
        gap = 2;
        wire = new GeneralPath();
        wire.moveTo(outputX, NIB_HEIGHT / 2);
        wire.lineTo(outputX + x, NIB_HEIGHT / 2);
        wire.moveTo(outputX + x + gap, NIB_HEIGHT / 2);  // gap + 2 pel break between sub-lines
        wire.lineTo(outputX + WIRE_LENGTH, NIB_HEIGHT / 2);
        EikonSkin.digitalOutputWire =  wire;
    }

    private EikonOblongMicroblockSkin pointMicroblockSkin;
    private EikonRectangularMicroblockSkin squareMicroblockSkin;
    private EikonTextMicroblockSkin textMicroblockSkin;
    private EikonLabelSkin labelSkin;

    private EikonWireSkin wireSkin;

    /**
     * Initialised before the constructor body runs, so every sub-skin receives the shared
     * GlyphLordPlus instance.
     */
    private GlyphLord glyphLord = GlyphLordPlus.getInstance();

    /**
     * The language info goes only to the wire skin, which loads its edit icons from it.
     */
    public EikonSkin(LanguageInfo languageInfo) {
        this.pointMicroblockSkin = new EikonOblongMicroblockSkin(glyphLord);
        this.squareMicroblockSkin = new EikonRectangularMicroblockSkin(glyphLord);
        this.textMicroblockSkin = new EikonTextMicroblockSkin(glyphLord);
        this.wireSkin = new EikonWireSkin(languageInfo);

        this.labelSkin = new EikonLabelSkin();
    }

    /**
     * Compares by reference, so only the PrimitiveShapeConstants instances match; SQUARE and
     * MULTIBLOCK share the rectangular skin. PINCHED_POINT and any unknown shape return null, and
     * an unknown shape is also printed, so callers must handle null.
     */
    public MicroblockSkin getMicroblockSkin(PrimitiveShape shape) {
        if (PrimitiveShapeConstants.SQUARE == shape ||
            PrimitiveShapeConstants.MULTIBLOCK == shape) {
            return this.squareMicroblockSkin;
        } else if (PrimitiveShapeConstants.POINT == shape) {
            return this.pointMicroblockSkin;
        } else if (PrimitiveShapeConstants.PINCHED_POINT == shape) {
            return null;
        } else if (PrimitiveShapeConstants.TEXT_SHAPE == shape) {
            return this.textMicroblockSkin;
        } else {
            System.out.println("getMicroblockSkin called for unknown shape: " + shape);
            return null;
        }
    }

    /**
     * offset and wireY move the origin-based wire shape into place; the reverse translate restores
     * the caller's origin.
     */
    public static void paintWire(Graphics2D g, Shape wire, int offset, int wireY, Color color) {
        g.setColor(color);
        g.translate(offset, wireY);
        g.draw(wire);
        g.translate(-offset, -wireY);
    }

    public String toString() {
        return "Classic Eikon";
    }

    public WireSkin getWireSkin() {
        return wireSkin;
    }

    public LabelSkin getLabelSkin() {
        return labelSkin;
    }
}
