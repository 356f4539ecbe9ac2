/*
 * Builds an 8x8 ARGB tile for the fill pattern keyed "13" that holds two horizontal zig-zag lines.
 * Each line is drawn column by column as short vertical segments over an optional background fill.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class HorizontalZigZag extends FillPattern {

    public static final String key = "13";
    private Point offSet;

    public String getKey() {
        return key;
    }

    public BufferedImage getPattern(Color foreground, Color background){
        BufferedImage buffImg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = buffImg.createGraphics();
        // Src replaces pixels, so when the foreground falls back to an alpha-0 colour, the
        // zig-zags are cut into the background as transparent pixels.
        g2D.setComposite(AlphaComposite.Src);

        if (background != null){
            Rectangle rect2D = new Rectangle(0,0,8,8);
            g2D.setColor(background);
            g2D.fill(rect2D);
            if (foreground == null){
                foreground = new Color(background.getBlue(), background.getGreen(),
                                         background.getRed(), 0);
            }
        }
        g2D.setColor(foreground);
        final Line2D.Double line2D = new Line2D.Double();

        // In the first zig-zag, columns 0 to 7 cover rows 2-3, 1-2, 0-1, 1-2, 2-3, 3-4, 4-5 and
        // 3-4. It peaks at column 2 and dips at column 6, and column 7 leads straight into column
        // 0 of the next tile.
        line2D.setLine(0,2, 0,3);
        g2D.draw(line2D);
        line2D.setLine(1,1, 1,2);
        g2D.draw(line2D);
        line2D.setLine(2,0, 2,1);
        g2D.draw(line2D);

        line2D.setLine(3,1, 3,2);
        g2D.draw(line2D);
        line2D.setLine(4,2, 4,3);
        g2D.draw(line2D);
        line2D.setLine(5,3, 5,4);
        g2D.draw(line2D);
        line2D.setLine(6,4, 6,5);
        g2D.draw(line2D);
        line2D.setLine(7,3, 7,4);
        g2D.draw(line2D);
        // These pieces at rows 0 and 1 belong to the second zig-zag, which is the first one moved
        // down 4 rows. At columns 5 to 7 it wraps past the bottom edge and continues with the
        // row-7 pixels drawn below.
        line2D.setLine(5,0, 5,0);
        g2D.draw(line2D);
        line2D.setLine(6,0, 6,1);
        g2D.draw(line2D);
        line2D.setLine(7,0, 7,0);
        g2D.draw(line2D);

        line2D.setLine(0,6, 0,7);
        g2D.draw(line2D);
        line2D.setLine(1,5, 1,6);
        g2D.draw(line2D);
        line2D.setLine(2,4, 2,5);
        g2D.draw(line2D);
        line2D.setLine(3,5, 3,6);
        g2D.draw(line2D);
        line2D.setLine(4,6, 4,7);
        g2D.draw(line2D);
        line2D.setLine(5,7, 5,7);
        g2D.draw(line2D);
        line2D.setLine(7,7, 7,7);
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
        return "horizontal zig-zag";
    }

}
