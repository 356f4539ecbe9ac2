/*
 * Paints a square-shaped microblock as a bevelled rectangle: a flat fill in the given colour, then
 * four trapezoid edges, lighter on the top and left and darker on the bottom and right, so the
 * block looks raised. paint insets the bounds by fixed offsets and passes the smaller square to
 * paintSquare. paintSquare translates the graphics to the square's corner, draws in local
 * coordinates and translates back. The four polygons share two scratch coordinate arrays, which
 * are refilled before each fill. Handles and highlight outlines go around the full bounds, not the
 * inset square, and the receptacle skin is built once and returned as is.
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

public class EikonRectangularMicroblockSkin implements MicroblockSkin {
    private EikonRectangularMicroblockReceptacleSkin squareMicroblockReceptacleSkin;

    /**
     * How far each bevel trapezoid reaches inward from the square's edge, in pixels; if the inset
     * width or height is under twice this, the inner corners of opposite trapezoids cross over.
     */
    private static final int BEVEL_DEPTH = 3; //raised or sunken depth

    public static final int SQUARE_Y_OFFSET = 2;

    public static final int SQUARE_X_OFFSET = 1;

    /**
     * Twice the offset, so the square is inset by the same amount on both sides; for example,
     * bounds of 20x16 at (10,10) give a square at (11,12) of size 18x12.
     */
    private static final int SQUARE_WIDTH_REDUCTION = SQUARE_X_OFFSET * 2;
    
    private static final int SQUARE_HEIGHT_REDUCTION = SQUARE_Y_OFFSET * 2;
    
    /**
     * Scratch corner arrays, overwritten for each of the four polygons in paintSquare, so their
     * contents matter only during one call.
     */
    private int[] xPoints = new int[4];

    private int[] yPoints = new int[4];

    private GlyphLord glyphLord;

     public EikonRectangularMicroblockSkin(GlyphLord glyphLord) {
        this.glyphLord = glyphLord;
        squareMicroblockReceptacleSkin = new EikonRectangularMicroblockReceptacleSkin(glyphLord);
    }

    /**
     * The language argument is not used; the shape depends only on position, size and colour.
     */
    public void paint(Graphics2D g, Point point, Dimension size, Color k, LanguageInfo languageInfo) {
        int x = point.x + SQUARE_X_OFFSET;  // inset the square within its bounds
        int y = point.y + SQUARE_Y_OFFSET;
        int widthLessOne = size.width - SQUARE_WIDTH_REDUCTION;
        int heightLessOne = size.height - SQUARE_HEIGHT_REDUCTION;

        paintSquare(g, x, y, widthLessOne, heightLessOne, k);
    }

    /**
     * Takes the already-inset square; everything below is drawn relative to (x,y), and the fill
     * must come first so the bevels paint over it.
     */
    public void paintSquare( Graphics2D g, int x, int y, int width, int height, Color k) {
        g.translate(x, y);

        g.setColor(k);
        g.fillRect(0, 0, width, height);

        // Top bevel: outer corners on the top edge, inner corners BEVEL_DEPTH in; with width 18
        // the points are (0,0), (3,3), (15,3), (18,0).
        xPoints[0] = 0;
        yPoints[0] = 0;
        xPoints[1] = BEVEL_DEPTH;
        yPoints[1] = BEVEL_DEPTH;
        xPoints[2] = width - BEVEL_DEPTH;
        yPoints[2] = BEVEL_DEPTH;
        xPoints[3] = width;
        yPoints[3] = 0;

        // Top gets the brightest shade and bottom the darkest, with the sides one step each way,
        // which gives light from the upper left.
        g.setColor(k.brighter().brighter());                  
        g.fillPolygon(xPoints, yPoints, 4);

        // Bottom bevel mirrors the top one against the bottom edge.
        xPoints[0] = 0;
        yPoints[0] = height;
        xPoints[1] = BEVEL_DEPTH;
        yPoints[1] = height - BEVEL_DEPTH;
        xPoints[2] = width - BEVEL_DEPTH;
        yPoints[2] = height - BEVEL_DEPTH;
        xPoints[3] = width;
        yPoints[3] = height;

        g.setColor(k.darker().darker());                  
        g.fillPolygon(xPoints, yPoints, 4);

        // Left bevel runs between the inner corners of the top and bottom bevels, so the diagonals
        // meet without overlap.
        xPoints[0] = 0;
        yPoints[0] = 0;
        xPoints[1] = BEVEL_DEPTH;
        yPoints[1] = BEVEL_DEPTH;
        xPoints[2] = BEVEL_DEPTH;
        yPoints[2] = height - BEVEL_DEPTH;
        xPoints[3] = 0;
        yPoints[3] = height;

        g.setColor(k.brighter());                  
        g.fillPolygon(xPoints, yPoints, 4);

        xPoints[0] = width;
        yPoints[0] = 0;
        xPoints[1] = width - BEVEL_DEPTH;
        yPoints[1] = BEVEL_DEPTH;
        xPoints[2] = width - BEVEL_DEPTH;
        yPoints[2] = height - BEVEL_DEPTH;
        xPoints[3] = width;
        yPoints[3] = height;

        g.setColor(k.darker());                  
        g.fillPolygon(xPoints, yPoints, 4);
        
        // Restores the caller's origin so later drawing with the same graphics is not shifted.
        g.translate(-x, -y);
    }

    public MicroblockReceptacleSkin getMicroblockReceptacleSkin() {
        return squareMicroblockReceptacleSkin;
    }

    /**
     * Handles sit on the four corners of the full bounds given, not on the inset square.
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

    /**
     * Rounded outline 3 pixels outside the bounds on every side, drawn with the shared 2-pixel
     * stroke; the previous stroke is restored afterwards.
     */
    public void highlight(Graphics2D g, Point origin, Dimension size, Color k) {
        g.setColor(k);

        Stroke oldStroke = g.getStroke();
        g.setStroke(EikonSkin.highlightStroke);
        g.drawRoundRect(origin.x - 3, origin.y - 3, size.width + 6, size.height + 6, 6, 6);
        g.setStroke(oldStroke);
    }

    /**
     * Same outline as highlight, but 10 pixels out, so it stands further from the block.
     */
    public void strongerHighlight(Graphics2D g, Point origin, Dimension size, Color k) {
        g.setColor(k);

        Stroke oldStroke = g.getStroke();
        g.setStroke(EikonSkin.highlightStroke);
        g.drawRoundRect(origin.x - 10, origin.y - 10, size.width + 20, size.height + 20, 6, 6);
        g.setStroke(oldStroke);
    }
}
