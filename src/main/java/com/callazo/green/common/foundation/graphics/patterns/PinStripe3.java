/*
 * Builds an 8x8 ARGB image with one-pixel vertical stripes at columns 0 and 4, drawn in fore over
 * an optional aft fill; with no aft, the rest of the image stays transparent.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class PinStripe3 extends FillPattern {
    public static final String key = "11";
    private Point offSet;

    public String getKey()
    {
        return key;
    }
    
    @Override
	public BufferedImage getPattern(Color fore, Color aft) {

        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        // Src overwrites pixels, alpha included, so a transparent fore cuts clear stripes into the
        // aft fill instead of drawing nothing.
        g2.setComposite(AlphaComposite.Src);

        if (aft != null) {
            Rectangle r = new Rectangle(0, 0, 8, 8);
            g2.setColor(aft);
            g2.fill(r);
            // if fore is null then make it transparent version of the aft
            if(fore == null)
            	fore = new Color(aft.getBlue(), aft.getGreen(), aft.getRed(), 0);
        }
        
        g2.setColor(fore);
        Line2D.Double l = new Line2D.Double();
        l.setLine(0, 0, 0, 7);
        g2.draw(l);
        // Column 4 puts the second stripe halfway across, so the stripes stay 4 pixels apart
        // across tile edges too.
        l.setLine(4, 0, 4, 7);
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

	public String getName() { return "close pin stripe"; }

}
