/*
 * Builds an 8x8 ARGB tile for the fill pattern keyed "28" with the colour roles reversed. The
 * whole tile is filled with the foreground, and diagonal lines are drawn over it in the background
 * colour.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class InverseDiagonal extends FillPattern {

    public static final String key = "28";
    private Point offSet;

    public String getKey() {
        return key;
    }

    public BufferedImage getPattern(Color foreground, Color background){
        BufferedImage buffImg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = buffImg.createGraphics();
        g2D.setComposite(AlphaComposite.Src);

        if (foreground != null){
            Rectangle rect2D = new Rectangle(0,0,8,8);
            g2D.setColor(foreground);
            g2D.fill(rect2D);
            if (background == null){
                // Without a background, the lines use an alpha-0 colour, and the Src composite
                // makes them transparent cuts through the fill.
                background = new Color(foreground.getBlue(), foreground.getGreen(),
                                         foreground.getRed(), 0);
            }
        }
        g2D.setColor(background);
        final Line2D.Double line2D = new Line2D.Double();

        // Each line runs down-right where y - x is 1 or 5 modulo 8, so tiling gives diagonals 4
        // pixels apart. The segments (3,0)-(7,4) and (7,0) continue the other two lines past the
        // bottom edge.
        line2D.setLine(0,5, 2,7);
        g2D.draw(line2D);
        line2D.setLine(0,1, 6,7);
        g2D.draw(line2D);
        line2D.setLine(3,0, 7,4);
        g2D.draw(line2D);
        line2D.setLine(7,0, 7,0);
        g2D.draw(line2D);
        g2D.dispose();

        return buffImg;
    }

    public void setOffSet(final Point offSet) {
        this.offSet = offSet;
    }

    public Point getOffSet() {
        return offSet;
    }

    public String getName() {
        return "diagonal";
    }
}
