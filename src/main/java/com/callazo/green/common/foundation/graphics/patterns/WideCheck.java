/*
 * Builds a 4x4 ARGB image with four single dots in fore over an optional aft fill, under key "3".
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class WideCheck extends FillPattern {
    public static final String key = "3";
    private Point offSet;

    public String getKey()
    {
        return key;
    }
    
    @Override
	public BufferedImage getPattern(Color fore, Color aft) {

        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setComposite(AlphaComposite.Src);

        if (aft != null) {
            // The 8x8 rectangle is clipped to the 4x4 image, so the fill covers every pixel.
            Rectangle r = new Rectangle(0, 0, 8, 8);
            g2.setColor(aft);
            g2.fill(r);
            // if fore is null then make it transparent version of the aft
            if(fore == null)
            	fore = new Color(aft.getBlue(), aft.getGreen(), aft.getRed(), 0);
        }
        
        g2.setColor(fore);
        Line2D.Double l = new Line2D.Double();
        // Dots sit at columns 1 and 3 on row 0 and at columns 0 and 2 on row 2, shifted by one,
        // which leaves rows 1 and 3 empty; repeated, this gives a staggered dot every other pixel.
        l.setLine(1, 0, 1, 0);
        g2.draw(l);
        l.setLine(3, 0, 3, 0);
        g2.draw(l);
        l.setLine(0, 2, 0, 2);
        g2.draw(l);
        l.setLine(2, 2, 2, 2);
        g2.draw(l);

        g2.dispose();
        return img;
	}

	public void setOffSet(Point offSet) {
		this.offSet = offSet;
	}
	public Point getOffSet() {
		return offSet;
	}

	public String getName() { return "wide checked"; }

}
