/*
 * Paints a text microblock as the glyph string "T:" in the given colour, using a glyph set fetched
 * once from the glyph lord. The text's baseline is computed once in the constructor from the
 * measured height of "T:", so each paint only translates and draws. Highlights are rounded
 * outlines like the rectangular skin's, with rounder corners, and the receptacle skin is an oblong
 * one built up front.
 */
package com.callazo.logicbuilder.foundation.shape.skins.classic;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;

public class EikonTextMicroblockSkin implements MicroblockSkin {
    private EikonOblongMicroblockReceptacleSkin pointMicroblockReceptacleSkin;

    private GlyphLord glyphLord;
    private GlyphSet glyphSet;

    private int textYLocation;

    public EikonTextMicroblockSkin(GlyphLord glyphLord) {
        this.glyphLord = glyphLord;
        this.glyphSet = glyphLord.getGlyphSet("wafer", 0, 7);
        this.pointMicroblockReceptacleSkin = new EikonOblongMicroblockReceptacleSkin(glyphLord);

        // Measures with no transform, antialiasing or fractional metrics, so the result does not
        // depend on any screen graphics; with a measured height of 10 the text y is 8 + 5 = 13.
        FontRenderContext fontRenderContext = new FontRenderContext(null, false,  false);
        Dimension dimension = glyphSet.getDimension("T:", fontRenderContext);
        int height = dimension.height;
        int halfHeight = height / 2;
        textYLocation = 8 + halfHeight;
    }

    public MicroblockReceptacleSkin getMicroblockReceptacleSkin() {
        return pointMicroblockReceptacleSkin;
    }

    /**
     * Outline 3 pixels outside the bounds, with corner arcs of 8 rather than the rectangular
     * skin's 6.
     */
    public void highlight(Graphics2D g, Point origin, Dimension size, Color k) {
        g.setColor(k);

        Stroke oldStroke = g.getStroke();
        g.setStroke(EikonSkin.highlightStroke);
        g.drawRoundRect(origin.x - 3, origin.y - 3, size.width + 6, size.height + 6, 8, 8);
        g.setStroke(oldStroke);
    }

    /**
     * Same outline pushed 10 pixels out.
     */
    public void strongerHighlight(Graphics2D g, Point origin, Dimension size, Color k) {
        g.setColor(k);

        Stroke oldStroke = g.getStroke();
        g.setStroke(EikonSkin.highlightStroke);
        g.drawRoundRect(origin.x - 10, origin.y - 10, size.width + 20, size.height + 20, 8, 8);
        g.setStroke(oldStroke);
    }

    /**
     * Text is placed at a fixed (5, textYLocation) from the block's corner; size is not consulted,
     * so the text does not move when the block is resized.
     */
    public void paint(Graphics2D g, Point point, Dimension size, Color k, LanguageInfo languageInfo) {
        g.translate(point.x, point.y);

        g.setColor(k);
        glyphSet.paint(g, "T:", 5, textYLocation);
        
        g.translate(-point.x, -point.y);
    }

    /**
     * One handle on each corner of the given bounds.
     */
    public void paintHandles(Graphics2D g, Point p, Dimension size, Color color) {
        g.setColor(color);

        int x = p.x;
        int y = p.y;
        Utility.paintHandle(g, x, y);
        Utility.paintHandle(g, x, y + size.height);
        Utility.paintHandle(g, x + size.width, y);
        Utility.paintHandle(g, x + size.width, y + size.height);
    }
}
