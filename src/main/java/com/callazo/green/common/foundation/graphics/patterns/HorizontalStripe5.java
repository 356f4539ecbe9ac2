/*
 * Builds a 4x4 ARGB tile for the fill pattern keyed "20". It fills the tile with the background
 * when one is given and draws foreground rows 0 and 3.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class HorizontalStripe5 extends FillPattern {

    public static final String key = "20";
    private Point offSet;

    public String getKey() {
        return key;
    }

    public BufferedImage getPattern(Color foreground, Color background){
        BufferedImage buffImg = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = buffImg.createGraphics();
        g2D.setComposite(AlphaComposite.Src);

        if (background != null){
            Rectangle rect2D = new Rectangle(0,0,4,4);
            g2D.setColor(background);
            g2D.fill(rect2D);
            // A missing foreground becomes an alpha-0 colour, and with the Src composite the
            // stripe rows are then written as transparent pixels.
            if (foreground == null){
                foreground = new Color(background.getBlue(), background.getGreen(),
                                         background.getRed(), 0);
            }
        }
        g2D.setColor(foreground);
        final Line2D.Double line2D = new Line2D.Double();

        // When tiled, row 3 meets the next tile's row 0, so the result is a 2-pixel band every 4
        // rows with 2 background rows between bands.
        line2D.setLine(0,0,3,0);
        g2D.draw(line2D);
        line2D.setLine(0,3,3,3);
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
        return "horizontal stripe4";
    }

}
