/*
 * Builds an 8x8 ARGB tile for the fill pattern keyed "12". After an optional background fill,
 * foreground lines are drawn down columns 0, 3, 4 and 7.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class PinStripe2 extends FillPattern {
    public static final String key = "12";
    /**
     * This field is null until setOffSet stores a value.
     */
    private Point offSet;


    public BufferedImage getPattern(Color foreground, Color background){
        BufferedImage buffImg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = buffImg.createGraphics();
        g2D.setComposite(AlphaComposite.Src);

        if (background != null){
            Rectangle rect2D = new Rectangle(0,0,8,8);
            g2D.setColor(background);
            g2D.fill(rect2D);
            // A missing foreground becomes an alpha-0 colour, which the Src composite writes as
            // transparent stripes.
            if (foreground == null){
                foreground = new Color(background.getBlue(), background.getGreen(),
                                         background.getRed(), 0);
            }
        }
        g2D.setColor(foreground);
        final Line2D.Double line2D = new Line2D.Double();

        // Columns 3 and 4 form one pair, and column 7 meets the next tile's column 0 to form
        // another, so tiling gives 2-pixel stripes with 2-pixel gaps.
        line2D.setLine(0,0,0,7);
        g2D.draw(line2D);
        line2D.setLine(3,0,3,7);
        g2D.draw(line2D);
        line2D.setLine(4,0,4,7);
        g2D.draw(line2D);
        line2D.setLine(7,0,7,7);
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
        return "double pin stripe";
    }

    public String getKey() {
        return key;
    }
}
