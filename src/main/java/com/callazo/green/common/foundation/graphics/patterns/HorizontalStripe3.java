/*
 * Builds an 8x8 ARGB tile for the fill pattern keyed "18". The tile is filled with the background
 * colour if one is given, then rows 0, 6 and 7 are drawn in the foreground colour and the image is
 * returned.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class HorizontalStripe3  extends FillPattern {

    public static final String key = "18";
    private Point offSet;

    public String getKey() {
        return key;
    }

    public BufferedImage getPattern(Color foreground, Color background){
        BufferedImage buffImg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = buffImg.createGraphics();
        // Src replaces pixels rather than blending them, so an alpha-0 foreground leaves
        // transparent rows.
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

        line2D.setLine(0,0,7,0);
        g2D.draw(line2D);
        // When tiled, rows 6 and 7 meet the next tile's row 0, which gives a 3-pixel band with 5
        // background rows between bands.
        line2D.setLine(0,6,7,6);
        g2D.draw(line2D);
        line2D.setLine(0,7,7,7);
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
        return "horizontal stripe3";
    }
}
