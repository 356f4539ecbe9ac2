/*
 * Assembles the LogicBuilder look: the constructor builds one skin for each drawable kind from the
 * shared GlyphLordPlus instance and the given language info, and the getters return them.
 * getMicroblockSkin maps a primitive shape to the skin that paints it. paintWire and
 * highlightStroke are shared with the receptacle and microblock skins in this package.
 */
package com.callazo.logicbuilder.foundation.shape.skins.logicbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShape;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShapeConstants;
import com.callazo.logicbuilder.foundation.shape.skins.LabelSkin;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;
import com.callazo.logicbuilder.foundation.shape.skins.Skin;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;
import com.callazo.logicbuilder.foundation.shape.skins.classic.EikonTextMicroblockSkin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

public class LogicBuilderSkin implements Skin {

    private LogicBuilderOblongMicroblockSkin pointMicroblockSkin;
    private LogicBuilderRectangularMicroblockSkin squareMicroblockSkin;
    private LogicBuilderWireSkin wireSkin;
    private LogicBuilderLabelSkin labelSkin;
    private EikonTextMicroblockSkin textMicroblockSkin;
    /**
     * A 2-pixel stroke for highlight outlines, which callers swap in and then restore.
     */
    static final Stroke highlightStroke = new BasicStroke(2);
    private GlyphLordPlus glyphLord;

    public LogicBuilderSkin(LanguageInfo languageInfo) {
        glyphLord = GlyphLordPlus.getInstance();
        pointMicroblockSkin = new LogicBuilderOblongMicroblockSkin(glyphLord);
        squareMicroblockSkin = new LogicBuilderRectangularMicroblockSkin(glyphLord);
        labelSkin = new LogicBuilderLabelSkin();
        textMicroblockSkin = new EikonTextMicroblockSkin(glyphLord);
        wireSkin = new LogicBuilderWireSkin(languageInfo);
    }

    public MicroblockSkin getMicroblockSkin(PrimitiveShape shape) {
        // Compares by identity, so only these constant instances match. PINCHED_POINT gets null
        // silently, unknown shapes get null after a console message, and callers must handle null.
        if (PrimitiveShapeConstants.SQUARE == shape || PrimitiveShapeConstants.MULTIBLOCK == shape) {
            return squareMicroblockSkin;
        }
        if (PrimitiveShapeConstants.POINT == shape) {
            return pointMicroblockSkin;
        }
        if (PrimitiveShapeConstants.PINCHED_POINT == shape) {
            return null;
        }
        if (PrimitiveShapeConstants.TEXT_SHAPE == shape) {
            return textMicroblockSkin;
        }
        System.out.println("getMicroblockSkin called for unknown shape: " + shape);
        return null;
    }

    /**
     * Wire shapes are drawn in nib-local coordinates, so the graphics are translated to the nib
     * and back. The colour is left set to the wire colour.
     */
    public static void paintWire(Graphics2D graphics, Shape wire, int x, int y, Color color) {
        graphics.setColor(color);
        graphics.translate(x, y);
        graphics.draw(wire);
        graphics.translate(-x, -y);
    }

    public String toString() {
        return "LogicBuilder";
    }

    public WireSkin getWireSkin() {
        return wireSkin;
    }

    public LabelSkin getLabelSkin() {
        return labelSkin;
    }

}
