/*
 * Builds an 8x8 ARGB tile for the fill pattern keyed "15" that holds one horizontal zig-zag line
 * per tile. The line is drawn as two-pixel vertical segments, one per column, over an optional
 * background fill.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class HorizontalZigZag2 extends FillPattern {

    public static final String key = "15";
    private Point offSet;

    public String getKey() {
        return key;
    }

    public BufferedImage getPattern(Color foreground, Color background){
        BufferedImage buffImg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = buffImg.createGraphics();
        // Src replaces pixels, so an alpha-0 fallback foreground leaves the zig-zag transparent.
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

        // Columns 0 to 7 cover rows 4-5, 3-4, 2-3, 3-4, 4-5, 5-6, 6-7 and 5-6. The line rises to a
        // peak at column 2 and falls to column 6, and column 7 meets the next tile's column 0 at
        // rows 4-5, so the line runs on unbroken.
        line2D.setLine(0,4, 0,5);
        g2D.draw(line2D);
        line2D.setLine(1,3, 1,4);
        g2D.draw(line2D);
        line2D.setLine(2,2, 2,3);
        g2D.draw(line2D);
        line2D.setLine(3,3, 3,4);
        g2D.draw(line2D);
        line2D.setLine(4,4, 4,5);
        g2D.draw(line2D);
        line2D.setLine(5,5, 5,6);
        g2D.draw(line2D);
        line2D.setLine(6,6, 6,7);
        g2D.draw(line2D);
        line2D.setLine(7,5, 7,6);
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
        return "horizontal zig-zag2";
    }
}
