/*
 * Classic receptacle skin for rectangular microblocks. For each receptacle it draws a nib with a
 * darker shadow, then the short name if the definition asks for it, then the nib wire. Inputs put
 * the name to the right of the nib and outputs to the left. The wire follows the same junction and
 * Type rules as the oblong receptacle skin, and handles and highlights are handed to that skin's
 * static helpers.
 */
package com.callazo.logicbuilder.foundation.shape.skins.classic;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;

public class EikonRectangularMicroblockReceptacleSkin implements MicroblockReceptacleSkin {
    private GlyphLord glyphLord;

    public EikonRectangularMicroblockReceptacleSkin(GlyphLord glyphLord) {
        this.glyphLord = glyphLord;
    }

    /**
     * The branch depends only on direction; languageInfo is not used.
     */
    public void paint(Graphics2D g, Receptacle receptacle, Color color, LanguageInfo languageInfo, PaintWhat paintWhat) {
        if (receptacle.isInput()) {
            paintInputReceptacle(g, receptacle, color, paintWhat);
        } else {
            paintOutputReceptacle(g, receptacle, color, paintWhat);
        }
    }

    public void paintInputReceptacle(Graphics2D g, Receptacle receptacle, Color baseColor, PaintWhat paintWhat) {
        // The origin is 1 left and 2 up from the offset, so offset (10,20) gives (9,18). Nib
        // shapes are drawn relative to it by translating there and back.
        int y = receptacle.getOffset().y - 2;
        int x = receptacle.getOffset().x - 2 + 1;
        g.translate(x, y);
        {
            g.setColor(baseColor);
            g.fill(EikonSkin.inputNib);
            // The shadow is filled after the nib so it lies on top; for inputs it is one step
            // darker than the base.
            g.setColor(baseColor.darker());
            g.fill(EikonSkin.inputNibShadow);
        }
        g.translate(-x, -y);

        if (receptacle.getDefinition().showName()) {
            g.setColor(receptacle.getDefinition().getTextColor());
            GlyphSet glyphSet = receptacle.getGlyphSet();
            // The name is measured so it can be placed against the nib: the y passed is y plus
            // half the text height plus 1, for example 18+5+1 = 24 for 10-pixel text.
            Dimension textSize = glyphSet.getDimension(receptacle.getShortName(), g.getFontRenderContext());
            int halfHeightOfText = (int) textSize.getHeight() / 2;
            glyphSet.paint(g,
                    receptacle.getShortName(),
                    1 + x + 4 + 1,
                    y + halfHeightOfText + 1);
        }
        // A receptacle with no junctions always gets its wire, and a connected one gets it only
        // when PaintWhat asks for connected nib wires; non-ANALOG types use the digital shape and
        // binary color.
        if (receptacle.getJunctions().size() == 0 || paintWhat.paintConnectedNibWires()) {
            Shape wire;
            Color wireColor;
            if (receptacle.getType() == Type.ANALOG) {
                wire = EikonSkin.analogInputWire;
                wireColor = EikonWireSkin.analogColor;
            } else {
                wire = EikonSkin.digitalInputWire;
                wireColor = EikonWireSkin.binaryColor;
            }
            EikonSkin.paintWire(g, wire, x, y, wireColor);
        }
    }

    public void paintOutputReceptacle(Graphics2D g, Receptacle receptacle, Color baseColor, PaintWhat paintWhat) {
        int y = receptacle.getOffset().y - 2;
        // The output origin is 2 left and 2 up from the offset; offset (50,20) gives (48,18).
        int x = receptacle.getOffset().x + 2 - 4;
        g.translate(x, y);
        {
            g.setColor(baseColor);
            g.fill(EikonSkin.outputNib);
            // The output shadow is two steps darker than the base, one more step than the input
            // shadow.
            g.setColor(baseColor.darker().darker());
            g.fill(EikonSkin.outputNibShadow);
        }
        g.translate(-x, -y);

        if (receptacle.getDefinition().showName()) {
            g.setColor(receptacle.getDefinition().getTextColor());
            GlyphSet glyphSet = receptacle.getGlyphSet();
            Dimension textSize = glyphSet.getDimension(receptacle.getShortName(), g.getFontRenderContext());
            int halfHeightOfText = (int) textSize.getHeight() / 2;
            glyphSet.paint(g,
                    receptacle.getShortName(),
                    x - textSize.width - 1,
                    y + halfHeightOfText + 1);
        }
        if (receptacle.getJunctions().size() == 0 || paintWhat.paintConnectedNibWires()) {
            Shape wire;
            Color wireColor;
            if (receptacle.getType() == Type.ANALOG) {
                wire = EikonSkin.analogOutputWire;
                wireColor = EikonWireSkin.analogColor;
            } else {
                wire = EikonSkin.digitalOutputWire;
                wireColor = EikonWireSkin.binaryColor;
            }
            EikonSkin.paintWire(g, wire, x, y, wireColor);
        }
    }

    /**
     * Handle and highlight drawing is shared with the oblong receptacle skin, so both skins look
     * the same in these states.
     */
    public void paintHandles(Graphics2D g, float zoomFactor, Receptacle receptacle, Color handleColor, LanguageInfo languageInfo) {
        EikonOblongMicroblockReceptacleSkin.paintHandlesStatic(g, receptacle, handleColor);
    }

    public void highlight(Graphics2D g, float zoomFactor, Receptacle receptacle, Color highlightColor, LanguageInfo languageInfo) {
        EikonOblongMicroblockReceptacleSkin.highlightStatic(g, zoomFactor, receptacle, highlightColor, languageInfo);
    }

    public void strongerHighlight(Graphics2D g, float zoomFactor, Receptacle receptacle, Color highlightColor, LanguageInfo languageInfo) {
        EikonOblongMicroblockReceptacleSkin.strongerHighlightStatic(g, zoomFactor, receptacle, highlightColor, languageInfo);
    }
}
