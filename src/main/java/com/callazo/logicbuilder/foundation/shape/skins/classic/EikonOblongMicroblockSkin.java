/*
 * Classic skin for oblong, pill-shaped microblocks. paint moves the graphics origin to the block's
 * location, builds the shape from two half-circle end caps and a middle rectangle, and then moves
 * the origin back. Each part is filled with the base color and edged with a brighter upper line
 * and a darker lower line for a raised look. One receptacle skin is made in the constructor and
 * the same instance is returned on every call. Handles and highlights are drawn in absolute
 * coordinates without translating.
 */
package com.callazo.logicbuilder.foundation.shape.skins.classic;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

public class EikonOblongMicroblockSkin implements MicroblockSkin {
    private GlyphLord glyphLord;
    private EikonOblongMicroblockReceptacleSkin pointMicroblockReceptacleSkin;

    public EikonOblongMicroblockSkin(GlyphLord glyphLord) {
        this.glyphLord = glyphLord;
        pointMicroblockReceptacleSkin = new EikonOblongMicroblockReceptacleSkin(glyphLord);
    }

    public void paint(Graphics2D g, Point location, Dimension dimension, Color baseColor, LanguageInfo languageInfo) {
        // paintOblongShape draws relative to (0,0), so the inverse translate afterwards is needed
        // to give the caller back its original origin.
        g.translate(location.x, location.y);
        paintOblongShape(g, dimension, baseColor);
        g.translate(-location.x, -location.y);
    }

    private void paintOblongShape(Graphics2D g, Dimension dimension, Color baseColor) {
        Color highlightColor = baseColor.brighter();
        Color shadowColor = baseColor.darker();

        // A 1-pixel inset keeps the top and bottom edges inside the height; a 40x20 block gives
        // rectHeight 18, arcs 18 wide and halfArcWidth 9.
        int inset = 1;
        int xCenter = inset;
        int yCenter = inset;

        int rectHeight = dimension.height - 2 * inset;
        int rectWidth = dimension.width;
        int arcHeight = rectHeight;
        int arcWidth = arcHeight;
        int halfArcWidth = arcWidth / 2;

        // Horizontal distance from the left cap to the right cap; for 40x20 it is 40-18-2 = 20, so
        // the right cap's box starts at x 21 and ends at 39.
        int midDifference = (rectWidth - arcWidth - (2 * inset));

        g.setColor(baseColor);
        // Left cap: the fill from 90 through 180 degrees covers the left half, the brighter arc is
        // the upper-left quarter and the darker arc the lower-left quarter.
        g.fillArc(xCenter, yCenter, arcWidth, arcHeight, 90, 180);
        g.setColor(highlightColor);
        g.drawArc(xCenter, yCenter, arcWidth, arcHeight, 180, -90);
        g.setColor(shadowColor);
        g.drawArc(xCenter, yCenter, arcWidth, arcHeight, 270, -90);

        g.setColor(baseColor);
        // Right cap: the fill from 90 going clockwise 180 covers the right half, the brighter arc
        // is the upper-right quarter and the darker arc the lower-right quarter.
        g.fillArc(xCenter + midDifference, yCenter, arcWidth, arcHeight, 90, -180);
        g.setColor(highlightColor);
        g.drawArc(xCenter + midDifference, yCenter, arcWidth, arcHeight, 90, -90);
        g.setColor(shadowColor);
        g.drawArc(xCenter + midDifference, yCenter, arcWidth, arcHeight, 0, -90);

        g.setColor(baseColor);
        // The middle rectangle starts at the left cap's centre (x 10 in the example) and is
        // midDifference+1 wide, reaching x 30, the right cap's centre, so the caps and middle join
        // without a gap.
        g.fillRect(xCenter + halfArcWidth, yCenter, midDifference + 1, rectHeight);
        g.setColor(highlightColor);
        // The brighter top edge and darker bottom edge run from x 10 to xCenter + rectWidth -
        // halfArcWidth, which is 1+40-9 = 32 for the 40x20 example; the bottom line is at y 19.
        g.drawLine(xCenter + halfArcWidth, yCenter, xCenter + rectWidth - halfArcWidth, yCenter);
        g.setColor(shadowColor);
        g.drawLine(xCenter + halfArcWidth, yCenter + rectHeight, xCenter + rectWidth - halfArcWidth, yCenter + rectHeight);
    }

    public MicroblockReceptacleSkin getMicroblockReceptacleSkin() {
        return pointMicroblockReceptacleSkin;
    }

    /**
     * Handles sit on the four corners given by location and size, the same pattern the label skin
     * uses.
     */
    public void paintHandles(Graphics2D g, Point location, Dimension size, Color handleColor) {
        g.setColor(handleColor);
        int x = location.x;
        int y = location.y;
        Utility.paintHandle(g, x, y);
        Utility.paintHandle(g, x, y + size.height);
        Utility.paintHandle(g, x + size.width, y);
        Utility.paintHandle(g, x + size.width, y + size.height);
    }

    public void highlight(Graphics2D g, Point location, Dimension size, Color highlightColor) {
        g.setColor(highlightColor);
        Stroke oldStroke = g.getStroke();
        g.setStroke(EikonSkin.highlightStroke);
        // highlight outlines 3 pixels outside the block on every side, hence width and height plus
        // 6, and restores the stroke afterwards.
        g.drawRoundRect(location.x - 3,
                location.y - 3,
                size.width + 6,
                size.height + 6,
                8, 8);
        g.setStroke(oldStroke);
    }

    public void strongerHighlight(Graphics2D g, Point location, Dimension size, Color highlightColor) {
        g.setColor(highlightColor);
        Stroke oldStroke = g.getStroke();
        g.setStroke(EikonSkin.highlightStroke);
        // strongerHighlight uses the same stroke and corner arcs as highlight but sits 10 pixels
        // out, which makes it larger.
        g.drawRoundRect(location.x - 10,
                location.y - 10,
                size.width + 20,
                size.height + 20,
                8, 8);
        g.setStroke(oldStroke);
    }
}
