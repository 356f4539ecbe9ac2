/*
 * Builds an 8x8 ARGB image of one wavy line in fore over an optional aft fill, under key "22".
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class Wave extends FillPattern {
    public static final String key = "22";
    private Point offSet;

    public String getKey()
    {
        return key;
    }
    
    @Override
	public BufferedImage getPattern(Color fore, Color aft) {

        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        // Src writes alpha as given, so a transparent fore carves the wave out of the aft fill.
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
        // The wave climbs from row 5 (columns 0-1) through row 4 to row 3 (columns 3-4), then
        // falls back to row 5 (columns 6-7); both edges sit on row 5, so side-by-side tiles join
        // into one line.
        l.setLine(0, 5, 1, 5);
        g2.draw(l);
        
        l.setLine(2, 4, 2, 4);
        g2.draw(l);
        
        l.setLine(3, 3, 4, 3);
        g2.draw(l);
       
        l.setLine(5, 4, 5, 4);
        g2.draw(l);

        l.setLine(6, 5, 7, 5);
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

	public String getName() { return "wave"; }

}
