/*
 * Builds an 8x8 ARGB image of a zig-zag line running down the tile in fore over an optional aft
 * fill, under key "7".
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class ZigZag extends FillPattern {
    public static final String key = "7";
    private Point offSet;

    public String getKey()
    {
        return key;
    }
    
    @Override
	public BufferedImage getPattern(Color fore, Color aft) {

        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setComposite(AlphaComposite.Src);

        // Without aft, nothing fills the background, which keeps its initial transparency.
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
        // Each row gets a two-pixel segment whose start column goes 5, 6, 5, 4, 3, 2, 3, 4 down
        // rows 0-7, turning at rows 1 and 5; row 7 at column 4 leads to row 0 at column 5, so
        // stacked tiles continue the line.
        l.setLine(5, 0, 6, 0);
        g2.draw(l);
        
        l.setLine(6, 1, 7, 1);
        g2.draw(l);
        l.setLine(5, 2, 6, 2);
        g2.draw(l);
        l.setLine(4, 3, 5, 3);
        g2.draw(l);

        l.setLine(3, 4, 4, 4);
        g2.draw(l);

        l.setLine(2, 5, 3, 5);
        g2.draw(l);
        
        l.setLine(3, 6, 4, 6);
        g2.draw(l);
        l.setLine(4, 7, 5, 7);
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

	public String getName() { return "zig-zag"; }

}
