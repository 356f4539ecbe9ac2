/*
 * Builds an 8x8 ARGB tile for the fill pattern keyed "8". It applies an optional background fill,
 * then draws one foreground line down column 0, so tiling gives a 1-pixel vertical stripe every 8
 * columns.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class PinStripe extends FillPattern {
    public static final String key = "8";
    /**
     * This field is null until setOffSet is called, and getOffSet returns whatever was stored.
     */
    private Point offSet;

    public String getKey() {
        return key;
    }

    public BufferedImage getPattern(Color foreground, Color background){
        BufferedImage buffImg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = buffImg.createGraphics();
        // Src replaces pixels, so the alpha-0 colour used when no foreground is given leaves the
        // stripe transparent over the background.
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

        line2D.setLine(0,0,0,7);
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
        return "pin stripe";
    }
}
