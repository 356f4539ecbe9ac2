/*
 * Paints square and multiblock microblocks as a bevelled tile: a flat centre in the block colour,
 * ringed by gradient edge bands and rounded gradient corners that shade from bright at the top
 * left to dark at the bottom right. paint insets the given bounds and passes them to paintSquare,
 * which translates to the tile origin, draws in local coordinates and translates back. Handles and
 * both highlights are drawn around the bounds as given, without the inset. Receptacles are painted
 * by a LogicBuilderReceptacleSkin that this class creates.
 */
package com.callazo.logicbuilder.foundation.shape.skins.logicbuilder;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

public class LogicBuilderRectangularMicroblockSkin implements MicroblockSkin {

    /**
     * Width of each edge band and half the size of each corner arc, so corners are 8x8
     * quarter-ovals.
     */
    private static final int BEVEL_DEPTH = 4;
    /**
     * Together the offsets and reductions inset the tile by 1 pixel on the left and right and 2
     * pixels on the top and bottom.
     */
    public static final int SQUARE_Y_OFFSET = 2;
    private static final int SQUARE_X_OFFSET = 1;
    private static final int SQUARE_WIDTH_REDUCTION = 2;
    private static final int SQUARE_HEIGHT_REDUCTION = 4;

    private LogicBuilderReceptacleSkin logicBuilderReceptacleSkin;
    private GlyphLord glyphLord;

    public LogicBuilderRectangularMicroblockSkin(GlyphLord glyphLord) {
        this.glyphLord = glyphLord;
        logicBuilderReceptacleSkin = new LogicBuilderReceptacleSkin(glyphLord);
    }

    public MicroblockReceptacleSkin getMicroblockReceptacleSkin() {
        return logicBuilderReceptacleSkin;
    }

    public void paintHandles(Graphics2D graphics, Point location, Dimension size, Color bgColor) {
        graphics.setColor(bgColor);
        int x = location.x;
        int y = location.y;
        // One handle at each corner of the unshrunk bounds, after the colour is set to bgColor.
        Utility.paintHandle(graphics, x, y);
        Utility.paintHandle(graphics, x, y + size.height);
        Utility.paintHandle(graphics, x + size.width, y);
        Utility.paintHandle(graphics, x + size.width, y + size.height);
    }

    public void highlight(Graphics2D graphics, Point location, Dimension size, Color color) {
        graphics.setColor(color);

        Stroke prevStroke = graphics.getStroke();
        graphics.setStroke(LogicBuilderSkin.highlightStroke);
        // The corner arc size matches the tile's 8-pixel corners.
        graphics.drawRoundRect(location.x - 3, location.y - 3, size.width + (3 * 2), size.height + (3 * 2),
                BEVEL_DEPTH * 2,
                BEVEL_DEPTH * 2);
        graphics.setStroke(prevStroke);
    }

    public void strongerHighlight(Graphics2D graphics, Point location, Dimension size, Color color) {
        graphics.setColor(color);

        Stroke prevStroke = graphics.getStroke();
        graphics.setStroke(LogicBuilderSkin.highlightStroke);
        // Sits 10 pixels outside the block, so a 40x20 block at (50,50) gets a 60x40 outline at
        // (40,40).
        graphics.drawRoundRect(location.x - 10, location.y - 10, size.width + (10 * 2), size.height + (10 * 2),
                BEVEL_DEPTH * 2,
                BEVEL_DEPTH * 2);
        graphics.setStroke(prevStroke);
    }

    public void paint(Graphics2D graphics, Point location, Dimension size, Color color, LanguageInfo languageInfo) {
        // For location (10,10) and size 40x24, the tile is painted at (11,12) with size 38x20.
        int x = location.x + SQUARE_X_OFFSET;
        int y = location.y + SQUARE_Y_OFFSET;

        int width = size.width - SQUARE_WIDTH_REDUCTION;
        int height = size.height - SQUARE_HEIGHT_REDUCTION;

        paintSquare(graphics, x, y, width, height, color);
    }

    public void paintSquare(Graphics2D graphics, int x, int y, int width, int height, Color baseColor) {
        graphics.translate(x, y);

        graphics.setColor(baseColor);
        // The centre fill leaves a 4-pixel border for the bevel: a 38x20 tile gets a 30x12 centre
        // at (4,4). Tiles smaller than 8 in either direction give a negative size, which fillRect
        // does not draw.
        graphics.fillRect(BEVEL_DEPTH, BEVEL_DEPTH, width - (BEVEL_DEPTH * 2), height - (BEVEL_DEPTH * 2));

        // bt4 is brightened twice and bd4 darkened twice. They shade the edges facing the light
        // and the edges facing away from it.
        Color bt2 = baseColor.brighter();
        Color bt4 = bt2.brighter();
        Color bd2 = baseColor.darker();
        Color bd4 = bd2.darker();

        // Angles count counterclockwise from three o'clock, so each corner gets its own 90-degree
        // slice of an 8x8 oval. Each slice is shaded diagonally across its box.
        paintArc(graphics, 0, 0, BEVEL_DEPTH * 2, BEVEL_DEPTH * 2, 90, 90, bt4, baseColor);        //top left
        paintArc(graphics, width - (BEVEL_DEPTH * 2), 0, BEVEL_DEPTH * 2, BEVEL_DEPTH * 2, 0, 90, bt4, bd4); //top right
        paintArc(graphics, 0, height - (BEVEL_DEPTH * 2), BEVEL_DEPTH * 2, BEVEL_DEPTH * 2, 180, 90, bt2, bd4); //bottom left
        paintArc(graphics, width - (BEVEL_DEPTH * 2), height - (BEVEL_DEPTH * 2), BEVEL_DEPTH * 2, BEVEL_DEPTH * 2, 270, 90, baseColor, bd4); //bottom right

        GradientPaint gp;
        int offset;

        // Top band: shades downward from bt4 to the base colour across rows 0..4.
        offset = 0;
        gp = getSideHorizontalGradient(offset, bt4, baseColor);
        fillRect(graphics, BEVEL_DEPTH, offset, width - (BEVEL_DEPTH * 2), BEVEL_DEPTH, gp);

        // Bottom band: shades downward from the base colour to bd4. The gradient is moved by
        // offset so that it covers the band and not the top rows.
        offset = height - BEVEL_DEPTH;
        gp = getSideHorizontalGradient(offset, baseColor, bd4);
        fillRect(graphics, BEVEL_DEPTH, offset, width - (BEVEL_DEPTH * 2), BEVEL_DEPTH, gp);

        // Left and right bands shade horizontally, from bt2 on the left side and to bd2 on the
        // right.
        offset = 0;
        gp = getSideVerticalGradient(offset, bt2, baseColor);
        fillRect(graphics, offset, BEVEL_DEPTH, BEVEL_DEPTH, height - (BEVEL_DEPTH * 2), gp);

        offset = width - BEVEL_DEPTH;
        gp = getSideVerticalGradient(offset, baseColor, bd2);
        fillRect(graphics, width - BEVEL_DEPTH, BEVEL_DEPTH, BEVEL_DEPTH, height - (BEVEL_DEPTH * 2), gp);

        // Undoes the opening translate so the caller's transform is unchanged.
        graphics.translate(-x, -y);
    }

    private void fillRect(Graphics2D graphics, int x, int y, int width, int height, GradientPaint gp) {
        graphics.setPaint(gp);
        graphics.fillRect(x, y, width, height);
    }

    private void paintArc(Graphics2D graphics, int x, int y, int width, int height, int startAngle, int degrees, Color c1, Color c2) {
        // The gradient runs from the top-left to the bottom-right of the arc's bounding box.
        graphics.setPaint(new GradientPaint(x, y, c1, x + width, y + height, c2));
        graphics.fillArc(x, y, width, height, startAngle, degrees);
    }

    private GradientPaint getSideHorizontalGradient(int yOffset, Color c1, Color c2) {
        return new GradientPaint(0, yOffset + 0, c1, 0, yOffset + BEVEL_DEPTH, c2);
    }

    private GradientPaint getSideVerticalGradient(int xOffset, Color c1, Color c2) {
        return new GradientPaint(xOffset + 0, 0, c1, xOffset + BEVEL_DEPTH, 0, c2);
    }
}
