/*
 * Draws the same top-and-left grid corner as Square on a 4x4 image, giving a 4-pixel grid; it
 * shares the name "square", so only key "27" sets it apart.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class Square2 extends FillPattern {
    public static final String key = "27";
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

        // Without aft, the 4x4 background keeps its initial transparent pixels and only the lines
        // show.
        if (aft != null) {
            Rectangle r = new Rectangle(0, 0, 4, 4);
            g2.setColor(aft);
            g2.fill(r);
            // if fore is null then make it transparent version of the aft
            if(fore == null)
            	fore = new Color(aft.getBlue(), aft.getGreen(), aft.getRed(), 0);
        }
        
        g2.setColor(fore);
        Line2D.Double l = new Line2D.Double();
        // Rows 0 to 3 span the full height of this smaller image, so the line meets itself when
        // repeated vertically.
        l.setLine(0, 0, 0, 3);
        g2.draw(l);
        l.setLine(1, 0, 3, 0);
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

	public String getName() { return "square"; }

}
